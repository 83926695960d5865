package app.profile;

import android.content.Context;

public final class PlayServicesChecker {
	public static boolean isPlayServicesAvailable(Context context) {
		return getPlayServicesStatus(context) == 0;
	}

	public static int getPlayServicesStatus(Context context) {
		return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
