package app.profile;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class PlayServicesChecker {
	public static boolean isPlayServicesAvailable(Context context) {
		return getPlayServicesStatus(context) == ConnectionResult.SUCCESS;
	}

	public static int getPlayServicesStatus(Context context) {
		return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
