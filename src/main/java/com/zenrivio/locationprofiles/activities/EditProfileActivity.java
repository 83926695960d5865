/*
 * Shows and edits one location profile as a form of name, description, icon, volume levels,
 * vibrate mode, brightness, Wi-Fi, Bluetooth, mobile data, NFC and network mode. onServiceReady
 * picks the Profile by mode, sizes the seek bars from the master model and hides rows for features
 * the master model reports as unsupported. populateFields then copies the profile into the
 * widgets, and saveFields writes them back and passes the profile to service.addOrUpdateProfile.
 * Each setting group has a checkbox that enables its controls, and an unchecked group is saved as
 * Unchanged.
 */
package com.zenrivio.locationprofiles.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import app.icon.SpeakerIconList;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.MasterModel;
import com.zenrivio.locationprofiles.models.NetworkMode;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.TriState;
import com.zenrivio.locationprofiles.models.VibrateMode;

public class EditProfileActivity extends EditorActivity {

    /**
     * Puts the caller's mode and profile index into the intent as the "mode" and "index" extras
     * before starting this activity.
     */
    static public void start(Context context, int mode, int profileIndex) {
        Intent intent = new Intent();
        intent.setClass(context, EditProfileActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("index", profileIndex);
        context.startActivity(intent);
    }

    /**
     * Assigned only in onServiceReady, so populateFields and saveFields need onServiceReady to
     * have run first or they fail on a null profile.
     */
    private Profile profile;
    private EditText descriptionField;
    /**
     * Index into SpeakerIconList.whiteIcons, kept apart from the profile and written to it only in
     * saveFields.
     */
    private int iconIndex;
    private ImageButton selectIconButton;

    /**
     * The volume checkbox gates the whole group, and the individual switch chooses between the
     * single master bar and the five per-stream bars.
     */
    private CheckBox volumeCheckbox;
    private SwitchCompat individualVolumeSwitch;
    private SeekBar volumeSeekBar;
    private SeekBar ringVolumeSeekBar;
    private SeekBar callVolumeSeekBar;
    private SeekBar notificationVolumeSeekBar;
    private SeekBar alarmVolumeSeekBar;
    private SeekBar musicVolumeSeekBar;
    private Spinner vibrateSpinner;

    /**
     * The checkbox gates brightness, and turning auto brightness on disables the manual level bar.
     */
    private CheckBox brightnessCheckbox;
    private SwitchCompat autoBrightnessSwitch;
    private SeekBar brightnessSeekBar;

    /**
     * Each checkbox means "change this setting" and its toggle gives on or off, so the pair
     * encodes a TriState.
     */
    private CheckBox wifiCheckbox;
    private ToggleButton wifiToggle;
    private CheckBox btCheckbox;
    private ToggleButton btToggle;

    /**
     * These row layouts are hidden by onServiceReady when the master model reports the feature
     * unsupported.
     */
    private View mobileDataLayout;
    private CheckBox dataCheckbox;
    private ToggleButton dataToggle;

    private View nfcLayout;
    private CheckBox nfcCheckbox;
    private ToggleButton nfcToggle;

    private View networkModeLayout;
    private CheckBox networkModeCheckbox;
    private Spinner networkModeSpinner;

    @Override
    protected void onStart() {
        super.onStart();

        if (getSupportActionBar() == null) {
            return;
        }

        // mode 0 edits an existing profile, all other modes create one
        getSupportActionBar().setTitle(getString(mode == 0 ? R.string.title_activity_edit_profile : R.string.title_activity_new_profile));
    }

    @Override
    protected void initViews() {
        // The layout must be inflated first, or each findViewById below returns null.
        setContentView(R.layout.activity_edit_profile);

        nameField = findViewById(R.id.name_field);
        selectIconButton = findViewById(R.id.select_icon_button);
        descriptionField = findViewById(R.id.desciption_field);

        volumeCheckbox = findViewById(R.id.volume_checkbox);
        individualVolumeSwitch = findViewById(R.id.individual_volume_switch);
        volumeSeekBar = findViewById(R.id.volume_seekbar);
        ringVolumeSeekBar = findViewById(R.id.volume_ring_seekbar);
        callVolumeSeekBar = findViewById(R.id.volume_call_seekbar);
        notificationVolumeSeekBar = findViewById(R.id.volume_notification_seekbar);
        alarmVolumeSeekBar = findViewById(R.id.volume_alarm_seekbar);
        musicVolumeSeekBar = findViewById(R.id.volume_music_seekbar);
        vibrateSpinner = findViewById(R.id.vibrate_spinner);

        brightnessCheckbox = findViewById(R.id.brightness_checkbox);
        autoBrightnessSwitch = findViewById(R.id.auto_brightness_switch);
        brightnessSeekBar = findViewById(R.id.brightness_seekbar);

        wifiCheckbox = findViewById(R.id.wifi_checkbox);
        wifiToggle = findViewById(R.id.wifi_toggle);
        btCheckbox = findViewById(R.id.bt_checkbox);
        btToggle = findViewById(R.id.bt_toggle);

        mobileDataLayout = findViewById(R.id.mobile_data_layout);
        dataCheckbox = findViewById(R.id.data_checkbox);
        dataToggle = findViewById(R.id.data_toggle);

        nfcLayout = findViewById(R.id.nfc_layout);
        nfcCheckbox = findViewById(R.id.nfc_checkbox);
        nfcToggle = findViewById(R.id.nfc_toggle);

        networkModeLayout = findViewById(R.id.network_mode_layout);
        networkModeCheckbox = findViewById(R.id.network_mode_checkbox);
        networkModeSpinner = findViewById(R.id.network_mode_spinner);

        // A picked icon only updates iconIndex and the button image; the profile itself changes on
        // save.
        selectIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconPickerDialog.showDialog(EditProfileActivity.this, new IconPickerDialog.IconSelectListener() {
                    @Override
                    public void onIconSelected(int index) {
                        iconIndex = index;
                        updateIcon();
                    }
                });
            }
        });

        volumeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVolumeControls();
            }
        });
        // Turning individual levels off copies the master level into every stream bar, so the
        // hidden per-stream values follow the master again.
        individualVolumeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVolumeControls();
                if (individualVolumeSwitch.isChecked()) {
                    return;
                }
                int level = volumeSeekBar.getProgress();
                copyMasterLevel(level);

                // With a single level, vibrate can only be chosen when the master level is 0.
                boolean zeroVolume = level == 0;
                vibrateSpinner.setEnabled(zeroVolume);
            }
        });
        // The fromUser check ignores programmatic setProgress calls, such as those in
        // populateFields, so loading a profile never overwrites its per-stream levels.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                copyMasterLevel(progress);

                boolean zeroVolume = progress == 0;
                vibrateSpinner.setEnabled(zeroVolume);
            }
        });
        // In individual mode the ring level alone decides whether vibrate is selectable, as in
        // updateVolumeControls.
        ringVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress,
                                          boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                vibrateSpinner.setEnabled(progress == 0);
            }
        });

        // Repeats the rule in updateBrightnessControls for a click, since setChecked calls in
        // populateFields fire no click listener.
        brightnessCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoBrightnessSwitch.setEnabled(brightnessCheckbox.isChecked());
                brightnessSeekBar.setEnabled(brightnessCheckbox.isChecked() && !autoBrightnessSwitch.isChecked());
            }
        });
        autoBrightnessSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brightnessSeekBar.setEnabled(brightnessCheckbox.isChecked() && !autoBrightnessSwitch.isChecked());
            }
        });

        // These toggles are enabled only while their checkbox is checked; their on or off state is
        // kept, so re-checking restores it.
        wifiCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiToggle.setEnabled(wifiCheckbox.isChecked());
            }
        });
        btCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btToggle.setEnabled(btCheckbox.isChecked());
            }
        });

        dataCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataToggle.setEnabled(dataCheckbox.isChecked());
            }
        });
        nfcCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nfcToggle.setEnabled(nfcCheckbox.isChecked());
            }
        });

        networkModeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkModeSpinner.setEnabled(networkModeCheckbox.isChecked());
            }
        });
    }

    @Override
    protected void onServiceReady() {
        // mode 0: edit existing profile, mode 2: copy of existing profile, otherwise a new one
        if (mode == 0) {
            profile = service.getMasterModel().getProfiles().get(index);
        } else if (mode == 2) {
            profile = service.getMasterModel().getProfiles().get(index).clone();
            // The copy's name comes from a string resource that takes the source profile's name as
            // its format argument.
            profile.setName(getString(R.string.copy_of_name_prefix, profile.getName()));
        } else {
            profile = service.captureCurrentProfile();
        }

        MasterModel master = service.getMasterModel();

        // Each bar's range is the master model's maximum for its audio stream, so progress values
        // are stream levels; the maxima must be set before progress, because SeekBar clamps
        // progress to its max.
        volumeSeekBar.setMax(master.getMaxVolume(AudioManager.STREAM_SYSTEM));
        ringVolumeSeekBar.setMax(master.getMaxVolume(AudioManager.STREAM_RING));
        callVolumeSeekBar.setMax(master.getMaxVolume(AudioManager.STREAM_VOICE_CALL));
        notificationVolumeSeekBar.setMax(master.getMaxVolume(AudioManager.STREAM_NOTIFICATION));
        alarmVolumeSeekBar.setMax(master.getMaxVolume(AudioManager.STREAM_ALARM));
        musicVolumeSeekBar.setMax(master.getMaxVolume(AudioManager.STREAM_MUSIC));
        // Brightness is held on a fixed 0 to 255 scale.
        brightnessSeekBar.setMax(255);

        // A hidden row still keeps the checkbox and toggle state set by populateFields, so
        // saveFields writes back the profile's stored value for that feature.
        mobileDataLayout.setVisibility(service.getMasterModel().isMobileDataSupported() ? View.VISIBLE : View.GONE);
        nfcLayout.setVisibility(service.getMasterModel().isNfcSupported() ? View.VISIBLE : View.GONE);
        networkModeLayout.setVisibility(service.getMasterModel().isMobileDataModeSupported() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void populateFields() {
        nameField.setText(profile.getName());
        descriptionField.setText(profile.getDescription());
        iconIndex = profile.getIcon();
        updateIcon();

        volumeCheckbox.setChecked(profile.isVolumeState());
        individualVolumeSwitch.setChecked(profile.isIndividualLevels());
        volumeSeekBar.setProgress(profile.getVolume());
        ringVolumeSeekBar.setProgress(profile.getRingVolume());
        callVolumeSeekBar.setProgress(profile.getCallVolume());
        notificationVolumeSeekBar.setProgress(profile.getNotificationVolume());
        alarmVolumeSeekBar.setProgress(profile.getAlarmVolume());
        musicVolumeSeekBar.setProgress(profile.getMusicVolume());
        // The spinner position is the VibrateMode id, and saveFields maps it back through
        // VibrateMode.values(), so the round trip holds only when each id equals its enum ordinal
        // and the spinner lists modes in that order.
        vibrateSpinner.setSelection(profile.getVibrateMode().id);
        // Runs after all volume values are set, since it reads the checkbox, the switch and the
        // bars' progress to decide what is enabled.
        updateVolumeControls();

        brightnessCheckbox.setChecked(profile.isChangeBrightness());
        autoBrightnessSwitch.setChecked(profile.isUseAutoBrightness());
        brightnessSeekBar.setProgress(profile.getBrightnessLevel());
        updateBrightnessControls();

        // Unchanged unchecks the box and disables the toggle; On or Off checks the box and sets
        // the toggle. The enabled state is set here because setChecked fires no click listener.
        wifiCheckbox.setChecked(profile.getWifiState() != TriState.Unchanged);
        wifiToggle.setChecked(profile.getWifiState() == TriState.On);
        wifiToggle.setEnabled(profile.getWifiState() != TriState.Unchanged);
        btCheckbox.setChecked(profile.getBtState() != TriState.Unchanged);
        btToggle.setChecked(profile.getBtState() == TriState.On);
        btToggle.setEnabled(profile.getBtState() != TriState.Unchanged);
        dataCheckbox.setChecked(profile.getMobileDataState() != TriState.Unchanged);
        dataToggle.setChecked(profile.getMobileDataState() == TriState.On);
        dataToggle.setEnabled(profile.getMobileDataState() != TriState.Unchanged);
        nfcCheckbox.setChecked(profile.getNfcState() != TriState.Unchanged);
        nfcToggle.setChecked(profile.getNfcState() == TriState.On);
        nfcToggle.setEnabled(profile.getNfcState() != TriState.Unchanged);
        networkModeCheckbox.setChecked(profile.getMobileDataMode() != NetworkMode.Unchanged);

        // When the mode is Unchanged the spinner is disabled but still shows FourthGen, so
        // checking the box later starts from that choice.
        networkModeSpinner.setEnabled(profile.getMobileDataMode() != NetworkMode.Unchanged);
        networkModeSpinner.setSelection((profile.getMobileDataMode() != NetworkMode.Unchanged ? profile.getMobileDataMode() : NetworkMode.FourthGen).id);
    }

    @Override
    protected void saveFields() {
        profile.setName(nameField.getText().toString());
        profile.setDescription(descriptionField.getText().toString());
        profile.setIcon(iconIndex);

        profile.setVolumeState(volumeCheckbox.isChecked());
        profile.setIndividualLevels(individualVolumeSwitch.isChecked());
        profile.setVolume(volumeSeekBar.getProgress());
        profile.setRingVolume(ringVolumeSeekBar.getProgress());
        profile.setCallVolume(callVolumeSeekBar.getProgress());
        profile.setNotificationVolume(notificationVolumeSeekBar.getProgress());
        profile.setAlarmVolume(alarmVolumeSeekBar.getProgress());
        profile.setMusicVolume(musicVolumeSeekBar.getProgress());
        profile.setVibrateMode(VibrateMode.values()[vibrateSpinner.getSelectedItemPosition()]);

        profile.setChangeBrightness(brightnessCheckbox.isChecked());
        profile.setUseAutoBrightness(autoBrightnessSwitch.isChecked());
        profile.setBrightnessLevel(brightnessSeekBar.getProgress());

        // An unchecked box gives Unchanged whatever the toggle shows; a checked box gives On or
        // Off from the toggle.
        profile.setWifiState(wifiCheckbox.isChecked() ? wifiToggle.isChecked() ? TriState.On : TriState.Off : TriState.Unchanged);
        profile.setBtState(btCheckbox.isChecked() ? btToggle.isChecked() ? TriState.On : TriState.Off : TriState.Unchanged);
        profile.setMobileDataState(dataCheckbox.isChecked() ? dataToggle.isChecked() ? TriState.On : TriState.Off : TriState.Unchanged);
        profile.setNfcState(nfcCheckbox.isChecked() ? nfcToggle.isChecked() ? TriState.On : TriState.Off : TriState.Unchanged);

        // Turning the checkbox and spinner position into a NetworkMode, including the unchecked
        // case, is left to NetworkMode.indexToValue.
        profile.setMobileDataMode(NetworkMode.indexToValue(networkModeCheckbox.isChecked(), networkModeSpinner.getSelectedItemPosition()));

        // Called only after every field has been written into the profile.
        service.addOrUpdateProfile(profile);
    }

    /**
     * Without the brightness checkbox both controls are disabled; with it, the level bar is usable
     * only while auto brightness is off.
     */
    private void updateBrightnessControls() {
        if (brightnessCheckbox.isChecked()) {
            autoBrightnessSwitch.setEnabled(true);
            brightnessSeekBar.setEnabled(!autoBrightnessSwitch.isChecked());
        } else {
            autoBrightnessSwitch.setEnabled(false);
            brightnessSeekBar.setEnabled(false);
        }
    }

    // each stream takes the master level's share of its own maximum
    private void copyMasterLevel(int level) {
        // Integer division truncates: with a master max of 7, a ring max of 15 and level 4, the
        // ring bar gets 4 * 15 / 7 = 8, and level 7 gives the full 15.
        ringVolumeSeekBar.setProgress(level * ringVolumeSeekBar.getMax() / volumeSeekBar.getMax());
        callVolumeSeekBar.setProgress(level * callVolumeSeekBar.getMax() / volumeSeekBar.getMax());
        notificationVolumeSeekBar.setProgress(level * notificationVolumeSeekBar.getMax() / volumeSeekBar.getMax());
        alarmVolumeSeekBar.setProgress(level * alarmVolumeSeekBar.getMax() / volumeSeekBar.getMax());
        musicVolumeSeekBar.setProgress(level * musicVolumeSeekBar.getMax() / volumeSeekBar.getMax());
    }

    private void updateIcon() {
        // whiteIcons maps the icon index to a drawable resource, so iconIndex must be within that
        // list's range.
        selectIconButton.setImageDrawable(getResources().getDrawable(SpeakerIconList.whiteIcons.get(iconIndex)));
    }

    /**
     * Enables either the master bar or the per-stream bars, never both, and enables vibrate only
     * when the level that is in use is 0.
     */
    private void updateVolumeControls() {
        if (volumeCheckbox.isChecked()) {
            individualVolumeSwitch.setEnabled(true);

            // In individual mode the ring bar supplies the level for the vibrate check. For
            // example, ring at 0 with the master at 5 still enables vibrate.
            SeekBar activeSeekBar = individualVolumeSwitch.isChecked() ? ringVolumeSeekBar : volumeSeekBar;
            int level = activeSeekBar.getProgress();

            volumeSeekBar.setEnabled(!individualVolumeSwitch.isChecked());
            ringVolumeSeekBar.setEnabled(individualVolumeSwitch.isChecked());
            callVolumeSeekBar.setEnabled(individualVolumeSwitch.isChecked());
            notificationVolumeSeekBar.setEnabled(individualVolumeSwitch.isChecked());
            alarmVolumeSeekBar.setEnabled(individualVolumeSwitch.isChecked());
            musicVolumeSeekBar.setEnabled(individualVolumeSwitch.isChecked());

            boolean zeroVolume = level == 0;
            vibrateSpinner.setEnabled(zeroVolume);
        } else {
            // With the volume group off, every volume control and the vibrate spinner are
            // disabled, but their values are kept and still saved.
            individualVolumeSwitch.setEnabled(false);
            volumeSeekBar.setEnabled(false);
            ringVolumeSeekBar.setEnabled(false);
            callVolumeSeekBar.setEnabled(false);
            notificationVolumeSeekBar.setEnabled(false);
            alarmVolumeSeekBar.setEnabled(false);
            musicVolumeSeekBar.setEnabled(false);

            vibrateSpinner.setEnabled(false);
        }
    }
}
