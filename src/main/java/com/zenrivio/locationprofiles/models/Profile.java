/*
 * Holds one profile's settings: icon, on/off/unchanged states for radios and NFC, volume levels,
 * brightness, vibrate mode and network mode. Enum settings start at Unchanged or Vibrate, and
 * levels start at 100. The class is serializable so profiles can be stored, and cloneable so they
 * can be copied before editing.
 */
package com.zenrivio.locationprofiles.models;

import java.io.Serializable;

public class Profile extends NamedModel implements Serializable, Cloneable
{
	private int icon;
	private boolean transientOnly;
	/**
	 * The TriState fields default to Unchanged, so a new profile leaves these radios alone until a
	 * caller sets them.
	 */
	private TriState btState 					= TriState.Unchanged;
	private TriState wifiState					= TriState.Unchanged;
	private boolean volumeState;
	private boolean individualLevels;
	/**
	 * The levels start at 100, and their setters store any int without clamping, so range checks
	 * are left to callers.
	 */
	private int volume 							= 100;
	private int ringVolume 						= 100;
	private int callVolume 						= 100;
	private int notificationVolume 				= 100;
	private int alarmVolume						= 100;
	private int musicVolume 					= 100;
	private boolean changeBrightness 			= false;
	private boolean useAutoBrightness  			= true;
	/**
	 * Like the volumes, this level is stored unclamped, so callers must keep it in range.
	 */
	private int brightnessLevel 				= 100;
	private VibrateMode vibrateMode 			= VibrateMode.Vibrate;
	private TriState mobileDataState 			= TriState.Unchanged;
	/**
	 * The network mode defaults to Unchanged.
	 */
	private NetworkMode mobileDataMode 			= NetworkMode.Unchanged;
	private TriState nfcState 					= TriState.Unchanged;
	
	public Profile() { }
	
	/**
	 * The copy is shallow, but every field declared here is a primitive or an enum constant, so it
	 * shares nothing mutable with the source through them.
	 */
	@Override
	public Profile clone()
	{
		try
		{
			return (Profile)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// If the superclass refuses to clone, callers get null instead of an exception, so
			// they must check the result.
			return null;
		}
	}
	
	public int getAlarmVolume()
	{
		return alarmVolume;
	}

	public int getBrightnessLevel()
	{
		return brightnessLevel;
	}

	public TriState getBtState()
	{
		return btState;
	}

	public int getCallVolume()
	{
		return callVolume;
	}

	public int getIcon()
	{
		return icon;
	}

	public NetworkMode getMobileDataMode()
	{
		return mobileDataMode;
	}

	public TriState getMobileDataState()
	{
		return mobileDataState;
	}

	public int getMusicVolume()
	{
		return musicVolume;
	}

	public TriState getNfcState()
	{
		return nfcState;
	}

	public int getNotificationVolume()
	{
		return notificationVolume;
	}

	public int getRingVolume()
	{
		return ringVolume;
	}

	public VibrateMode getVibrateMode()
	{
		return vibrateMode;
	}

	public int getVolume()
	{
		return volume;
	}

	public TriState getWifiState()
	{
		return wifiState;
	}

	public boolean isChangeBrightness()
	{
		return changeBrightness;
	}

	public boolean isIndividualLevels()
	{
		return individualLevels;
	}

	public boolean isTransientOnly()
	{
		return transientOnly;
	}

	public boolean isUseAutoBrightness()
	{
		return useAutoBrightness;
	}

	public boolean isVolumeState()
	{
		return volumeState;
	}

	public void setAlarmVolume(int alarmVolume)
	{
		this.alarmVolume = alarmVolume;
	}

	public void setBrightnessLevel(int brightnessLevel)
	{
		this.brightnessLevel = brightnessLevel;
	}

	public void setBtState(TriState btState)
	{
		this.btState = btState;
	}

	public void setCallVolume(int callVolume)
	{
		this.callVolume = callVolume;
	}

	public void setChangeBrightness(boolean changeBrightness)
	{
		this.changeBrightness = changeBrightness;
	}

	public void setIcon(int icon)
	{
		this.icon = icon;
	}

	public void setIndividualLevels(boolean individualLevels)
	{
		this.individualLevels = individualLevels;
	}

	public void setMobileDataMode(NetworkMode mobileDataMode)
	{
		this.mobileDataMode = mobileDataMode;
	}

	public void setMobileDataState(TriState mobileDataState)
	{
		this.mobileDataState = mobileDataState;
	}

	public void setMusicVolume(int musicVolume)
	{
		this.musicVolume = musicVolume;
	}

	public void setNfcState(TriState nfcState)
	{
		this.nfcState = nfcState;
	}

	public void setNotificationVolume(int notificationVolume)
	{
		this.notificationVolume = notificationVolume;
	}

	public void setRingVolume(int ringVolume)
	{
		this.ringVolume = ringVolume;
	}

	public void setTransientOnly(boolean transientOnly)
	{
		this.transientOnly = transientOnly;
	}

	public void setUseAutoBrightness(boolean useAutoBrightness)
	{
		this.useAutoBrightness = useAutoBrightness;
	}

	/**
	 * A null argument is ignored and the current mode stays, so a profile keeps Vibrate unless a
	 * real value is given.
	 */
	public void setVibrateMode(VibrateMode vibrateMode)
	{
		if (vibrateMode == null) return;
		this.vibrateMode = vibrateMode;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public void setVolumeState(boolean volumeState)
	{
		this.volumeState = volumeState;
	}

	public void setWifiState(TriState wifiState)
	{
		this.wifiState = wifiState;
	}
}
