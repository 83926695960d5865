/*
 * Package helpers: detects whether a fixed package is installed by asking the package manager for
 * its application info, and asks the system to remove a package by starting a delete intent for
 * its package: URI.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class PackageUtils {
	public static boolean isProAppInstalled(Context context) {
		return isPackageInstalled(context, "com.zenrivio.locationprofiles");
	}

	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
	}

	public static void uninstallSelf(Context context) {
		uninstallPackage(context, context.getPackageName());
	}

	/**
	 * Only launches the system uninstall screen, where the user still confirms the removal.
	 */
	public static void uninstallPackage(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}
}
