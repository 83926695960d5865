/*
 * Abstract base whose subclasses handle four events: a selected value index, a changed value
 * within a set, clearing, and a new minimum and maximum range.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SettingsBase {
	SettingsBase(Context context, SharedPreferences preferences, Listener listener) {

	}

	public abstract void onValueSelected(int valueIndex);

	public abstract void onValuesChanged(int valueSet, int valueIndex);

	public abstract void onCleared();

	public abstract void onRangeChanged(int minValue, int maxValue);

	public interface Listener {
	}
}
