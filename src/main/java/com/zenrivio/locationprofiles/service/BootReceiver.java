/*
 * Starts ProfileService after a boot-completed broadcast, passing request code 3 and a wakelock
 * flag; unlike the other receivers, it copies none of the incoming extras.
 */
package com.zenrivio.locationprofiles.service;

import android.content.Context;
import android.content.Intent;

import app.wakeful.WakefulReceiver;
import app.util.Logger;

public class BootReceiver extends WakefulReceiver {

	private static final String TAG = "LP-BR";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "BootReceiver activated");

		final String action = intent.getAction();
		// A null or different action fails equals and returns without starting the service.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			return;
		}

		final Intent serviceIntent = new Intent(context, ProfileService.class);
		serviceIntent.putExtra(ProfileService.REQUEST_CODE, 3);
		serviceIntent.putExtra("wakelock", true);

		Logger.debug(TAG, "Starting ProfileService");
		WakefulReceiver.startWakefulService(context, serviceIntent);
	}
}
