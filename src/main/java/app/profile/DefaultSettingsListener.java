/*
 * Passes context, preferences and listener straight to SettingsBase and leaves every overridden
 * callback empty, so selection, value changes, clearing and range changes have no effect at this
 * level.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;

public class DefaultSettingsListener extends SettingsBase {

    public DefaultSettingsListener(Context context, SharedPreferences prefs, Listener listener) {
        super(context, prefs, listener);
    }

    @Override
    public void onValueSelected(int valueIndex) {

    }

    @Override
    public void onValuesChanged(int valueSet, int valueIndex) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onRangeChanged(int minValue, int maxValue) {

    }
}
