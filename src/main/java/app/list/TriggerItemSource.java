/*
 * Serves triggers from the host's model to the trigger list. Each row's icon depends on the
 * trigger's mode and, in Activity mode, on its activity type. Trigger rows are never reported
 * active.
 */
package app.list;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.android.gms.location.DetectedActivity;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.Trigger;

class TriggerItemSource extends BaseListFragment<Trigger>.AdapterCallbacks {
    final TriggerListFragment fragment;

    TriggerItemSource(TriggerListFragment fragment) {
        // Binds this inner-class instance to the given fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return fragment.listener.getModel().getTriggers().size();
    }

    @Override
    public void bindIcon(Trigger item, ImageView view) {
        // A mode without a case below leaves this null, so the icon view is cleared.
        Drawable icon = null;
        switch (item.getMode()) {
            case Activity:
                // Fallback for any activity type that has no case below.
                int res = R.drawable.ic_cloud_queue_black_36dp;
                switch (item.getActivity()) {
                    // On-foot and walking share the walking icon.
                    case DetectedActivity.ON_FOOT:
                    case DetectedActivity.WALKING:
                        res = R.drawable.ic_directions_walk_black_36dp;
                        break;
                    case DetectedActivity.ON_BICYCLE:
                        res = R.drawable.ic_directions_bike_black_36dp;
                        break;
                    case DetectedActivity.IN_VEHICLE:
                        res = R.drawable.ic_directions_car_black_36dp;
                        break;
                    case DetectedActivity.RUNNING:
                        res = R.drawable.ic_directions_run_black_36dp;
                        break;
                }
                icon = fragment.getResources().getDrawable(res);
                break;
            case LocationOnly:
                icon = fragment.getResources().getDrawable(R.drawable.ic_place_black_36dp);
                break;
            // Both location-and-time modes share one icon.
            case LocationTimeExclusive:
            case LocationTimeInclusive:
                icon = fragment.getResources().getDrawable(R.drawable.ic_time_place);
                break;
            case TimeOnly:
                icon = fragment.getResources().getDrawable(R.drawable.ic_access_time_black_36dp);
                break;
        }
        view.setImageDrawable(icon);
    }

    @Override
    public boolean isActive(int position) {
        // Trigger rows never get the selected background, whatever the policy allows.
        return false;
    }

    @Override
    public Trigger getItem(int position) {
        return fragment.listener.getModel().getTriggers().get(position);
    }
}
