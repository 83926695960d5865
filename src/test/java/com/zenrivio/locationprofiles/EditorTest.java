package com.zenrivio.locationprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrivio.locationprofiles.activities.EditProfileActivity;
import com.zenrivio.locationprofiles.activities.EditTriggerActivity;
import com.zenrivio.locationprofiles.activities.IconPickerDialog;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.Trigger;
import com.zenrivio.locationprofiles.models.TriggerMode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class EditorTest extends AppTestBase {

    @Before
    public void setUp() {
        grantAccess();
        startService();
    }

    /** Opens an editor with the extras of its start method; it binds to the service. */
    private <T extends Activity> T open(Class<T> editor, int mode, int index) {
        Intent intent = new Intent(app, editor).putExtra("mode", mode).putExtra("index", index);
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    private static void type(Activity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    private static void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
    }

    private List<Profile> profiles() {
        return binder.getMasterModel().getProfiles();
    }

    @Test
    public void newProfileStartsFromPhoneStateAndNeedsAName() {
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        EditProfileActivity editor = open(EditProfileActivity.class, 1, -1);

        assertEquals(3, ((SeekBar) editor.findViewById(R.id.volume_seekbar)).getProgress());
        assertTrue(((CheckBox) editor.findViewById(R.id.bt_checkbox)).isChecked());
        assertTrue(((ToggleButton) editor.findViewById(R.id.bt_toggle)).isChecked());
        assertTrue(((CheckBox) editor.findViewById(R.id.wifi_checkbox)).isChecked());
        assertFalse(((ToggleButton) editor.findViewById(R.id.wifi_toggle)).isChecked());
        // root-only settings are hidden unless the model supports them
        assertEquals(View.GONE, editor.findViewById(R.id.mobile_data_layout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.nfc_layout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.network_mode_layout).getVisibility());

        save(editor);
        assertEquals(3, profiles().size());
        assertNotNull(((EditText) editor.findViewById(R.id.name_field)).getError());
        assertFalse(editor.isFinishing());

        type(editor, R.id.name_field, "Work");
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals("Work", profiles().get(3).getName());
        assertEquals(3, profiles().get(3).getVolume());
    }

    @Test
    public void editChangesTheProfileAndIconPickerSetsItsIcon() {
        EditProfileActivity editor = open(EditProfileActivity.class, 0, 0);
        assertEquals("Normal", ((EditText) editor.findViewById(R.id.name_field)).getText().toString());
        type(editor, R.id.name_field, "Home");

        editor.findViewById(R.id.select_icon_button).performClick();
        IconPickerDialog picker = (IconPickerDialog) ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.icon_grid);
        grid.performItemClick(null, 10, 10);
        assertFalse(picker.isShowing());

        // leaving individual levels puts each stream at the master level's share of its own maximum
        SeekBar master = editor.findViewById(R.id.volume_seekbar);
        master.setProgress(master.getMax());
        editor.findViewById(R.id.individual_volume_switch).performClick();
        editor.findViewById(R.id.individual_volume_switch).performClick();
        SeekBar music = editor.findViewById(R.id.volume_music_seekbar);
        assertNotEquals(master.getMax(), music.getMax());
        assertEquals(music.getMax(), music.getProgress());

        save(editor);
        assertEquals(3, profiles().size());
        assertEquals("Home", profiles().get(0).getName());
        assertEquals(10, profiles().get(0).getIcon());
        assertEquals(music.getMax(), profiles().get(0).getMusicVolume());
    }

    @Test
    public void copyAddsANewProfile() {
        EditProfileActivity editor = open(EditProfileActivity.class, 2, 1);
        assertEquals("Copy of Silent", ((EditText) editor.findViewById(R.id.name_field)).getText().toString());
        save(editor);
        assertEquals(4, profiles().size());
        assertEquals("Silent", profiles().get(1).getName());
        assertEquals("Copy of Silent", profiles().get(3).getName());
    }

    @Test
    public void newTriggerFromEditorSwitchesProfilesAtItsTimeSlots() throws Exception {
        EditTriggerActivity editor = open(EditTriggerActivity.class, 1, -1);
        assertEquals("0°0'0\" N 0°0'0\" E", ((TextView) editor.findViewById(R.id.location_text)).getText().toString());
        assertEquals("06:00", ((Button) editor.findViewById(R.id.start_time_button)).getText().toString());
        assertEquals("20:00", ((Button) editor.findViewById(R.id.stop_time_button)).getText().toString());
        type(editor, R.id.name_field, "Day");
        ((Spinner) editor.findViewById(R.id.mode_spinner)).setSelection(TriggerMode.TimeOnly.getId());
        ((Spinner) editor.findViewById(R.id.enter_profile_spinner)).setSelection(1);
        ((Spinner) editor.findViewById(R.id.exit_profile_spinner)).setSelection(2);
        save(editor);
        assertTrue(editor.isFinishing());

        deliverSlot(6, 0);
        assertEquals(1, activeProfile());
        awaitVibrate();
        deliverSlot(20, 0);
        assertEquals(2, activeProfile());
    }

    @Test
    public void editAndCopyOfATrigger() {
        Trigger trigger = addTrigger(TriggerMode.LocationOnly, 0, binder.getMasterModel().symbolicPreviousProfile);

        EditTriggerActivity editor = open(EditTriggerActivity.class, 0, 0);
        assertEquals(3, ((Spinner) editor.findViewById(R.id.exit_profile_spinner)).getSelectedItemPosition());
        type(editor, R.id.radius_field, "120");
        save(editor);
        assertEquals(1, binder.getMasterModel().getTriggers().size());
        assertEquals(120, trigger.getRadius());
        assertSame(binder.getMasterModel().symbolicPreviousProfile, trigger.getExitProfile());

        save(open(EditTriggerActivity.class, 2, 0));
        Trigger copy = binder.getMasterModel().getTriggers().get(1);
        assertEquals("Copy of LocationOnly", copy.getName());
        assertNotEquals(trigger.getUuid(), copy.getUuid());
        assertEquals(120, copy.getRadius());
    }
}
