package app.profile;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SettingsBase {
	SettingsBase(Context context, SharedPreferences preferences, Listener listener) {

	}

	public interface Listener {
	}
}
