/*
 * Profile list: setupList builds an ItemAdapter over ProfileItemSource with the profile row layout
 * and policy checks for Profile. It forwards edit and menu actions to the host, then installs the
 * adapter and the divider, swipe and drag helpers.
 */
package app.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.Profile;

/** Shows a list of profiles */
public class ProfileListFragment extends BaseListFragment<Profile> {

    public static ProfileListFragment newInstance() {
        ProfileListFragment fragment = new ProfileListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_profile_list, container, false);
    }

    @Override
    protected void setupList() {
        adapter = new ItemAdapter<>(
                new ProfileItemSource(this),
                new ItemActionListener<Profile>() {
                    @Override
                    public void onAction(Profile p, int action) {
                        // Passes the action id on unchanged, whether it is the edit id or a menu
                        // item id.
                        listener.onItemAction(p, action);
                    }
                },
                policy,
                context, R.layout.fragment_profile, Profile.class);

        recyclerView.setAdapter(adapter);
        // Runs after setAdapter, with Profile as the class the policy is asked about.
        setupItemHelpers(Profile.class);
    }

}
