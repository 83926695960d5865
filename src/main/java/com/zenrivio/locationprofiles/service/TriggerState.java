/*
 * Holds per-trigger data derived once from a Trigger: a key of "LPS_" plus its UUID, an activity
 * type, and an optional fence Location, with mutable time-slot indexes and a Geofence left unset
 * here.
 */
package com.zenrivio.locationprofiles.service;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.zenrivio.locationprofiles.models.Trigger;

class TriggerState {

	final Trigger trigger;
	final String triggerKey;
	final int activityType;
	final Location fenceLocation;
	// -1 means no time slots are registered
	int startSlot = -1;
	int stopSlot = -1;
	Geofence geofence;

	TriggerState(final Trigger trigger) {
		this.trigger = trigger;
		triggerKey = "LPS_" + trigger.getUuid();
		// -1 marks a trigger that does not monitor activity.
		activityType = trigger.shouldMonitorActivity() ? trigger.getActivity() : -1;
		// Null when no fence should be built, so readers must check it before use.
		fenceLocation = trigger.shouldBuildFence() ? buildLocation(trigger) : null;
	}

	private static Location buildLocation(final Trigger trigger) {
		final Location location = new Location("com.zenrivio.locationprofiles");
		location.setLongitude(trigger.getLongitude());
		location.setLatitude(trigger.getLatitude());
		return location;
	}
}
