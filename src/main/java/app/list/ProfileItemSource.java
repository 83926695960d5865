/*
 * Serves profiles from the host's model to the profile list, reading through fragment.listener on
 * every call so that no item list is cached.
 */
package app.list;

import android.widget.ImageView;

import app.icon.SpeakerIconList;

import com.zenrivio.locationprofiles.models.Profile;

class ProfileItemSource extends BaseListFragment<Profile>.AdapterCallbacks {
    final ProfileListFragment fragment;

    ProfileItemSource(ProfileListFragment fragment) {
        // Binds this inner-class instance to the given fragment.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return fragment.listener.getModel().getProfiles().size();
    }

    @Override
    public void bindIcon(Profile item, ImageView view) {
        view.setImageDrawable(fragment.getResources().getDrawable(SpeakerIconList.blackIcons.get(item.getIcon())));
    }

    @Override
    public boolean isActive(int position) {
        // A row is active when its index equals the model's last active profile.
        return fragment.listener.getModel().getLastActiveProfile() == position;
    }

    @Override
    public Profile getItem(int position) {
        return fragment.listener.getModel().getProfiles().get(position);
    }
}
