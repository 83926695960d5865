/*
 * Lets a model expose a display name and description.
 */
package com.zenrivio.locationprofiles.models;

public interface OnGetDisplayInfo 
{
	String getName();
	String getDescription();
}
