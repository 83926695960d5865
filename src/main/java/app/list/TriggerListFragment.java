/*
 * Trigger list: setupList builds an ItemAdapter over TriggerItemSource with the trigger row layout
 * and policy checks for Trigger. It forwards edit and menu actions to the host, then installs the
 * adapter and the divider, swipe and drag helpers.
 */
package app.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.Trigger;

/** Shows a list of triggers */
public class TriggerListFragment extends BaseListFragment<Trigger> {

    public static TriggerListFragment newInstance() {
        TriggerListFragment fragment = new TriggerListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_trigger_list, container, false);
    }

    @Override
    protected void setupList() {
        adapter = new ItemAdapter<>(
                new TriggerItemSource(this),
                new ItemActionListener<Trigger>() {
                    @Override
                    public void onAction(Trigger t, int action) {
                        // Passes the action id on unchanged, whether it is the edit id or a menu
                        // item id.
                        listener.onItemAction(t, action);
                    }
                },
                policy,
                context, R.layout.fragment_trigger, Trigger.class);

        recyclerView.setAdapter(adapter);
        // Runs after setAdapter, with Trigger as the class the policy is asked about.
        setupItemHelpers(Trigger.class);
    }

}
