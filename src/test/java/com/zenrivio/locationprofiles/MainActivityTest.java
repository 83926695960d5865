package com.zenrivio.locationprofiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.list.ActionPolicy;
import app.list.ListCallbacks;
import app.list.TriggerListFragment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zenrivio.android.activities.DebugLogActivity;
import com.zenrivio.locationprofiles.activities.EditProfileActivity;
import com.zenrivio.locationprofiles.activities.EditTriggerActivity;
import com.zenrivio.locationprofiles.activities.MainActivity;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.MasterModel;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.Trigger;
import com.zenrivio.locationprofiles.models.TriggerMode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Drives MainActivity through Robolectric against the ProfileService set up by AppTestBase.
 * Profile indices 0, 1 and 2 are the default Normal, Silent and Loud, and -1 from activeProfile
 * means no profile is active.
 */
public class MainActivityTest extends AppTestBase {

    private MainActivity activity;

    /** Launches MainActivity; the service gets the intent that it started. */
    private MainActivity launch() {
        // The service is started before the activity is built so the activity finds it running.
        startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the service start the activity made, so that intent is replayed
        // here to run the service's start command.
        controller.withIntent(lastStartedService()).startCommand(0, 1);
        return activity;
    }

    private RecyclerView list(int container) {
        // Each list container holds its RecyclerView as its first child.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(container)).getChildAt(0);
        titles(list);
        return list;
    }

    private View row(int container, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a missing
        // row fails here with a NullPointerException.
        return list(container).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds the context menu the row would show on a long press and invokes the item with the
     * given id directly.
     */
    private void contextAction(View row, int action) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        menu.performIdentifierAction(action, 0);
    }

