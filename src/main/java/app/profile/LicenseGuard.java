/*
 * Base for license checks that picks one of two subclass hooks: check runs checkWithActivity when
 * built from an Activity, and checkWithContext when built from a plain Context, which also forces
 * strictMode off.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.locationprofiles.service.ProfileService;

abstract class LicenseGuard {
	protected final Context context;
	protected final Activity activity;
	protected final boolean strictMode;

	abstract protected boolean checkWithActivity();
	abstract protected boolean checkWithContext();

	LicenseGuard(Activity activity, ProfileService.ServiceBinder service, boolean strictMode) {
		context = activity;
		this.activity = activity;
		this.strictMode = strictMode;
	}

	LicenseGuard(Context context) {
		this.context = context;
		this.activity = null;
		this.strictMode = false;
	}

	public boolean check() {
		if (activity == null)
			return checkWithContext();
		else
			return checkWithActivity();
	}
}
