/*
 * Reports Google Play services availability: the raw status code comes from GoogleApiAvailability,
 * and the services count as available only when that code equals ConnectionResult.SUCCESS.
 */
package app.profile;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class PlayServicesChecker {
	public static boolean isPlayServicesAvailable(Context context) {
		return getPlayServicesStatus(context) == ConnectionResult.SUCCESS;
	}

	public static int getPlayServicesStatus(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