    /**
     * ItemTouchHelper keeps its callback in the private field mCallback. The helper must stay the
     * list's second item decoration (index 1), or this cast fails.
     */
    private ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(1));
    }

    private Intent nextActivity() {
        // Each call consumes one recorded intent, so successive calls return the started
        // activities in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startListsDefaultProfilesAndAsksForLocation() {
        launch();
        System.out.println("Main screen: profiles " + titles(list(R.id.profile_list))
                + ", triggers " + titles(list(R.id.trigger_list)));
        System.out.println("Notification: " + notificationTitle());

        assertEquals(Arrays.asList("Normal", "Silent", "Loud"), titles(list(R.id.profile_list)));
        // The whole array is compared, so the requested permissions must match in order as well as
        // content.
        assertArrayEquals(MainActivity.locationPermissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Location permission missing", notificationTitle());
    }

    @Test
    public void tapActivatesProfileOnceReady() throws Exception {
        launch();
        // Before access is granted a tap must not activate anything.
        row(R.id.profile_list, 1).performClick();
        assertEquals(-1, activeProfile());

        grantAccess();
        row(R.id.profile_list, 1).performClick();
        assertEquals(1, activeProfile());
        awaitVibrate();
        // Only the active row carries a background.
        assertNotNull(row(R.id.profile_list, 1).getBackground());
        assertNull(row(R.id.profile_list, 0).getBackground());
        // The configuration is written asynchronously, so the test polls instead of checking once.
        await(() -> config().contains("\"lastActiveProfile\":1"));
    }

    @Test
    public void menuAndRowActionsOpenTheEditors() {
        launch();
        addTrigger(TriggerMode.TimeOnly, 0, null);

        // Modes as asserted: 1 opens a new item with index -1, 0 edits and 2 copies the item at
        // the given index.
        shadowOf(activity).clickMenuItem(R.id.action_new_profile);
        assertEditor(EditProfileActivity.class, 1, -1);
        row(R.id.profile_list, 2).findViewById(R.id.edit_button).performClick();
        assertEditor(EditProfileActivity.class, 0, 2);
        contextAction(row(R.id.profile_list, 1), R.id.action_copy);
        assertEditor(EditProfileActivity.class, 2, 1);

        shadowOf(activity).clickMenuItem(R.id.action_new_trigger);
        assertEditor(EditTriggerActivity.class, 1, -1);
        row(R.id.trigger_list, 0).performClick();
        assertEditor(EditTriggerActivity.class, 0, 0);
        contextAction(row(R.id.trigger_list, 0), R.id.action_copy);
        assertEditor(EditTriggerActivity.class, 2, 0);
    }

    private void assertEditor(Class<?> editor, int mode, int index) {
        Intent intent = nextActivity();
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        // The default -9 tells a missing extra apart from the -1 used for new items.
        assertEquals(mode, intent.getIntExtra("mode", -9));
        assertEquals(index, intent.getIntExtra("index", -9));
    }

    @Test
    public void deleteRemovesProfileFromTriggersAndUnregistersTrigger() throws Exception {
        launch();
        grantAccess();
        Trigger trigger = addTrigger(TriggerMode.TimeOnly, 1, profile(2));

        RecyclerView profiles = list(R.id.profile_list);
        // Swiping Silent (index 1) away clears it from the trigger's enter slot. Loud, the exit
        // profile, moves from index 2 to 1 but stays referenced.
        touchCallback(profiles).onSwiped(profiles.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(Arrays.asList("Normal", "Loud"), titles(list(R.id.profile_list)));
        assertNull(trigger.getEnterProfile());
        assertEquals("Loud", trigger.getExitProfile().getName());

        contextAction(row(R.id.trigger_list, 0), R.id.action_delete);
        assertTrue(binder.getMasterModel().getTriggers().isEmpty());
        assertEquals(0, list(R.id.trigger_list).getChildCount());
        // The deleted trigger's fence is unregistered, so its 20:00 slot no longer activates
        // anything.
        deliverSlot(20, 0);
        assertEquals(-1, activeProfile());
    }

    @Test
    public void dragReordersProfilesAndTriggersKeepingTheActiveMark() throws Exception {
        launch();
        grantAccess();
        addTrigger(TriggerMode.TimeOnly, 0, null);
        addTrigger(TriggerMode.LocationOnly, 0, null);
        row(R.id.profile_list, 2).performClick();

        RecyclerView profiles = list(R.id.profile_list);
        RecyclerView.ViewHolder loud = profiles.findViewHolderForAdapterPosition(2);
        // Loud is active while it is dragged from 2 to 0. After clearView the active index follows
        // it to 0 and the row keeps its background.
        touchCallback(profiles).onMove(profiles, loud, profiles.findViewHolderForAdapterPosition(0));
        touchCallback(profiles).clearView(profiles, loud);
        assertEquals(Arrays.asList("Loud", "Normal", "Silent"), titles(list(R.id.profile_list)));
        assertEquals(0, activeProfile());
        assertNotNull(loud.itemView.getBackground());

        RecyclerView triggers = list(R.id.trigger_list);
        touchCallback(triggers).onMove(triggers, triggers.findViewHolderForAdapterPosition(0),
                triggers.findViewHolderForAdapterPosition(1));
        assertEquals(Arrays.asList("LocationOnly", "TimeOnly"), titles(list(R.id.trigger_list)));
    }

    /** Hosts a trigger list under a policy that lets only profiles be swiped. */
    public static class PolicyHost extends FragmentActivity implements ListCallbacks, ActionPolicy {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, TriggerListFragment.newInstance()).commitNow();
        }

        public void onItemAction(Object item, int itemId) {}
        public void onItemMoved(Object item, int fromPosition, int toPosition) {}
        /**
         * Runs posted work inline, so list callbacks finish before the assertions.
         */
        public void post(Runnable runnable) { runnable.run(); }
        /**
         * Returns a new, empty model on every call.
         */
        public MasterModel getModel() { return new MasterModel(this); }
        public boolean canDrag(Class<?> klass) { return true; }
        public boolean canEdit(Class<?> klass) { return true; }
        public boolean canSwipe(Class<?> klass) { return klass == Profile.class; }
        public boolean canContextMenu(Class<?> klass) { return true; }
        public boolean canSelect(Class<?> klass) { return true; }
    }

    @Test
    public void listGesturesFollowTheHostsPolicyForTheirItems() throws Exception {
        PolicyHost host = Robolectric.buildActivity(PolicyHost.class).setup().get();
        RecyclerView triggers = (RecyclerView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        ItemTouchHelper.SimpleCallback callback = (ItemTouchHelper.SimpleCallback) touchCallback(triggers);
        // The callback ignores the view holder here, so null is passed.
        assertEquals(ItemTouchHelper.UP | ItemTouchHelper.DOWN, callback.getDragDirs(triggers, null));
        // The policy allows swipes only for Profile, so a trigger list gets no swipe direction.
        assertEquals(0, callback.getSwipeDirs(triggers, null));
    }

    @Test
    public void enabledSwitchStopsTriggers() {
        launch();
        grantAccess();
        addTrigger(TriggerMode.TimeOnly, 1, profile(2));

        shadowOf(activity).clickMenuItem(R.id.action_enabled);
        assertFalse(binder.isEnabled());
        // While the switch is off, the trigger's 06:00 slot leaves no profile active. Turned back
        // on, the same slot activates Silent.
        deliverSlot(6, 0);
        assertEquals(-1, activeProfile());

        shadowOf(activity).clickMenuItem(R.id.action_enabled);
        deliverSlot(6, 0);
        assertEquals(1, activeProfile());
    }

    private void importFile(String json) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_import);
        // The pick intent is consumed first because receiveResult answers exactly that request.
        Intent pick = nextActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The file goes into the app's cache directory and is returned as a file Uri, the way a
        // picker result would be.
        File file = new File(app.getCacheDir(), "import.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void importLoadsConfigurationAndEmptyOrTruncatedFileKeepsIt() throws Exception {
        launch();
        grantAccess();
        importFile("{\"version\":2,\"profiles\":[{\"name\":\"Imported\",\"volumeState\":true,\"volume\":0,"
                + "\"vibrateMode\":\"Silent\"}],\"triggers\":[{\"name\":\"Night\",\"description\":\"\",\"mode_id\":1,"
                + "\"latitude\":0,\"longitude\":0,\"radius\":0,\"enterProfile_index\":0,\"exitProfile_index\":-1,"
                + "\"startAt\":1310720,\"stopAt\":393216}]}");
        // The import replaces both lists. The trigger's enterProfile_index 0 points at the single
        // imported profile, which the 20:00 slot then activates.
        assertEquals(Arrays.asList("Imported"), titles(list(R.id.profile_list)));
        assertEquals(Arrays.asList("Night"), titles(list(R.id.trigger_list)));
        deliverSlot(20, 0);
        assertEquals(0, activeProfile());
        // Waits for the save so it cannot overlap the following imports.
        awaitSaved();

        // An empty file and a cut-off file must both leave the loaded configuration in place.
        importFile("");
        assertEquals(Arrays.asList("Imported"), titles(list(R.id.profile_list)));
        importFile("{\"version\":2,\"profiles\":[");
        assertEquals(Arrays.asList("Imported"), titles(list(R.id.profile_list)));
    }

    @Test
    public void aboutShowsVersionTimesAndLinks() {
        launch();
        // The slot delivery sets the heartbeat time. Nothing has produced a transition, so that
        // label stays "-".
        deliverSlot(12, 0);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        // The dialog fills its fields on the main looper, so it is idled before the fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1.9.0-lite", ((TextView) about.findViewById(R.id.about_versionField)).getText().toString());
        assertFalse("-".equals(((TextView) about.findViewById(R.id.about_heartbeatLabel)).getText().toString()));
        assertEquals("-", ((TextView) about.findViewById(R.id.about_transitionLabel)).getText().toString());

        about.findViewById(R.id.homepageButton).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.homepage)), nextActivity().getData());
        about.findViewById(R.id.contactButton).performClick();
        assertEquals("mailto", nextActivity().getData().getScheme());
    }

    @Test
    public void fullVersionInstalledStopsServiceAndOffersUninstall() {
        PackageInfo full = new PackageInfo();
        full.packageName = "com.zenrivio.locationprofiles";
        full.applicationInfo = new ApplicationInfo();
        full.applicationInfo.packageName = full.packageName;
        // Installing the package without the lite suffix makes the service stop itself and the
        // activity offer to uninstall.
        shadowOf(app.getPackageManager()).installPackage(full);
        grantAccess();
        launch();

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView profiles = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.profile_list)).getChildAt(0);
        // The list is given an explicit size so that zero children means an empty list, not a view
        // that was never laid out.
        profiles.layout(0, 0, 1000, 5000);
        assertEquals(0, profiles.getChildCount());
        assertEquals(-1, activeProfile());

        // Cancelling dismissed the dialog, so it is shown again before its positive button is
        // clicked.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent uninstall = nextActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall targets this lite package, not the full one.
        assertEquals("package:com.zenrivio.locationprofiles.lite", uninstall.getDataString());
    }

    @Test
    public void debugLogShowsNothingCollected() {
        Activity log = Robolectric.buildActivity(DebugLogActivity.class).setup().get();
        assertEquals("", ((TextView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }
}
