/*
 * License guard that fails while a particular other package is installed. Given an activity in
 * non-strict mode, it shows a dialog whose OK button finishes the activity and starts uninstalling
 * this app, and whose Cancel button only finishes it. Given just a context, it simply reports
 * whether that package is present.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.service.ProfileService;

public class FullVersionGuard extends LicenseGuard {
	public FullVersionGuard(Activity activity, ProfileService.ServiceBinder service, boolean strictMode) {
		super(activity, service, strictMode);
	}

	public FullVersionGuard(Context context) {
		super(context);
	}

	@Override
	protected boolean checkWithActivity() {
		// In strict mode no dialog is shown and the check passes even when the other package is
		// present.
		if (PackageUtils.isProAppInstalled(context) && !strictMode) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.full_version_installed);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					activity.finish();
					PackageUtils.uninstallSelf(context);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					activity.finish();
				}
			});
			builder.create().show();
			// Returns false at once; the dialog's buttons act later, when the user taps one.
			return false;
		} else
			return true;
	}

	@Override
	protected boolean checkWithContext() {
		return !PackageUtils.isProAppInstalled(context);
	}
}
