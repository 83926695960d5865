/*
 * Robolectric tests that drive ProfileService the way the platform and Play Services would, and
 * check the active profile, audio volume, notification title, toasts and alarms that result.
 * Before each test, setUp grants access and starts the service. Intents are delivered to the
 * service's receivers, or sent as start commands carrying a "reqC" request code, and tests also
 * call the service's binder. Geofence and activity intents are built on top of the PendingIntents
 * that the service stores in private fields, read by reflection. Some tests also write fake Play
 * Services clients into those fields.
 */
package com.zenrivio.locationprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.profile.TimeEncoding;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.zenrivio.locationprofiles.activities.BrightnessActivity;
import com.zenrivio.locationprofiles.models.MasterModel;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.TriState;
import com.zenrivio.locationprofiles.models.Trigger;
import com.zenrivio.locationprofiles.models.TriggerMode;
import com.zenrivio.locationprofiles.models.VibrateMode;
import com.zenrivio.locationprofiles.service.ActivityReceiver;
import com.zenrivio.locationprofiles.service.AlarmReceiver;
import com.zenrivio.locationprofiles.service.BootReceiver;
import com.zenrivio.locationprofiles.service.GeoFenceReceiver;
import com.zenrivio.locationprofiles.service.LocationReceiver;
import com.zenrivio.locationprofiles.service.ProfileService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ServiceTest extends AppTestBase {

    @Before
    public void setUp() {
        // Access is granted before the service starts, since activation is refused while location
        // permission or Do Not Disturb access is missing (see
        // notReadyRefusesActivationAndSaysWhy).
        grantAccess();
        startService();
    }

    /**
     * Volumes are checked against the system stream's maximum: Loud is expected at the full value,
     * and profile 0 at half of it.
     */
    private int maxVolume() {
        return audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    /** The intent of the PendingIntent that ProfileService hands to Play Services. */
    private Intent sentBy(String pendingIntent) {
        try {
            // Reads the named private PendingIntent from the running service and copies its saved
            // intent with the Intent copy constructor, so extras added by callers don't touch the
            // stored one. Reflection failures become an AssertionError, so callers need no checked
            // exception.
            return new Intent(shadowOf((PendingIntent) field(controller.get(), pendingIntent).get(controller.get())).getSavedIntent());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What Play Services sends for a transition of the trigger's fence, as ProfileService registered it. */
    private Intent geofenceIntent(Trigger trigger, int transition) {
        // The request id "LPS_" plus the trigger's uuid must match the id the service registers,
        // since it is how a transition maps back to its trigger.
        // preferenceChangeAddsTheFencesAgainOnceTheOldAreRemoved asserts the same id.
        Geofence fence = new Geofence.Builder().setRequestId("LPS_" + trigger.getUuid())
                .setCircularRegion(trigger.getLatitude(), trigger.getLongitude(), trigger.getRadius())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(60000).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        // The fence is put in the geofence_list extra as a list of marshalled Parcel bytes. The
        // parcel can be recycled once marshall has returned its bytes.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The transition code and the fence list are added to the copy of the service's own
        // geofence intent, so the receiver gets the same action and target as a real delivery.
        return sentBy("geofencePendingIntent")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    private Intent activityIntent(int type, int confidence) {
        // The result holds a single detected activity with the given confidence. The two time
        // arguments are fixed at 1.
        return sentBy("activityPendingIntent")
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                        new ActivityRecognitionResult(new DetectedActivity(type, confidence), 1L, 1L));
    }

    /** A window of an hour on each side of now. */
    private Trigger aroundNow(TriggerMode mode) {
        Trigger trigger = addTrigger(mode, 1, profile(2));
        Calendar now = Calendar.getInstance();
        // Adding 23 before taking the remainder steps back one hour without going negative. At
        // 23:30 the start is (23+23)%24 = 22, giving 22:00, and the stop is 24%24 = 0, giving
        // 00:59, a window that crosses midnight.
        trigger.setStartAt(TimeEncoding.packTime((now.get(Calendar.HOUR_OF_DAY) + 23) % 24, 0));
        trigger.setStopAt(TimeEncoding.packTime((now.get(Calendar.HOUR_OF_DAY) + 1) % 24, 59));
        binder.addOrUpdateTrigger(trigger);
        return trigger;
    }

    @Test
    public void timeSlotEntersInsideWindowExitsOutsideAndSchedulesNextAlarm() throws Exception {
        addTrigger(TriggerMode.TimeOnly, 1, profile(2));    // 06:00 - 20:00, Silent, then Loud

        // The slot at 06:00 opens the default window, so the enter profile (index 1, Silent)
        // becomes active.
        deliverSlot(6, 0);
        assertEquals(1, activeProfile());
        awaitVibrate();
        assertTrue(binder.getLastSlotTime() > 0);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // The next alarm must lie in the future and fall 5 to just under 6 seconds after a
        // five-minute boundary of epoch time. For example, with a boundary B that is a multiple of
        // 300000 ms, B+5400 passes the check because (B+400) % 300000 = 400 < 1000.
        assertTrue(next > System.currentTimeMillis() && (next - 5000L) % 300000L < 1000L);

        // The 20:00 slot closes the window, so the exit profile (index 2, Loud) is applied at full
        // volume.
        deliverSlot(20, 0);
        assertEquals(2, activeProfile());
        awaitVolume(maxVolume());
        assertEquals("Active profile: Loud", notificationTitle());

        // A further alarm with request code 2 is delivered. The check after it confirms the active
        // profile stays at 2.
        deliver(new AlarmReceiver(), new Intent().putExtra("reqC", 2));
        assertEquals(2, activeProfile());
    }

    @Test
    public void locationTriggerEnteredBeforeItsWindowFiresAtItsStartSlot() {
        Trigger trigger = addTrigger(TriggerMode.LocationTimeInclusive, 1, profile(2));
        Calendar now = Calendar.getInstance();
        // The window starts two hours from now and lasts one hour. At 22:xx, later is 0, so the
        // window runs from 00:00 to 01:00.
        int later = (now.get(Calendar.HOUR_OF_DAY) + 2) % 24;
        trigger.setStartAt(TimeEncoding.packTime(later, 0));
        trigger.setStopAt(TimeEncoding.packTime((later + 1) % 24, 0));
        binder.addOrUpdateTrigger(trigger);

        // Entering the fence before the window opens applies nothing (-1 means no active profile).
        // The entry is remembered, and the enter profile is applied once the start slot arrives.
        deliver(new GeoFenceReceiver(), geofenceIntent(trigger, Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals(-1, activeProfile());

        deliverSlot(later, 0);
        assertEquals(1, activeProfile());
    }

    @Test
    public void geofenceEnterAppliesEnterProfileAndExitRestoresThePreviousOne() throws Exception {
        binder.activateProfile(profile(0));
        // Using the symbolic previous profile as the exit profile means leaving the fence goes
        // back to whatever was active before entry, which is profile 0 here.
        Trigger trigger = addTrigger(TriggerMode.LocationOnly, 1, binder.getMasterModel().symbolicPreviousProfile);

        deliver(new GeoFenceReceiver(), geofenceIntent(trigger, Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals(1, activeProfile());
        awaitVibrate();
        assertEquals("Active profile: Silent", notificationTitle());
        assertTrue(binder.getLastTransitionTime() > 0);

        // Exiting restores profile 0, whose volume is expected at half the system maximum.
        deliver(new GeoFenceReceiver(), geofenceIntent(trigger, Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals(0, activeProfile());
        awaitVolume(maxVolume() / 2);
    }

    @Test
    public void geofenceRespectsTimeWindowAndItsInversion() {
        Trigger exclusive = aroundNow(TriggerMode.LocationTimeExclusive);
        // In the exclusive mode the window around now blocks the entry. After switching the same
        // trigger to inclusive, the same entry is applied.
        deliver(new GeoFenceReceiver(), geofenceIntent(exclusive, Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals(-1, activeProfile());

        exclusive.setMode(TriggerMode.LocationTimeInclusive);
        binder.addOrUpdateTrigger(exclusive);
        deliver(new GeoFenceReceiver(), geofenceIntent(exclusive, Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals(1, activeProfile());
    }

    @Test
    public void disabledServiceIgnoresTriggers() {
        addTrigger(TriggerMode.TimeOnly, 1, profile(2));
        binder.setServiceEnabled(false);
        // The 12:00 slot lies inside the 06:00-20:00 window, so only the disabled flag keeps the
        // profile from changing.
        deliverSlot(12, 0);
        assertEquals(-1, activeProfile());
    }

    @Test
    public void activityAtMinimumConfidenceEntersAndStoppedActivityExits() {
        Trigger trigger = addTrigger(TriggerMode.Activity, 1, profile(2));
        trigger.setActivity(DetectedActivity.WALKING);
        binder.addOrUpdateTrigger(trigger);

        // Confidence 74 is ignored and 75 is accepted, so 75 is the lowest value that enters. A
        // STILL result then counts as stopping the walk and applies the exit profile, 2.
        deliver(new ActivityReceiver(), activityIntent(DetectedActivity.WALKING, 74));
        assertEquals(-1, activeProfile());
        deliver(new ActivityReceiver(), activityIntent(DetectedActivity.WALKING, 75));
        assertEquals(1, activeProfile());
        deliver(new ActivityReceiver(), activityIntent(DetectedActivity.STILL, 90));
        assertEquals(2, activeProfile());

        // onReceive is called directly, so the check sees only what the receiver itself started.
        // An intent with another action and no activity result starts no service.
        new ActivityReceiver().onReceive(app, new Intent("other").putExtra("reqC", 8));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void locationCheckNeedsPlayServicesThenEntersMatchingFenceAndFakesItsExit() throws Exception {
        binder.activateProfile(profile(0));
        Trigger office = addTrigger(TriggerMode.LocationOnly, 1, binder.getMasterModel().symbolicPreviousProfile);
        office.setLatitude(48.2);
        office.setLongitude(16.37);
        office.setRadius(150);
        binder.addOrUpdateTrigger(office);
        // A location check (request code 9) while Play Services is not connected changes nothing:
        // profile 0 stays active.
        deliver(new LocationReceiver(), new Intent().putExtra("reqC", 9));
        assertEquals(0, activeProfile());

        Location position = new Location("fused");
        // stands in for the Play Services app's fused location provider, which is absent here
        FusedLocationProviderClient fused = new FusedLocationProviderClient(app) {
            @Override
            public Task<Location> getLastLocation() {
                return Tasks.forResult(position);
            }
        };
        Object[][] connected = {{"googleApiClient", new GoogleApiClient.Builder(app).addApi(LocationServices.API).build()},
                {"playServicesConnected", true}, {"fusedLocationClient", fused}};
        // Writes a built client, the connected flag and the fake fused client into the service's
        // private fields, so the next location check runs against the fake position.
        for (Object[] value : connected) {
            field(controller.get(), (String) value[0]).set(controller.get(), value[1]);
        }

        // This point is about 56 m north and 15 m east of the centre (48.2, 16.37), about 58 m in
        // all, well inside the 150 m radius.
        position.setLatitude(48.2005);
        position.setLongitude(16.3702);
        deliver(new LocationReceiver(), new Intent().putExtra("reqC", 9));
        assertEquals(1, activeProfile());
        awaitVibrate();

        // This point is about 5.6 km north of the centre, far outside the fence. The service
        // leaves the fence on its own and restores profile 0, without any geofence event.
        position.setLatitude(48.25);
        position.setLongitude(16.45);
        deliver(new LocationReceiver(), new Intent().putExtra("reqC", 9));
        assertEquals(0, activeProfile());
        awaitVolume(maxVolume() / 2);

        // coming back enters the fence again; once its trigger is deleted, leaving it changes nothing
        position.setLatitude(48.2005);
        position.setLongitude(16.3702);
        deliver(new LocationReceiver(), new Intent().putExtra("reqC", 9));
        assertEquals(1, activeProfile());
        binder.deleteTrigger(office, 0);
        // Only the latitude moves, to 48.25 (about 5.6 km away). Because the trigger is deleted,
        // no exit is applied and profile 1 stays.
        position.setLatitude(48.25);
        deliver(new LocationReceiver(), new Intent().putExtra("reqC", 9));
        assertEquals(1, activeProfile());
    }

    @Test
    public void preferenceChangeAddsTheFencesAgainOnceTheOldAreRemoved() throws Exception {
        Trigger office = addTrigger(TriggerMode.LocationOnly, 1, null);
        office.setRadius(150);
        binder.addOrUpdateTrigger(office);
        List<String> fences = new ArrayList<>();
        // The removal task is held open so the test controls when the old fences are gone. When it
        // succeeds it clears the recorded list, as a real removal would.
        TaskCompletionSource<Void> removal = new TaskCompletionSource<>();
        // stands in for Play Services' geofencing, whose removal completes after it is asked for
        GeofencingClient geofencing = new GeofencingClient(app) {
            @Override
            public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
                for (Geofence fence : request.getGeofences()) {
                    fences.add(fence.getRequestId());
                }
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeGeofences(PendingIntent intent) {
                return removal.getTask().addOnSuccessListener(done -> fences.clear());
            }
        };
        field(controller.get(), "geofencingClient").set(controller.get(), geofencing);

        // Changing pref_use_dwell makes the service remove its fences and register them again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_dwell", true).commit();
        removal.setResult(null);
        // Idling the main looper runs the success listeners of the completed tasks. A single id
        // then shows the add ran after the clear; if it had run first, the clear would have
        // emptied the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("LPS_" + office.getUuid()), fences);
    }

    @Test
    public void bootHandsItsWakeLockToTheService() {
        // A broadcast with any action other than boot completed starts nothing.
        new BootReceiver().onReceive(app, new Intent("other"));
        assertNull(shadowOf(app).getNextStartedService());

        deliver(new BootReceiver(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // After delivery the lock with the tag shown here is no longer held.
        assertFalse(lock.isHeld());
        assertEquals("wake:null", shadowOf(lock).getTag());
    }

    @Test
    public void activateByIndexAppliesAndIgnoresWrongIndex() throws Exception {
        // Request code 5 activates the profile at the given index, shows a toast and updates the
        // notification.
        controller.withIntent(new Intent().putExtra("reqC", 5).putExtra("profile", 2)).startCommand(0, 1);
        assertEquals("Loud activated", ShadowToast.getTextOfLatestToast());
        assertEquals("Active profile: Loud", notificationTitle());
        awaitVolume(maxVolume());

        // Index 3 names no profile here, so the request is ignored and Loud stays active.
        controller.withIntent(new Intent().putExtra("reqC", 5).putExtra("profile", 3)).startCommand(0, 1);
        assertEquals(2, activeProfile());
    }

    @Test
    public void activationAppliesWifiBluetoothAndBrightness() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi starts off and Bluetooth on, the opposite of what the profile asks for, so both
        // asserts below show a real change.
        wifi.setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Profile profile = profile(0);
        profile.setWifiState(TriState.On);
        profile.setBtState(TriState.Off);
        profile.setChangeBrightness(true);
        profile.setUseAutoBrightness(false);
        profile.setBrightnessLevel(51);

        assertTrue(binder.activateProfile(profile));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The level 51 is written to the system brightness setting, and BrightnessActivity is
        // started to apply it to a window.
        assertEquals(51, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        Activity brightness = Robolectric.buildActivity(BrightnessActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The window brightness is 51/255 = 0.2. The activity finishes itself once the value is
        // set.
        assertEquals(0.2f, brightness.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(brightness.isFinishing());
    }

    @Test
    public void resetAndRefreshKeepTheServiceKillStopsIt() {
        // Request codes 4 and 6 leave the service running and, with no profile active, reset the
        // notification to "No active profile". Request code 7 makes the service stop itself.
        controller.withIntent(new Intent().putExtra("reqC", 4)).startCommand(0, 1);
        controller.withIntent(new Intent().putExtra("reqC", 6)).startCommand(0, 1);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("No active profile", notificationTitle());

        controller.withIntent(new Intent().putExtra("reqC", 7)).startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void notReadyRefusesActivationAndSaysWhy() {
        // A missing permission is reported in the notification title and makes activation return
        // false.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(binder.activateProfile(profile(1)));
        assertEquals("Location permission missing", notificationTitle());

        grantAccess();
        // With permissions granted again, missing Do Not Disturb policy access alone also refuses
        // activation.
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        assertFalse(binder.activateProfile(profile(1)));
        assertEquals("Do not disturb access missing", notificationTitle());
    }

    @Test
    public void configRoundTripKeepsTriggersAndTheirProfiles() throws Exception {
        binder.activateProfile(profile(1));
        Trigger trigger = addTrigger(TriggerMode.TimeOnly, 2, binder.getMasterModel().symbolicPreviousProfile);
        trigger.setDescription("evening");
        binder.addOrUpdateTrigger(trigger);
        // Destroying the service saves the configuration. awaitSaved waits for that write before a
        // new service loads it.
        controller.destroy();
        awaitSaved();

        MasterModel model = startService().getMasterModel();
        Trigger loaded = model.getTriggers().get(0);
        assertEquals(trigger.getUuid(), loaded.getUuid());
        assertEquals("evening", loaded.getDescription());
        // After loading, the enter profile is the same instance as in the profile list, and the
        // exit profile is the model's symbolic previous profile, so references are resolved, not
        // copied.
        assertSame(model.getProfiles().get(2), loaded.getEnterProfile());
        assertSame(model.symbolicPreviousProfile, loaded.getExitProfile());
        assertEquals(1, model.getLastActiveProfile());
        assertEquals("Silent", model.getProfiles().get(1).getName());

        // a truncated file gives a fresh configuration
        controller.destroy();
        awaitSaved();
        String saved = config();
        // Half of the saved JSON can't be parsed, and the service then starts with an empty
        // trigger list.
        writeConfig(saved.substring(0, saved.length() / 2));
        assertTrue(startService().getMasterModel().getTriggers().isEmpty());
    }

    private void writeConfig(String json) throws Exception {
        // Overwrites config.json in the app's files directory, the file the saved configuration is
        // compared against and loaded from on the next start.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "config.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void oldConfigVersionsMigrate() throws Exception {
        // The running service is destroyed and its save awaited first, so the hand-written file is
        // the last write before the restart.
        controller.destroy();
        awaitSaved();
        // A version 0 configuration: the first profile has a null vibrate mode, the icons are 5,
        // 13 and 26, and the trigger has no mode and an exitProfile_index of -2.
        String json = "{\"version\":0,\"profiles\":["
                + "{\"name\":\"a\",\"icon\":5,\"vibrateMode\":null},{\"name\":\"b\",\"icon\":13},{\"name\":\"c\",\"icon\":26}],"
                + "\"triggers\":[{\"name\":\"t\",\"description\":\"\",\"latitude\":1,\"longitude\":2,\"radius\":10,"
                + "\"startAt\":0,\"stopAt\":0,\"exitProfile_index\":-2}]}";
        writeConfig(json);

        MasterModel model = startService().getMasterModel();
        // Loading migrates the model to version 2. A null vibrate mode becomes Vibrate, icons 13
        // and 26 become 15 and 29 while 5 is kept, the mode-less trigger becomes LocationOnly, and
        // index -2 resolves to the symbolic previous profile.
        assertEquals(2, model.getVersion());
        assertEquals(VibrateMode.Vibrate, model.getProfiles().get(0).getVibrateMode());
        assertEquals(Arrays.asList(5, 15, 29), Arrays.asList(model.getProfiles().get(0).getIcon(),
                model.getProfiles().get(1).getIcon(), model.getProfiles().get(2).getIcon()));
        assertEquals(TriggerMode.LocationOnly, model.getTriggers().get(0).getMode());
        assertNull(model.getTriggers().get(0).getEnterProfile());
        assertSame(model.symbolicPreviousProfile, model.getTriggers().get(0).getExitProfile());
    }
}
