/*
 * Vibrate choices, each carrying a numeric id (Vibrate 0, Silent 1).
 */
package com.zenrivio.locationprofiles.models;

public enum VibrateMode
{
	Vibrate (0),
	Silent (1);
	
	public final int id;
	
	private VibrateMode(int id)
	{
		this.id = id;
	}
}
