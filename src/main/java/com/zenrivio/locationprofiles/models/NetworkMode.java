/*
 * Network generation choices with numeric ids, where Unchanged carries -1.
 */
package com.zenrivio.locationprofiles.models;

public enum NetworkMode 
{
	Unchanged 	(-1),
	SecondGen	(0),
	ThirdGen	(1),
	FourthGen 	(2);
	
	public final int id;
	
	private NetworkMode(int id)
	{
		this.id = id;
	}
	
	/**
	 * The index skips Unchanged, so index 0 gives SecondGen and 2 gives FourthGen. Without root,
	 * the result is always Unchanged.
	 */
	public static NetworkMode indexToValue(boolean rootEnabled, int index)
	{
		if (rootEnabled)
			return NetworkMode.values()[index + 1];
		else
			return NetworkMode.Unchanged; 
	}
}
