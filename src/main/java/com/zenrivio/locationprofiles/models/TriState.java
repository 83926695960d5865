/*
 * Three-way setting of On, Off or Unchanged, with conversions to and from booleans.
 */
package com.zenrivio.locationprofiles.models;

import java.io.Serializable;

public enum TriState implements Serializable
{
	On, Off, Unchanged;
	
	/**
	 * If apply is false the result is Unchanged whatever state is; fromBool(true, false) gives
	 * Off.
	 */
	public static TriState fromBool(boolean apply, boolean state)
	{
		if (!apply)
			return Unchanged;
		else
			return (state)? On : Off;
	}
	
	/**
	 * Unchanged maps to false, the same as Off.
	 */
	public boolean toBool()
	{
		return (this == On);
	}
}
