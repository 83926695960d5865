/*
 * Holds a name and description for model objects, both initialized to empty strings, and exposes
 * them through OnGetDisplayInfo.
 */
package com.zenrivio.locationprofiles.models;

public abstract class NamedModel implements OnGetDisplayInfo
{
	private String name					= "";
	private String description			= "";
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
}
