/*
 * Describes one trigger: its mode, a location and radius, a start and stop time, an activity
 * value, and the profiles to apply on enter and exit. The shouldBuild and shouldMonitor methods
 * turn the mode into the monitors the trigger needs. A trigger built with profile indices gets its
 * profile references resolved by updateReferences, which MasterModel.initialize runs for every
 * trigger.
 */
package com.zenrivio.locationprofiles.models;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class Trigger extends NamedModel implements Serializable, Cloneable
{
	private TriggerMode mode 				= TriggerMode.LocationOnly;
	/**
	 * The no-arg constructor sets a random UUID, while the three-argument constructor takes the
	 * caller's value.
	 */
	private String uuid; 
	/**
	 * Transient, so it is not serialized and is null after a trigger is read back.
	 */
	private transient Profile profileBeforeEnter;
	private Profile enterProfile;
	private Profile exitProfile;
	private int radius 						= 50;
	private int startAt						= 393216;
	private int stopAt 						= 1310720;
	private int activity;
	private double longitude;
	private double latitude;
	
	/**
	 * Set only by the three-argument constructor; being transient, these indices are not
	 * serialized.
	 */
	private transient int enterProfileIndex;
	private transient int exitProfileIndex;
	
	public Trigger()
	{
		this.uuid = UUID.randomUUID().toString();
	}
	
	public Trigger(String uuid, int enterProfileIndex, int exitProfileIndex)
	{
		this.uuid = uuid;
		this.enterProfileIndex = enterProfileIndex;
		this.exitProfileIndex = exitProfileIndex;
	}
	
	/**
	 * The copy is shallow: it keeps the same uuid and shares the enter and exit Profile objects
	 * with the source.
	 */
	@Override
	public Trigger clone()
	{
		try
		{
			return (Trigger)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
	
	public int getActivity()
	{
		return activity;
	}

	public Profile getEnterProfile() 
	{
		return enterProfile;
	}
	
	public Profile getExitProfile() 
	{
		return exitProfile;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	public TriggerMode getMode() 
	{
		return mode; 
	}

	public Profile getProfileBeforeEnter()
	{
		return profileBeforeEnter;
	}
	
	public int getRadius()
	{
		return radius;
	}

	public int getStartAt()
	{
		return startAt;
	}

	public int getStopAt()
	{
		return stopAt;
	}
	
	public String getUuid()
	{
		return uuid;
	}
	
	public void setActivity(int activity)
	{
		this.activity = activity;
	}
	
	public void setEnterProfile(Profile enterProfile)
	{
		this.enterProfile = enterProfile;
	}
	
	public void setExitProfile(Profile exitProfile)
	{
		this.exitProfile = exitProfile;
	}
	
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setMode(TriggerMode mode)
	{
		this.mode = mode;
	}

	public void setProfileBeforeEnter(Profile profileBeforeEnter)
	{
		this.profileBeforeEnter = profileBeforeEnter;
	}
	
	public void setRadius(int radius)
	{
		this.radius = radius;
	}

	public void setStartAt(int startAt)
	{
		this.startAt = startAt;
	}

	public void setStopAt(int stopAt)
	{
		this.stopAt = stopAt;
	}
	
	/**
	 * An alarm is needed only for the time-based modes and only when start and stop differ. For
	 * example, TimeOnly with the default times returns true, but equal times return false.
	 */
	public boolean shouldBuildAlarm()
	{
		return this.mode != TriggerMode.LocationOnly && this.mode != TriggerMode.Activity && this.startAt != this.stopAt;
	}

	/**
	 * A fence is needed only for the location-based modes with a positive radius, so radius 0
	 * disables it even in LocationOnly.
	 */
	public boolean shouldBuildFence() 
	{
		return this.mode != TriggerMode.TimeOnly && this.mode != TriggerMode.Activity && this.radius > 0;
	}

	public boolean shouldMonitorActivity() 
	{
		return this.mode == TriggerMode.Activity;
	}

	/**
	 * Converts the stored indices into references into the given list. An index below 0 or at or
	 * past the list size becomes null; for example, enter index 3 with three profiles gives null.
	 */
	void updateReferences(List<Profile> profiles, Profile symbolicPrevious)
	{
		// build the references according to the index information
		// across both fields
		setEnterProfile((this.enterProfileIndex < 0 || this.enterProfileIndex >= profiles.size())
				? null : profiles.get(this.enterProfileIndex));
		
		// Exit index -2 selects the shared symbolic previous profile instead of an entry in the
		// list.
		if (this.exitProfileIndex == -2)
			setExitProfile(symbolicPrevious);
		else
			setExitProfile((this.exitProfileIndex < 0 || this.exitProfileIndex >= profiles.size())
					? null : profiles.get(this.exitProfileIndex));
	}
}
