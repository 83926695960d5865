/*
 * Trigger kinds, each with a fixed numeric id from 0 to 4, read through getId.
 */
package com.zenrivio.locationprofiles.models;

public enum TriggerMode
{
	LocationOnly (0),
	TimeOnly (1),
	LocationTimeInclusive (2),
	LocationTimeExclusive (3),
	Activity (4);

	private int id; 
	
	private TriggerMode(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return this.id;
	}
}
