package com.zenrivio.locationprofiles.models;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.icon.SpeakerIconList;
import app.profile.RootShell;

import com.zenrivio.locationprofiles.lite.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MasterModel implements Serializable
{
	private static final int CURRENT_VERSION = 2;
	
	private int lastActiveProfile				= -1;
	private boolean enabled 					= true;
	public final transient Profile symbolicPreviousProfile = new Profile();
	
	private final List<Profile> profiles;
	private final List<Trigger> triggers;
	
	private int version;
	
	// These are set by the advanced access checks and the max volume lookup - they are marked as transient 
	// as they are re-set on initialize anyway
	private transient boolean rooted;
	private transient boolean cdmaPhone;
	private transient boolean mobileDataSupported;
	private transient boolean mobileDataModeSupported;
	private transient boolean nfcSupported;
	private transient int[] maxVolumes;
	
	private MasterModel()
	{
		this.profiles = new ArrayList<Profile>();
		this.triggers = new ArrayList<Trigger>();
	}
	
	public MasterModel(Context c)
	{
		this();
		
		// Set the defaults
		saveMaxVolumes(c);
				
		Profile p1 = new Profile();
		p1.setIcon(SpeakerIconList.volumeDownIndex);
		p1.setName(c.getString(R.string.profile_normal)); 
		p1.setDescription(c.getString(R.string.profile_normal_desc)); 
		p1.setVolumeState(true);
		p1.setVolume(maxVolumes[AudioManager.STREAM_SYSTEM] / 2);
		p1.setVibrateMode(VibrateMode.Vibrate);
		profiles.add(p1);
		
		Profile p2 = new Profile();
		p2.setIcon(SpeakerIconList.volumeOffIndex);
		p2.setName(c.getString(R.string.profile_silent)); 
		p2.setDescription(c.getString(R.string.profile_silent_desc)); 
		p2.setVolumeState(true);
		p2.setVolume(0);
		p2.setVibrateMode(VibrateMode.Vibrate);
		profiles.add(p2);
		
		Profile p3 = new Profile();
		p3.setIcon(SpeakerIconList.volumeUpIndex);
		p3.setName(c.getString(R.string.profile_loud)); 
		p3.setDescription(c.getString(R.string.profile_loud_desc)); 
		p3.setVolumeState(true);
		p3.setVolume(maxVolumes[AudioManager.STREAM_SYSTEM]);
		p3.setVibrateMode(VibrateMode.Vibrate);
		profiles.add(p3);
		
		checkAdvancedAccess(c);
		version = CURRENT_VERSION;
	}
	
	private void migrate()
	{
		switch (this.version)
		{
			case 0:
			{
				for (Profile s : profiles)
				{
					if (s.getVibrateMode() == null) s.setVibrateMode(VibrateMode.Vibrate);
				}
			}
			
			// no break, fall through is intentional
			
			case 1:
			{
				// version 1 -> version 2
				// extra icons have been inserted. find all those above the insertion point and increment their icon
				// indices by the number inserted
				int wrkIndex = SpeakerIconList.blackIcons.indexOf(R.drawable.ic_work_black_36dp);
				int wchIndex = SpeakerIconList.blackIcons.indexOf(R.drawable.ic_watch_black_36dp);
				final int itemsInserted = 3;
				
				for (Profile p : this.profiles)
				{
					if (p.getIcon() > wchIndex)
						p.setIcon(p.getIcon() + itemsInserted);
					else if (p.getIcon() > wrkIndex)
						p.setIcon(p.getIcon() + (itemsInserted - 1));
				}
				
				break;
			}
				
			// implicitly means we're up to date
		}
	}
	
	private void saveMaxVolumes(Context c)
	{
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		int[] volumes = 
		{
				am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
				am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
				am.getStreamMaxVolume(AudioManager.STREAM_RING),
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
				am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
		};
		this.maxVolumes = volumes;
	}
	
	public void checkAdvancedAccess(Context context)
	{
		rooted = rooted || RootShell.initRootServices(context);
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = tm.getPhoneType();
		cdmaPhone = phoneType == TelephonyManager.PHONE_TYPE_CDMA;
		
		// mobile data is supported if rooted and if the device has the hardware support (not wifi only)
		mobileDataSupported = rooted && (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		
		// mobile data mode is supported if mobile data is supported and if the phone type is supported
		mobileDataModeSupported = mobileDataSupported && 
				(phoneType == TelephonyManager.PHONE_TYPE_CDMA || phoneType == TelephonyManager.PHONE_TYPE_GSM);
		
		// nfc is supported if rooted and if we have secure settings permissions
		nfcSupported = rooted && 
				(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED);
	}
	
	public int getLastActiveProfile()
	{
		return lastActiveProfile;
	}
	
	public int getMaxVolume(int stream)
	{
		return maxVolumes[stream];
	}
	
	public List<Profile> getProfiles()
	{
		return profiles;
	}
	
	public List<Trigger> getTriggers()
	{
		return triggers;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public void initialize(Context c)
	{
		// build reference bindings between triggers and profiles
		for (Trigger t : triggers)
		{
			t.updateReferences(this.profiles, this.symbolicPreviousProfile);
		}
		
		// check for updates that need to be made to the profiles
		if (this.version != CURRENT_VERSION) 
		{
			migrate();
			version = CURRENT_VERSION;
		}
		
		// update max volumes
		// and advanced access permissions
		saveMaxVolumes(c);
		checkAdvancedAccess(c);
	}
	
	public boolean isCdmaPhone()
	{
		return cdmaPhone;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public boolean isMobileDataModeSupported()
	{
		return mobileDataModeSupported;
	}
	
	public boolean isMobileDataSupported()
	{
		return mobileDataSupported;
	}
	
	public boolean isNfcSupported() 
	{
		return nfcSupported;
	}
	
	public boolean isRooted()
	{
		return rooted;
	}
	
	public void setEnabled(boolean value)
	{
		this.enabled = value;
	}
	
	public void setLastActiveProfile(int lastActiveProfile)
	{
		this.lastActiveProfile = lastActiveProfile;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
