/*
 * Edits a trigger's name, place, radius, time window, activity and enter and exit profiles within
 * the EditorActivity flow. Once the service is bound, onServiceReady picks the trigger to work on
 * (the indexed one, a fresh copy of it, or one prepared by the service) and fills the two profile
 * spinners. populateFields then copies the trigger into the widgets, and saveFields writes them
 * back and hands the trigger to the service. Start and stop times are kept as packed ints in
 * startAt and stopAt, changed through a time picker and shown on the two buttons.
 */
package com.zenrivio.locationprofiles.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.location.DetectedActivity;

import app.profile.CoordinateFormatter;
import app.profile.TimeEncoding;
import app.util.LineFilter;

import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.MasterModel;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.Trigger;
import com.zenrivio.locationprofiles.models.TriggerMode;

import java.util.ArrayList;
import java.util.List;

public class EditTriggerActivity extends EditorActivity {

    // the activity types in the order of activity_spinner
    private static final int[] activities = { DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
            DetectedActivity.ON_FOOT, DetectedActivity.WALKING, DetectedActivity.RUNNING };

    /**
     * Opens the editor with the given mode (0 edits, 2 copies, anything else creates) and the
     * index of the source trigger in the master model's list, which is unused when creating.
     */
    static public void start(Context context, int mode, int triggerIndex) {
        Intent intent = new Intent();
        intent.setClass(context, EditTriggerActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("index", triggerIndex);
        context.startActivity(intent);
    }

    private Trigger trigger;
    private EditText descriptionField;
    private Spinner modeSpinner;
    private TextView locationText;
    private EditText radiusField;
    private Button startTimeButton;
    private Button stopTimeButton;
    private Spinner activitySpinner;
    private Spinner enterProfileSpinner;
    private Spinner exitProfileSpinner;
    /**
     * Start and stop times in TimeEncoding's packed form, held here between pickers and saving so
     * that leaving without saving leaves the trigger untouched.
     */
    private int startAt;
    private int stopAt;

    @Override
    protected void onStart() {
        super.onStart();

        if (getSupportActionBar() == null) {
            return;
        }

        // mode 0 edits an existing trigger, all other modes create one
        getSupportActionBar().setTitle(getString(mode == 0 ? R.string.title_activity_edit_trigger : R.string.title_activity_new_trigger));
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_edit_trigger);

        nameField = findViewById(R.id.name_field);
        descriptionField = findViewById(R.id.desciption_field);
        modeSpinner = findViewById(R.id.mode_spinner);
        locationText = findViewById(R.id.location_text);
        radiusField = findViewById(R.id.radius_field);
        startTimeButton = findViewById(R.id.start_time_button);
        stopTimeButton = findViewById(R.id.stop_time_button);
        activitySpinner = findViewById(R.id.activity_spinner);
        enterProfileSpinner = findViewById(R.id.enter_profile_spinner);
        exitProfileSpinner = findViewById(R.id.exit_profile_spinner);

        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(true);
            }
        });
        stopTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(false);
            }
        });
    }

    @Override
    protected void onServiceReady() {
        MasterModel master = service.getMasterModel();

        // mode 0: edit existing trigger, mode 2: copy of existing trigger, otherwise a new one
        if (mode == 0) {
            // In edit mode the model's own object is changed in place by saveFields.
            trigger = master.getTriggers().get(index);
        } else if (mode == 2) {
            // a new trigger, as its uuid names its geofence
            Trigger original = master.getTriggers().get(index);
            trigger = new Trigger();
            // The name gets a prefix while the other copied values are taken over unchanged; the
            // enter and exit profiles are shared references, not duplicates.
            trigger.setName(getString(R.string.copy_of_name_prefix, original.getName()));
            trigger.setDescription(original.getDescription());
            trigger.setMode(original.getMode());
            trigger.setLatitude(original.getLatitude());
            trigger.setLongitude(original.getLongitude());
            trigger.setRadius(original.getRadius());
            trigger.setStartAt(original.getStartAt());
            trigger.setStopAt(original.getStopAt());
            trigger.setActivity(original.getActivity());
            trigger.setEnterProfile(original.getEnterProfile());
            trigger.setExitProfile(original.getExitProfile());
        } else {
            trigger = service.prepareLocationTrigger();
        }

        List<String> names = new ArrayList<>();
        for (Profile profile : master.getProfiles()) {
            names.add(profile.getName());
        }
        enterProfileSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
        // The exit list is a separate copy with one extra entry at position profiles.size(), which
        // profileAt and populateFields map to symbolicPreviousProfile; copying keeps that entry
        // out of the enter spinner's list. For example, with 3 profiles, position 3 means the
        // previous profile.
        names = new ArrayList<>(names);
        names.add(getString(R.string.previous_profile));
        exitProfileSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
    }

    @Override
    protected void populateFields() {
        MasterModel master = service.getMasterModel();

        nameField.setText(trigger.getName());
        descriptionField.setText(trigger.getDescription());
        // The spinner position equals the mode id, and saveFields maps it back through
        // TriggerMode.values(), so ids have to match enum order.
        modeSpinner.setSelection(trigger.getMode().getId());
        locationText.setText(CoordinateFormatter.format(trigger.getLatitude(), 'N', 'S') + " "
                + CoordinateFormatter.format(trigger.getLongitude(), 'E', 'W'));
        radiusField.setText(Integer.toString(trigger.getRadius()));
        startAt = trigger.getStartAt();
        stopAt = trigger.getStopAt();
        updateTimes();

        // Leaves the spinner at its current item when the trigger's activity is not among the five
        // listed.
        for (int i = 0; i < activities.length; i++) {
            if (activities[i] == trigger.getActivity()) {
                activitySpinner.setSelection(i);
            }
        }

        // indexOf gives -1 for a profile not in the list (such as null), which Math.max turns into
        // the first entry.
        enterProfileSpinner.setSelection(Math.max(0, master.getProfiles().indexOf(trigger.getEnterProfile())));
        // Identity comparison against the symbolic profile selects the extra last entry.
        exitProfileSpinner.setSelection(trigger.getExitProfile() == master.symbolicPreviousProfile
                ? master.getProfiles().size()
                : Math.max(0, master.getProfiles().indexOf(trigger.getExitProfile())));
    }

    @Override
    protected void saveFields() {
        trigger.setName(nameField.getText().toString());
        trigger.setDescription(descriptionField.getText().toString());
        trigger.setMode(TriggerMode.values()[modeSpinner.getSelectedItemPosition()]);
        // A blank radius field keeps the trigger's current radius.
        if (!LineFilter.isEmpty(radiusField.getText())) {
            trigger.setRadius(Integer.parseInt(radiusField.getText().toString()));
        }
        trigger.setStartAt(startAt);
        trigger.setStopAt(stopAt);
        // Maps the spinner position back through the activities table, so the table order has to
        // follow activity_spinner.
        trigger.setActivity(activities[activitySpinner.getSelectedItemPosition()]);
        trigger.setEnterProfile(profileAt(enterProfileSpinner.getSelectedItemPosition()));
        trigger.setExitProfile(profileAt(exitProfileSpinner.getSelectedItemPosition()));

        // The service receives the same object for edits, copies and new triggers alike; whether
        // to add or update is left to it.
        service.addOrUpdateTrigger(trigger);
    }

    // the entry after the profiles is the previous profile
    private Profile profileAt(int position) {
        MasterModel master = service.getMasterModel();
        // A position equal to the profile count is the extra exit entry; a negative position, as
        // when no item is selected, yields null.
        if (position == master.getProfiles().size()) {
            return master.symbolicPreviousProfile;
        }
        return position < 0 ? null : master.getProfiles().get(position);
    }

    private void pickTime(final boolean start) {
        int time = start ? startAt : stopAt;
        // The dialog opens at the currently stored time in 24-hour mode, and the chosen time is
        // packed back into the matching field.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                if (start) {
                    startAt = TimeEncoding.packTime(hours, minutes);
                } else {
                    stopAt = TimeEncoding.packTime(hours, minutes);
                }
                // Refreshing both buttons keeps their labels in step with startAt and stopAt.
                updateTimes();
            }
        }, TimeEncoding.getHours(time), TimeEncoding.getMinutes(time), true).show();
    }

    private void updateTimes() {
        startTimeButton.setText(TimeEncoding.formatTime(startAt));
        stopTimeButton.setText(TimeEncoding.formatTime(stopAt));
    }
}
