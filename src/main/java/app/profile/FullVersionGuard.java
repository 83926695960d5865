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
		if (PackageUtils.isProAppInstalled(context) && !strictMode) {
			androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);
			builder.b(R.string.app_name);
			builder.a(R.string.full_version_installed);
			builder.b(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					activity.finish();
					PackageUtils.uninstallSelf(context);
				}
			});
			builder.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					activity.finish();
				}
			});
			builder.a().show();
			return false;
		} else
			return true;
	}

	@Override
	protected boolean checkWithContext() {
		return !PackageUtils.isProAppInstalled(context);
	}
}
