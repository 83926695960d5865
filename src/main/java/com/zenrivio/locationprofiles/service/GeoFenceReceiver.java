/*
 * Hands each broadcast it receives to ProfileService with all its extras plus a wakelock flag,
 * starting the service via WakefulReceiver.startWakefulService; no action is checked.
 */
package com.zenrivio.locationprofiles.service;

import android.content.Context;
import android.content.Intent;

import app.wakeful.WakefulReceiver;
import app.util.Logger;

public class GeoFenceReceiver extends WakefulReceiver {

	private static final String TAG = "LP-GR";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "GeoFenceReceiver activated");

		final Intent serviceIntent = new Intent(context, ProfileService.class);
		serviceIntent.putExtras(intent);
		// This is set after putExtras, so it overrides any wakelock extra copied from the
		// broadcast.
		serviceIntent.putExtra("wakelock", true);

		Logger.debug(TAG, "Starting ProfileService");
		WakefulReceiver.startWakefulService(context, serviceIntent);
	}
}
