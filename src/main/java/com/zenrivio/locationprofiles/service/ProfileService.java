/*
 * An Android service that runs in the foreground and turns three kinds of event into profile
 * changes: geofence transitions, five-minute alarm slots and detected activities. For each event
 * it looks up the matching triggers and asks ProfileApplier to fire their enter or exit profile.
 * Intents that carry a request code flow from onStartCommand through handleIntent to
 * handleCommand, under a wake lock. Each registered trigger gets a TriggerState and is indexed by
 * fence, by time slot and by activity type in three multimaps, which the handlers read. Fence and
 * location work waits for the Google API client to connect, and geofencesPending defers fence
 * registration until then. Bound clients edit profiles and triggers through ServiceBinder, which
 * keeps these registrations in step and saves the model.
 */
package com.zenrivio.locationprofiles.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.util.Logger;
import app.util.MultiMap;
import app.wakeful.WakefulReceiver;
import app.profile.DefaultSettingsListener;
import app.profile.FullVersionGuard;
import app.profile.PlayServicesChecker;
import app.profile.ProfileApplier;
import app.profile.RootShell;
import app.profile.SettingsBase;
import app.profile.TimeEncoding;
import app.profile.TypedPair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zenrivio.locationprofiles.activities.MainActivity;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.MasterModel;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.Trigger;
import com.zenrivio.locationprofiles.models.TriggerMode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service holding all triggers and profile handling
 */
public class ProfileService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ProfileApplier.Callback {

    /**
     * onStartCommand dispatches an intent only if it has this extra, and every PendingIntent built
     * here sets it to one of the request codes below.
     */
    public static final String REQUEST_CODE = "reqC";

    private static final String LOG_TAG = "LP-SRV";

    // requests to handle in this intent!
    private static final int REQ_BY_GEOFENCE = 1;
    /**
     * These values also serve as the PendingIntent request codes, so the alarm, geofence, activity
     * and location broadcasts stay distinct PendingIntents.
     */
    private static final int REQ_BY_ALARM = 2;
    private static final int REQ_REBOOT = 3;
    private static final int REQ_RESET = 4;
    private static final int REQ_ACTIVATE_PROFILE = 5;
    private static final int REQ_REFRESH = 6;
    /**
     * REQ_KILL clears the license flag before stopping, so any later notification refresh calls
     * stopSelf instead of going back to the foreground.
     */
    private static final int REQ_KILL = 7;
    private static final int REQ_BY_ACTIVITY = 8;
    /**
     * Delivered by the single GPS update that requestGpsFix asks for, and handled by re-checking
     * the location.
     */
    private static final int REQ_BY_LOCATION = 9;

    // milliseconds; affects time required to enter into a geofence
    private static final int RESPONSIVENESS_MEDIUM_POWER = 60 * 1000;

    // milliseconds; affects time required to enter into a geofence when in dwell
    private static final int DEFAULT_DWELL_TIME = 120 * 1000;
    /**
     * Used when the preference is missing, and passed as the interval to requestActivityUpdates.
     */
    private static final int DEFAULT_ACTIVITY_CHECK_INTERVAL = 120 * 1000;

    // minimal probability that the Activity is really happening to enable the trigger
    private static final int DEFAULT_MIN_PROB_IN = 75;
    /**
     * Exit threshold that gives activities hysteresis against the entry threshold of 75. For
     * example, walking at 80 becomes active; a later 50 keeps it active because it is already
     * active and above 35; a later 30 drops it.
     */
    private static final int MAX_PROB_OUT = 35;

    /**
     * requestGpsFix issues a real GPS request only once per this many calls.
     */
    private static final int DEFAULT_GPS_RETRY_COUNT = 3;

    /**
     * The single binder that onBind hands out. Its methods run on the caller's thread and change
     * the service's model and registrations directly, then save the model through profileManager.
     */
    public static class ServiceBinder extends Binder {

        private final ProfileService service;

        /**
         * The constructor is private, so only the service can create a binder.
         */
        private ServiceBinder(ProfileService service) {
            this.service = service;
        }

        public void setServiceEnabled(boolean enabled) {
            service.setServiceEnabled(enabled);
        }

        /**
         * Every trigger reference to the profile is cleared first, compared by identity, so no
         * trigger keeps pointing at a removed profile. The profile list itself is then cut by
         * index, which must be this profile's position.
         */
        public void deleteProfile(Profile profile, int index) {
            for (Trigger trigger : service.profileManager.getTriggers()) {
                if (trigger.getEnterProfile() == profile) trigger.setEnterProfile(null);
                if (trigger.getExitProfile() == profile) trigger.setExitProfile(null);
                if (trigger.getProfileBeforeEnter() == profile) trigger.setProfileBeforeEnter(null);
            }

            // Deleting the active profile leaves no active profile; -1 marks the stored index as
            // unset, and the notification switches to the no-active-profile title.
            if (service.profileManager.getCurrentProfile() == profile) {
                service.profileManager.setCurrentProfileSilently(null);
                service.profileManager.getMasterModel().setLastActiveProfile(-1);
                service.updateForegroundNotification();
            }

            service.profileManager.getProfiles().remove(index);
            // Removing an entry shifts later indices. For example, with [A, B, C], current C at
            // index 2, deleting A moves C to index 1, so the stored index is recomputed.
            if (service.profileManager.getCurrentProfile() != null) {
                service.profileManager.getMasterModel().setLastActiveProfile(service.profileManager.getProfiles().indexOf(service.profileManager.getCurrentProfile()));
            }
            service.profileStorage.onValueSelected(index);
            service.profileManager.save();
        }

        /**
         * contains relies on Profile equality. A new profile is appended at the end; for an
         * existing one, its index and icon are reported to profileStorage.
         */
        public void addOrUpdateProfile(Profile profile) {
            if (!service.profileManager.getProfiles().contains(profile)) {
                service.profileManager.getProfiles().add(profile);
            } else {
                service.profileStorage.onRangeChanged(service.profileManager.getProfiles().indexOf(profile), profile.getIcon());
            }
            service.profileManager.save();
        }

        /**
         * A new trigger is added and fully registered, which also sends its fence to the client. A
         * known trigger goes through updateTrigger, which unregisters it and registers it again so
         * edited fields take effect.
         */
        public void addOrUpdateTrigger(Trigger trigger) {
            if (!service.profileManager.getTriggers().contains(trigger)) {
                service.profileManager.getTriggers().add(trigger);
                service.registerTrigger(trigger);
            } else {
                service.updateTrigger(trigger);
            }
            service.profileManager.save();
        }

        /**
         * The trigger is removed from the list by index but unregistered by object. currentTrigger
         * is cleared so later location checks do not look up the state of a removed trigger.
         */
        public void deleteTrigger(Trigger trigger, int index) {
            service.profileManager.getTriggers().remove(index);
            service.unregisterTrigger(trigger);
            if (service.currentTrigger == trigger) service.currentTrigger = null;
            service.profileManager.save();
        }

        /**
         * checkPrerequisites runs after startMonitoring, so the notification shows why monitoring
         * could not start, such as a missing permission, no connection or no network provider.
         */
        public void startMonitoring() {
            service.startMonitoring();
            service.checkPrerequisites();
            service.updateForegroundNotification();
        }

        /**
         * A manual activation takes a location snapshot so that checkCurrentLocation ignores moves
         * under 15 m from here. It also clears currentTrigger so that the next matching fence
         * fires its enter profile again. The lock matches the one checkCurrentLocation takes when
         * it reads lastLocation.
         */
        public boolean activateProfile(Profile profile) {
            boolean active = service.profileManager.activateProfile(profile);
            synchronized (service) {
                service.lastLocation = service.getLastKnownLocation();
                service.currentTrigger = null;
            }
            if (active) {
                service.updateForegroundNotification();
                service.profileStorage.onCleared();
            }
            return active;
        }


        /**
         * Returns a new profile filled from the device's current state; it is not added to the
         * profile list.
         */
        public Profile captureCurrentProfile() {
            Profile profile = new Profile();
            service.profileManager.captureCurrentState(profile);
            return profile;
        }

        /**
         * Builds an unsaved trigger prefilled for the editor. Its enter profile is the last active
         * profile, but only if that stored index is still in range. Its exit profile is the
         * model's symbolic previous profile. Its position is the last known location, which stays
         * unset if none is available.
         */
        public Trigger prepareLocationTrigger() {
            Trigger trigger = new Trigger();
            int lastProfile = service.profileManager.getMasterModel().getLastActiveProfile();
            if (lastProfile >= 0 && service.profileManager.getProfiles().size() > lastProfile) {
                trigger.setEnterProfile(service.profileManager.getProfiles().get(lastProfile));
            }
            trigger.setExitProfile(service.profileManager.getMasterModel().symbolicPreviousProfile);

            Location location = service.getLastKnownLocation();
            if (location == null) return trigger;
            trigger.setLatitude(location.getLatitude());
            trigger.setLongitude(location.getLongitude());
            return trigger;
        }

        public MasterModel getMasterModel() {
            return service.profileManager.getMasterModel();
        }


        /**
         * Order matters: the old fence IDs are read from triggerStates before loading, while it
         * still holds the old triggers. After the load, those old states are dropped and the
         * loaded triggers are registered. Only then does getActiveGeofences return the new fences.
         */
        public void setProfiles(InputStream stream) {
            // remove the current fences before loading
            service.removeGeofenceIdsIfAny(service.getGeofenceIds());
            service.profileManager.loadFromStream(stream);
            service.currentTrigger = null;
            // and the triggers it replaced, then register the loaded ones
            for (Trigger trigger : new ArrayList<>(service.triggerStates.keySet())) {
                service.unregisterTrigger(trigger);
            }
            service.registerAllTriggers();
            // register the geofences of the loaded triggers
            service.addGeofences(service.getActiveGeofences());
            service.profileStorage.onCleared();
            service.updateForegroundNotification();
        }

        public boolean isEnabled() {
            return service.profileManager.isEnabled();
        }

        /**
         * Adjacent swaps move one item to toIndex and shift the items between by one place. For
         * example, [A, B, C, D] moved from 0 to 2 becomes [B, A, C, D] and then [B, C, A, D].
         * Equal indices leave the list unchanged.
         */
        private void moveListItem(List<?> list, int fromIndex, int toIndex) {
            if (fromIndex < toIndex) {
                for (int i = fromIndex; i < toIndex; ++i) {
                    Collections.swap(list, i, i + 1);
                }
            } else {
                for (int i = fromIndex; i > toIndex; --i) {
                    Collections.swap(list, i, i - 1);
                }
            }
        }

        /**
         * Moving can change the active profile's index, so the stored last-active index is
         * recomputed. Unlike the add and delete methods, this does not save the model.
         */
        public void moveProfileItem(int fromIndex, int toIndex) {
            moveListItem(service.profileManager.getProfiles(), fromIndex, toIndex);
            if (service.profileManager.getCurrentProfile() != null) {
                service.profileManager.getMasterModel().setLastActiveProfile(service.profileManager.getProfiles().indexOf(service.profileManager.getCurrentProfile()));
            }
            service.profileStorage.onValuesChanged(fromIndex, toIndex);
        }

        /**
         * Only the list order changes; registrations are keyed by trigger object and are not
         * touched, and nothing is saved.
         */
        public void moveTriggerItem(int fromIndex, int toIndex) {
            moveListItem(service.profileManager.getTriggers(), fromIndex, toIndex);
        }

        public boolean isRooted() {
            return service.profileManager.isRooted();
        }

        /**
         * Wall-clock milliseconds of the last handled alarm slot, or 0 before the first one.
         */
        public long getLastSlotTime() {
            return service.lastSlotTime;
        }

        /**
         * Wall-clock milliseconds of the last enter, dwell or exit transition received, or 0
         * before the first one.
         */
        public long getLastTransitionTime() {
            return service.lastTransitionTime;
        }

    }

    private final ServiceBinder binder = new ServiceBinder(this);

    private DefaultSettingsListener profileStorage;

    private AlarmManager alarmManager;

    private PowerManager powerManager;

    private LocationManager locationManager;

    private SharedPreferences preferences;

    private GoogleApiClient googleApiClient;

    // reference to the geofencing API client
    private GeofencingClient geofencingClient;

    // reference to the google fused location client
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * The same PendingIntent is used to add fences and, in onSharedPreferenceChanged, to remove
     * all fences at once.
     */
    private PendingIntent geofencePendingIntent;

    private PendingIntent activityPendingIntent;

    /**
     * Set in onConnected and cleared on suspension or failure; isConnected also requires a built
     * client.
     */
    private boolean playServicesConnected;

    /**
     * The values from here to forceLocationUpdate are filled by loadPreferences in onCreate and
     * again on each preference change.
     */
    private int geofenceResponsiveness;

    private int dwellTimeMillis;

    private int activityUpdateInterval;

    private int activityMinProbIn;

    private int activityMaxProbOut;

    /**
     * Gates requestGpsFix together with the fine location permission.
     */
    private boolean forceLocationUpdate;

    // active trigger of the currently applied profile
    private Trigger currentTrigger;

    /**
     * Written only by the binder's activateProfile and read by checkCurrentLocation; both access
     * it under the service's monitor.
     */
    private Location lastLocation;

    /**
     * One state per registered trigger. It is the source for getGeofenceIds, getActiveGeofences
     * and reregisterGeofences, and unregisterTrigger reads it to undo each registration.
     */
    private HashMap<Trigger, TriggerState> triggerStates = new HashMap<>();

    /**
     * Maps a built fence to its triggers so that a transition event's fences can be turned back
     * into triggers.
     */
    private MultiMap<Geofence, Trigger> geofenceTriggers = new MultiMap<>();

    /**
     * Maps a packed time slot to the triggers that start or stop at it. addUnique keeps a trigger
     * from being listed twice when its start and stop round to the same slot.
     */
    private MultiMap<Integer, Trigger> slotTriggers = new MultiMap<>();

    /**
     * Maps a detected activity type to the triggers that watch it; whether this map is empty
     * decides if activity updates are requested.
     */
    private MultiMap<Integer, Trigger> activityTriggers = new MultiMap<>();

    // last text that we want to show on the notification
    private String statusText;

    /**
     * Set once in onCreate. When false, startMonitoring does nothing and every notification
     * refresh stops the service.
     */
    private boolean licensed;

    /**
     * Set when fences should be registered but the client is not connected; onConnected registers
     * them and reregisterGeofences clears the flag.
     */
    private boolean geofencesPending;

    /**
     * Chooses DWELL with a loitering delay instead of ENTER in addGeofence; handleCommand treats
     * both as entering.
     */
    private boolean useDwell;

    private long lastSlotTime;

    private long lastTransitionTime;
    /**
     * Updated for every geofence intent, even one with an error. handleTimingSlot uses it to
     * decide whether fence events have gone quiet.
     */
    private long lastGeofenceIntentTime;

    // triggers entered outside of their time window
    private List<Trigger> pendingExitTriggers = new ArrayList<>();

    // required to be able to report timely exit from activities
    private Set<Integer> activeActivities = new HashSet<>();

    /**
     * Countdown between GPS requests; see requestGpsFix.
     */
    private int gpsRetryCount;
    /**
     * Whether activity updates are currently requested, compared with the desired state in
     * setActivityMonitoring.
     */
    private boolean activityMonitoring;

    // applies the profiles and holds the profile and trigger model
    private ProfileApplier profileManager;


    /**
     * Commands that break out of the switch (REFRESH and ACTIVATE_PROFILE) reach the final
     * profileStorage.onCleared call; the others return early, and the handlers that need it make
     * that call themselves.
     */
    private void handleCommand(Intent intent, int requestCmd) {

        switch (requestCmd) {
            case REQ_BY_ALARM:
                // An alarm without a time extra is ignored. The slot is the packed time computed
                // when the alarm was scheduled, not the time it actually fired.
                if (intent.getIntExtra("time", -1) < 0) return;

                lastSlotTime = System.currentTimeMillis();
                handleTimingSlot(intent.getIntExtra("time", -1));
                return;
            case REQ_BY_GEOFENCE:
                // Recorded before the error check, so even a failed event counts as fence activity
                // for the staleness test in handleTimingSlot.
                lastGeofenceIntentTime = System.currentTimeMillis();
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                if (event.hasError()) {
                    Logger.warn(LOG_TAG, "GeoFencing error received!");
                } else {
                    // DWELL counts as entering because, with dwell enabled, fences are registered
                    // for DWELL instead of ENTER. Any other transition value is ignored.
                    boolean entering = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER || event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_DWELL;
                    if (entering || event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        lastTransitionTime = System.currentTimeMillis();
                        Logger.info(LOG_TAG, "GeoFence transition detected; enter = " + entering);
                        handleGeofenceTransition(event.getTriggeringGeofences(), entering);
                    }
                }
                return;
            case REQ_BY_ACTIVITY:
                if (ActivityRecognitionResult.hasResult(intent)) {
                    handleActivityResult(ActivityRecognitionResult.extractResult(intent));
                } else {
                    Logger.debug(LOG_TAG, "Activity intent delivered with no result!");
                }
                return;
            case REQ_REBOOT:
                onBootStarted();
                return;
            case REQ_RESET:
                // remove all registered fences and add them again
                final List<String> ids = getGeofenceIds();
                final List<Geofence> geofences = getActiveGeofences();

                removeGeofenceIds(ids, new Runnable() {
                    @Override
                    public void run() {
                        addGeofences(geofences);
                        Logger.info(LOG_TAG, "GeoFences have been reset");
                    }
                });
                return;

            case REQ_REFRESH:
                break;
            case REQ_KILL:
                licensed = false;
                stopForeground(true);
                stopSelf();
                return;

            case REQ_ACTIVATE_PROFILE:
                // A missing extra (-1) or an index past the end of the profile list is ignored.
                int profileIndex = intent.getIntExtra("profile", -1);
                if (profileIndex < 0 || profileIndex >= profileManager.getProfileCount()) {
                    return;
                }

                Profile profile = profileManager.getProfiles().get(profileIndex);
                // Unlike the binder's activateProfile, this path keeps currentTrigger and
                // lastLocation as they are and saves the model right away.
                profileManager.activateProfile(profile);

                Toast.makeText(this, getString(R.string.profile_activated, profile.getName()), Toast.LENGTH_SHORT)
                        .show();

                profileManager.save();
                updateForegroundNotification();
                break;
            case REQ_BY_LOCATION:
                checkCurrentLocation();
                return;
            default:
                return;
        }

        profileStorage.onCleared();
    }

    /**
     * The numeric settings are stored as strings and parsed, so a non-numeric value throws
     * NumberFormatException. The defaults are 60000 ms responsiveness, 120000 ms dwell, a 120000
     * ms activity interval and thresholds of 75 to enter and 35 to stay.
     */
    private void loadPreferences(SharedPreferences sharedPreferences) {
        geofenceResponsiveness = Integer.parseInt(sharedPreferences.getString("pref_geofence_responsiveness",
                Integer.toString(RESPONSIVENESS_MEDIUM_POWER)));
        useDwell = sharedPreferences.getBoolean("pref_use_dwell", false);
        dwellTimeMillis = Integer.parseInt(sharedPreferences.getString("pref_dwell_time",
                Integer.toString(DEFAULT_DWELL_TIME)));
        activityUpdateInterval = Integer.parseInt(sharedPreferences.getString("pref_activity_upd_interval",
                Integer.toString(DEFAULT_ACTIVITY_CHECK_INTERVAL)));
        activityMinProbIn = Integer.parseInt(sharedPreferences.getString("pref_activity_min_prob_in",
                Integer.toString(DEFAULT_MIN_PROB_IN)));
        activityMaxProbOut = Integer.parseInt(sharedPreferences.getString("pref_activity_max_prob_out",
                Integer.toString(MAX_PROB_OUT)));
        forceLocationUpdate = sharedPreferences.getBoolean("pref_force_location_update", true);
    }

    /**
     * Works out the set of accepted activity types, fires exit profiles for activities that
     * dropped out and enter profiles for ones that are new, then keeps the new set for the next
     * result. Activities that stay active fire nothing.
     */
    private void handleActivityResult(ActivityRecognitionResult result) {
        if (!profileManager.isEnabled()) {
            Logger.debug(LOG_TAG, "Service disabled, not applying any profile for activities");
            return;
        }

        Set<Integer> activities = new HashSet<>();
        for (DetectedActivity activity : result.getProbableActivities()) {
            // An activity is accepted if its confidence reaches the entry threshold, or if it was
            // already active and is still above the exit threshold.
            if (activity.getConfidence() >= activityMinProbIn) {
                Logger.debug(LOG_TAG, "Activity " + activity.toString() + " accepted");
            } else if (activeActivities.contains(activity.getType()) && activity.getConfidence() > activityMaxProbOut) {
                Logger.debug(LOG_TAG, "Activity " + activity.toString() + " accepted due to prior activities");
            } else {
                Logger.debug(LOG_TAG, "Activity " + activity.toString() + " NOT accepted");
                continue;
            }
            activities.add(activity.getType());
        }

        // try to bring up exit profiles first!
        for (Integer activity : activeActivities) {
            if (!activities.contains(activity)) {
                Logger.debug(LOG_TAG, "Applying exit profiles for activity " + activity);
                for (Trigger trigger : activityTriggers.get(activity)) {
                    profileManager.onTriggerFired(trigger, false);
                }
            }
        }

        // Only activities missing from the previous set fire their enter profiles.
        for (Integer activity : activities) {
            if (!activeActivities.contains(activity)) {
                Logger.debug(LOG_TAG, "Applying enter profiles for activity " + activity);
                for (Trigger trigger : activityTriggers.get(activity)) {
                    profileManager.onTriggerFired(trigger, true);
                }
            }
        }

        // When the service is disabled, the method returns before this point and the old set is
        // kept unchanged.
        activeActivities = activities;
        updateForegroundNotification();
        profileStorage.onCleared();
    }

    /**
     * Registers the state, fence, slots and activity. The fence is also sent to the client at
     * once; registerAllTriggers does not do this step.
     */
    private void registerTrigger(Trigger trigger) {
        TriggerState state = new TriggerState(trigger);
        triggerStates.put(trigger, state);
        addGeofence(state);
        registerAlarmSlots(state);
        registerActivityTrigger(trigger);
        if (trigger.shouldBuildFence()) {
            addGeofences(Collections.singletonList(state.geofence));
        }
    }

    /**
     * Start and stop times are rounded to the five-minute grid, because scheduleNextSlotAlarm only
     * produces slots on five-minute marks and the lookup by slot must hit exactly.
     */
    private void registerAlarmSlots(TriggerState state) {
        if (!state.trigger.shouldBuildAlarm()) return;
        state.startSlot = TimeEncoding.roundToFiveMinutes(state.trigger.getStartAt());
        state.stopSlot = TimeEncoding.roundToFiveMinutes(state.trigger.getStopAt());
        slotTriggers.addUnique(state.startSlot, state.trigger);
        slotTriggers.addUnique(state.stopSlot, state.trigger);

        Logger.debug(LOG_TAG, "Trigger " + state.trigger.getName() +
                " registered for slots " + state.startSlot + " / " + state.stopSlot);
    }

    /**
     * A partial wake lock keeps the CPU running while a command is handled. The 60-second timeout
     * caps how long it is held, and the release in finally frees it on normal return or on an
     * exception.
     */
    private void runWithWakeLock(Runnable runnable) {
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "com.zenrivio.locationprofiles.lite:" + LOG_TAG);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(60 * 1000);
        try {
            runnable.run();
        } finally {
            wakeLock.release();
        }
    }

    /**
     * Passing null clears the message, so the notification title falls back to the active profile.
     */
    private void setStatusText(String text) {
        statusText = text;
        updateForegroundNotification();
    }

    /**
     * Does nothing before the client exists or when the list is empty. The request runs
     * asynchronously: success clears the status text, and failure shows the geofence error in the
     * notification.
     */
    private void addGeofences(List<Geofence> geofences) {
        if (geofencingClient == null) return;
        if (geofences.isEmpty()) return;

        Task<Void> future = geofencingClient.addGeofences(buildGeofencingRequest(geofences), geofencePendingIntent);
        future.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                setStatusText(null);
            }
        });
        future.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                showErrorMessage(R.string.geofence_error);
                Logger.error(LOG_TAG, e.getMessage() != null ?
                        "Unable to complete GeoFence request!" + e.getMessage() :
                        "Unable to complete GeoFence request!");
            }
        });
    }

    /**
     * onDone runs after either a success or a failure. Without a client nothing is removed and
     * onDone is not run.
     */
    private void removeGeofenceIds(List<String> ids, final Runnable onDone) {
        if (geofencingClient == null) return;

        Task<Void> result = geofencingClient.removeGeofences(ids);
        result.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Applies the enter or exit profiles of all triggers belonging to the given fences.
     */
    private void handleGeofenceTransition(List<Geofence> geofences, boolean entering) {
        // The time is read once, so every trigger in the event is checked against the same minute.
        Calendar now = Calendar.getInstance();
        int hours = now.get(Calendar.HOUR_OF_DAY);
        int minutes = now.get(Calendar.MINUTE);

        // Cleared on every call, including exits and calls made while the service is disabled, so
        // the list only ever holds triggers from the latest enter event.
        pendingExitTriggers.clear();

        if (!profileManager.isEnabled()) return;

        for (Geofence geofence : geofences) {
            List<Trigger> triggers = geofenceTriggers.get(geofence);
            for (Trigger trigger : triggers) {
                if (trigger == null) continue;

                if (entering) {
                    // Skipping the current trigger keeps repeated enter events, such as those from
                    // checkCurrentLocation, from firing its profile again.
                    if (currentTrigger == trigger) {
                        continue;
                    }
                    // An entry outside the trigger's time window is remembered; handleTimingSlot
                    // fires its enter profile at a slot that falls inside the window.
                    if (!isTriggerActiveAt(trigger, hours, minutes)) {
                        pendingExitTriggers.add(trigger);
                        continue;
                    }

                    if (trigger.getEnterProfile() == null) {
                        continue;
                    }
                    profileManager.onTriggerFired(trigger, true);
                    // When several fences match, currentTrigger ends up as the last trigger fired
                    // in list order.
                    currentTrigger = trigger;
                } else {
                    // The exit clears currentTrigger even when the window or a missing exit
                    // profile stops the exit profile from firing.
                    if (currentTrigger == trigger) currentTrigger = null;
                    if (!isTriggerActiveAt(trigger, hours, minutes)) {
                        continue;
                    }

                    if (trigger.getExitProfile() == null) {
                        continue;
                    }
                    profileManager.onTriggerFired(trigger, false);
                }
            }
        }

        updateForegroundNotification();
        profileStorage.onCleared();
    }

    /**
     * Clearing the active activities means that, after a toggle, activities still detected count
     * as new and fire their enter profiles again.
     */
    private void setServiceEnabled(boolean enabled) {
        if (profileManager.isEnabled() == enabled) return;
        if (!activityTriggers.isEmpty()) activeActivities.clear();
        profileManager.setEnabled(enabled);
    }

    /**
     * Slot checks use relaxed matching, while isTriggerActiveAt checks the exact current hour and
     * minute. In both, a LocationOnly trigger always matches, and the exclusive mode is passed
     * through to TimeEncoding.
     */
    private boolean isTriggerActive(Trigger trigger, int time) {
        return matchesTimeWindow(trigger, time, true);
    }

    private boolean isTriggerActiveAt(Trigger trigger, int hours, int minutes) {
        return matchesTimeWindow(trigger, TimeEncoding.packTime(hours, minutes), false);
    }

    private boolean matchesTimeWindow(Trigger trigger, int time, boolean enableRelaxed) {
        return trigger.getMode() == TriggerMode.LocationOnly || TimeEncoding.isTimeInRange(trigger.getStartAt(),
                trigger.getStopAt(), time, enableRelaxed, trigger.getMode() == TriggerMode.LocationTimeExclusive);

    }

    /**
     * All alarms share one request code and FLAG_UPDATE_CURRENT, so each schedule replaces the
     * time extra of a single PendingIntent and only one slot alarm is pending.
     */
    private PendingIntent createAlarmIntent(int timeSlot) {
        return PendingIntent.getBroadcast(this, REQ_BY_ALARM,
                new Intent(this, AlarmReceiver.class).setAction("com.zenrivio.locationprofiles.action.ALARM")
                        .putExtra(REQUEST_CODE, REQ_BY_ALARM).putExtra("time", timeSlot),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * INITIAL_TRIGGER_ENTER makes the API report an enter transition at once for fences that
     * already contain the device when they are added.
     */
    private GeofencingRequest buildGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        request.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        request.addGeofences(geofences);
        return request.build();
    }

    /**
     * Only triggers that watch an activity are indexed, keyed by their activity type.
     */
    private void registerActivityTrigger(Trigger trigger) {
        if (!trigger.shouldMonitorActivity()) {
            return;
        }
        activityTriggers.put(trigger.getActivity(), trigger);
    }

    /**
     * The request ID is the trigger key, which is what removeGeofenceIds later passes to the
     * client. The fence never expires. Its transitions are EXIT plus either DWELL with the dwell
     * delay or ENTER, depending on useDwell. The built fence replaces state.geofence and is
     * indexed for transition lookups.
     */
    private void addGeofence(TriggerState state) {
        if (!state.trigger.shouldBuildFence()) return;

        Geofence.Builder builder = new Geofence.Builder();
        builder.setCircularRegion(state.trigger.getLatitude(), state.trigger.getLongitude(),
                state.trigger.getRadius());
        builder.setRequestId(state.triggerKey);
        builder.setNotificationResponsiveness(geofenceResponsiveness);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        if (useDwell) {
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL);
            builder.setLoiteringDelay(dwellTimeMillis);
        } else {
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        }
        state.geofence = builder.build();
        geofenceTriggers.put(state.geofence, state.trigger);
    }

    /**
     * Activity updates are wanted only while some trigger watches an activity. Without force, this
     * acts only when that wish differs from the current state. With force while updates are
     * active, it first removes them and requests again in the result callback, so a new interval
     * takes effect. It does nothing before connection; onConnected calls it again.
     */
    private void setActivityMonitoring(final boolean force) {
        if (!isConnected()) {
            return;
        }

        if (force) {
            Logger.debug(LOG_TAG, "Forcibly changing activity monitoring");
        }

        final boolean enable = !activityTriggers.isEmpty();
        if (force || enable != activityMonitoring) {
            final Runnable setter = new Runnable() {
                @Override
                public void run() {
                    String message;
                    if (enable) {
                        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient,
                                activityUpdateInterval, activityPendingIntent);
                        message = "Enabled activity monitoring";
                    } else {
                        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient,
                                activityPendingIntent);
                        message = "Disabled activity monitoring";
                    }
                    Logger.debug(LOG_TAG, message);
                    activityMonitoring = enable;
                }
            };
            if (activityMonitoring && force) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityPendingIntent)
                        .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        setter.run();
                    }
                });
            } else {
                setter.run();
            }

        } else {
            Logger.debug(LOG_TAG, "No need to change activity monitoring; desired = " + enable);
        }
    }

    /**
     * Sends every built fence to the client and brings activity monitoring in line. The pending
     * flag is cleared right away because the add request completes asynchronously.
     */
    private void reregisterGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (TriggerState state : triggerStates.values()) {
            if (state.geofence != null) {
                geofences.add(state.geofence);
            }
        }
        addGeofences(geofences);

        updateActivityMonitoring();

        // no need to bother anymore
        geofencesPending = false;
        Logger.info(LOG_TAG, "GeoFences have been registered");
    }

    /**
     * The next alarm is scheduled before anything else, because each handled slot schedules the
     * next one; without this, the chain would stop, even while the service is disabled.
     */
    private void handleTimingSlot(int timingSlot) {
        scheduleNextSlotAlarm();
        if (!profileManager.isEnabled()) return;

        requestGpsFix();

        Logger.debug(LOG_TAG, "Handling slot " + timingSlot + ", Registered timing slots: " + slotTriggers.keys().size());

        List<Trigger> triggers = slotTriggers.get(timingSlot);
        if (!triggers.isEmpty()) {
            Logger.debug(LOG_TAG, "Found " + triggers.size() + " slot matching triggers");
        }

        for (Trigger trigger : triggers) {
            Logger.debug(LOG_TAG, "Trigger " + trigger.getName() + " matches timing slot");
            // A TimeOnly trigger fires enter when the slot lies in its window and exit otherwise,
            // so its start slot enters and its stop slot exits. A location trigger with a time
            // window fires here only if its fence was entered earlier outside the window.
            boolean active = isTriggerActive(trigger, timingSlot);
            if (trigger.getMode() == TriggerMode.TimeOnly) {
                Logger.debug(LOG_TAG, "Trigger is time only and active = " + active);
                profileManager.onTriggerFired(trigger, active);
            } else if (active) {
                Logger.debug(LOG_TAG, "Trigger is of time constrained location type");
                if (pendingExitTriggers.contains(trigger)) {
                    profileManager.onTriggerFired(trigger, true);
                }
            }
        }

        // check the location when no fence is active or no fence event came for five minutes
        if (currentTrigger == null || lastGeofenceIntentTime + 300000L < System.currentTimeMillis()) {
            // The 300000 ms is five minutes. The check itself still skips work when the device
            // moved less than 15 m from the manual-activation snapshot.
            checkCurrentLocation();
        }
        updateForegroundNotification();
        profileStorage.onCleared();
    }

    /**
     * Unknown triggers are ignored. Each part is undone only if it was set up: the fence is
     * removed by its ID, the slots only when both are set, and the activity index only when a type
     * is recorded.
     */
    private void unregisterTrigger(Trigger trigger) {
        TriggerState state = triggerStates.get(trigger);
        if (state == null) return;
        if (state.geofence != null) {
            removeGeofenceIdsIfAny(Collections.singletonList(state.triggerKey));
            geofenceTriggers.remove(state.geofence, trigger);
        }

        if (state.startSlot >= 0 && state.stopSlot >= 0) {
            // unregisterTimingSlots looks the state up again, so it must run before the map entry
            // is removed below.
            unregisterTimingSlots(trigger);
        }

        if (state.activityType >= 0) {
            activityTriggers.remove(state.activityType, trigger);
            updateActivityMonitoring();
        }

        triggerStates.remove(trigger);
    }

    /**
     * Skips the client call when there is nothing to remove.
     */
    private void removeGeofenceIdsIfAny(List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        removeGeofenceIds(ids, null);
    }

    private PendingIntent createActivityIntent() {
        return PendingIntent.getBroadcast(this, REQ_BY_ACTIVITY,
                new Intent(this, ActivityReceiver.class).setAction("com.zenrivio.locationprofiles.action.ACTIVITY").putExtra(REQUEST_CODE, REQ_BY_ACTIVITY),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showErrorMessage(int message) {
        setStatusText(getString(message));
    }

    /**
     * Assumes a state exists; the only caller has already checked for one.
     */
    private void unregisterTimingSlots(Trigger trigger) {
        TriggerState state = triggerStates.get(trigger);
        slotTriggers.remove(state.startSlot, trigger);
        slotTriggers.remove(state.stopSlot, trigger);
    }

    /**
     * Builds and connects the client only once. The outcome arrives through onConnected or
     * onConnectionFailed; after a failure the client stays set, so this method does not build it
     * again.
     */
    private void connectGoogleApi() {
        if (googleApiClient != null) return;
        if (!PlayServicesChecker.isPlayServicesAvailable(this)) return;

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addApi(ActivityRecognition.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
        googleApiClient.connect();
    }

    /**
     * Re-registering rebuilds the fence and slots from the trigger's current fields;
     * registerTrigger also sends the new fence to the client.
     */
    private void updateTrigger(Trigger trigger) {
        unregisterTrigger(trigger);
        registerTrigger(trigger);
        updateActivityMonitoring();
    }

    private PendingIntent createGeofenceIntent() {
        return PendingIntent.getBroadcast(this, REQ_BY_GEOFENCE, new Intent(this, GeoFenceReceiver.class)
                .putExtra(REQUEST_CODE, REQ_BY_GEOFENCE), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Target of the single GPS update from requestGpsFix; its delivery arrives as REQ_BY_LOCATION.
     */
    private PendingIntent createLocationIntent() {
        return PendingIntent.getBroadcast(this, REQ_BY_LOCATION, new Intent(this, LocationReceiver.class)
                .putExtra(REQUEST_CODE, REQ_BY_LOCATION), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Unlike registerTrigger, this does not send fences to the client. Callers follow it with
     * reregisterGeofences, through startMonitoring or onConnected, or with addGeofences in
     * setProfiles.
     */
    private void registerAllTriggers() {
        for (Trigger trigger : profileManager.getTriggers()) {
            TriggerState state = new TriggerState(trigger);
            triggerStates.put(trigger, state);
            addGeofence(state);
            registerAlarmSlots(state);
            registerActivityTrigger(trigger);
        }
    }

    /**
     * The first failing check sets the notification message: permissions, then connection, then
     * the network location provider. The Play services version message is shown only when no
     * status text is set yet and the services are unavailable.
     */
    private void checkPrerequisites() {
        if (!isReady()) {
            showErrorMessage(R.string.permission_error);
        } else if (!isConnected()) {
            showErrorMessage(statusText == null && !PlayServicesChecker.isPlayServicesAvailable(this)
                    ? R.string.play_service_version_error
                    : R.string.play_service_connection_error);
        } else if (!isNetworkProviderEnabled()) {
            showErrorMessage(R.string.nlp_not_available);
        } else {
            setStatusText(null);
        }
    }

    /**
     * False also when the location service could not be obtained.
     */
    private boolean isNetworkProviderEnabled() {
        return locationManager != null &&
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private final static String CHANNEL_ID = "com.zenrivio.locationprofiles.lite";

    /**
     * Channels exist only from Android O on. Creating a channel that already exists again is
     * allowed, so this is safe to run on every create.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.all_notifications);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Imitates geofence events from the last known location, for when the API has not reported. It
     * stays at the current fence while still inside its radius, sends a synthetic exit otherwise,
     * and then sends a synthetic enter for every fence that contains the position.
     */
    private void checkCurrentLocation() {
        if (!isReady()) {
            Logger.info(LOG_TAG, "Missing permissions to check location");
            return;
        }

        if (!isConnected()) {
            Logger.debug(LOG_TAG, "Google API client not connected, unable to check location");
            return;
        }

        Location currentLoc = getLastKnownLocation();
        if (currentLoc == null) {
            Logger.warn(LOG_TAG, "Unable to obtain current position");
            return;
        }
        Logger.debug(LOG_TAG, String.format("Force checked location - %f / %f", currentLoc.getLatitude(), currentLoc.getLongitude()));

        synchronized (this) {
            // The 15 m threshold applies only against the snapshot taken at a manual activation.
            if (lastLocation != null && lastLocation.distanceTo(currentLoc) < 15) {
                Logger.debug(LOG_TAG, "Device moved less than minimal detection distance - no further processing");
                return;
            }
        }

        // A current trigger whose fence centre is still within its radius ends the check;
        // otherwise an exit is sent before matching is done again.
        if (currentTrigger != null) {
            TriggerState state = triggerStates.get(currentTrigger);
            Location triggerLoc = state.fenceLocation;
            if (triggerLoc != null && currentLoc.distanceTo(triggerLoc) <= currentTrigger.getRadius()) {
                Logger.debug(LOG_TAG, "Last location still valid");
                return;
            }

            Logger.debug(LOG_TAG, "Last location no longer valid, creating a fake leave event");
            List<Geofence> geofences = new ArrayList<>();
            geofences.add(state.geofence);
            handleGeofenceTransition(geofences, false);
        }

        // collect all fences containing the current location, nearest first
        List<TypedPair<Float, Geofence>> matchingLocations = new ArrayList<>();
        for (Trigger trigger : profileManager.getTriggers()) {
            TriggerState state = triggerStates.get(trigger);
            Location location = state.fenceLocation;
            if (location == null) {
                continue;
            }
            // A fence matches when its distance plus one twentieth of the fix's accuracy is within
            // the radius. For example, 90 m from the centre with 200 m accuracy gives 90 + 10 =
            // 100, which matches a radius of 100 but not 99.
            float distance = Math.abs(currentLoc.distanceTo(location)) + currentLoc.getAccuracy() / 20.0f;
            if (distance <= trigger.getRadius()) {
                Logger.debug(LOG_TAG, "Trigger '" + trigger.getName() + "' matches current location");
                matchingLocations.add(new TypedPair<Float, Geofence>(distance, state.geofence));
            }
        }

        if (matchingLocations.isEmpty()) {
            Logger.debug(LOG_TAG, "No matching locations found");
            if (currentTrigger != null) {
                Logger.debug(LOG_TAG, "Creating a fake exit event");
                handleGeofenceTransition(Collections.singletonList(triggerStates.get(currentTrigger).geofence), false);
            }
            return;
        }

        // Ascending order by this adjusted distance means handleGeofenceTransition sees the
        // nearest fence first.
        Collections.sort(matchingLocations, new Comparator<TypedPair<Float, Geofence>>() {
            @Override
            public int compare(TypedPair<Float, Geofence> left, TypedPair<Float, Geofence> right) {
                return left.first.compareTo(right.first);
            }
        });

        List<Geofence> fences = new ArrayList<>();
        for (TypedPair<Float, Geofence> pair : matchingLocations) {
            fences.add(pair.second);
        }
        Logger.debug(LOG_TAG, "Matching location(s) found - creating a fake enter event");
        handleGeofenceTransition(fences, true);
    }

    /**
     * This and getActiveGeofences apply the same filter to triggerStates, so the IDs and fences
     * describe the same set of registered fences.
     */
    private List<String> getGeofenceIds() {
        List<String> ids = new ArrayList<>();
        for (TriggerState state : triggerStates.values()) {
            if (state.geofence != null) {
                ids.add(state.triggerKey);
            }
        }

        return ids;
    }

    private List<Geofence> getActiveGeofences() {
        List<Geofence> fences = new ArrayList<>();
        for (TriggerState state : triggerStates.values()) {
            if (state.geofence != null) {
                fences.add(state.geofence);
            }
        }

        return fences;
    }

    private boolean isConnected() {
        return googleApiClient != null && playServicesConnected;
    }

    /**
     * With a connection, the fences are registered now; otherwise they are marked pending for
     * onConnected.
     */
    private void onBootStarted() {
        if (isConnected()) {
            reregisterGeofences();
        } else {
            geofencesPending = true;
        }
        Logger.info(LOG_TAG, "ProfileService has been started after a device reboot.");
    }


    /**
     * Called from onCreate only when profileManager reports root; the grant command runs through a
     * root shell.
     */
    private void grantSecureSettingsPermission() {
        RootShell.runAsRoot("pm grant " + getPackageName() + " android.permission.WRITE_SECURE_SETTINGS");
    }

    /**
     * Blocks until the last known location has been delivered by the fused location client.
     */
    private Location getLastKnownLocation() {
        // not available before Play Services are connected
        if (fusedLocationClient == null) {
            return null;
        }

        try {
            Task<Location> locTask = fusedLocationClient.getLastLocation();

            // Polls every 100 ms with no time limit, ignoring interrupts, so the calling thread
            // blocks until the task finishes. That thread may be a command, a binder call or the
            // connection callback.
            while (!locTask.isComplete() && !locTask.isCanceled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }

            // A failed task, or a successful one with no location, returns null. A
            // SecurityException from a missing permission is also treated as no location.
            if (locTask.isSuccessful()) {
                return locTask.getResult();
            }
        } catch (SecurityException e) {
            // treated as no location available
        }
        return null;
    }

    /**
     * Re-schedule the next alarm to the next 5, 10, 15 ... minutes.
     */
    private void scheduleNextSlotAlarm() {
        // Worked example: at 10:07:42, adding 3 minutes gives 10:10:42 and zeroing the seconds
        // gives 10:10:00. This is after now, so adding 5 seconds makes the alarm 10:10:05 and the
        // slot packs 10:10. If zeroing the seconds left the target not after now, it moves on by
        // five more minutes.
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();

        // move to the next interval
        int currMinutes = next.get(Calendar.MINUTE);
        next.add(Calendar.MINUTE, 5 - currMinutes % 5);
        next.set(Calendar.SECOND, 0);
        if (!next.after(now)) {
            next.add(Calendar.MINUTE, 5);
        }
        // and move next to +5secs
        next.add(Calendar.SECOND, 5);

        long nextAlarmTime = next.getTimeInMillis();
        // The slot comes from the target's hour and minute, so it matches the five-minute-rounded
        // slots used in registerAlarmSlots.
        int slot = TimeEncoding.packTime(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));

        try {
            PendingIntent pendingIntent = createAlarmIntent(slot);
            // The alarm call depends on the API level: plain set before KitKat, setExact up to
            // Lollipop, and from Marshmallow setExactAndAllowWhileIdle, which can also fire in
            // Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
            } else {
                showErrorMessage(R.string.alarm_error);
                updateForegroundNotification();
                Logger.error(LOG_TAG, "Strange version - unable to set alarm");
            }

            Logger.debug(LOG_TAG, "Successfully set alarm for timing slot " + slot);
        } catch (Throwable th) {
            showErrorMessage(R.string.alarm_error);
            updateForegroundNotification();
            Logger.error(LOG_TAG, "Unable to set alarm", th);
        }
    }

    /**
     * Needs the preference and the fine location permission. Trace from 0: the first call requests
     * a fix, resets the count to 3 and leaves 2; the next two calls leave 1 and then 0; the fourth
     * call requests again. That is one GPS request every three slots.
     */
    private void requestGpsFix() {
        if (!forceLocationUpdate || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;

        if (gpsRetryCount <= 0) {
            gpsRetryCount = DEFAULT_GPS_RETRY_COUNT;
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, createLocationIntent());
        }
        gpsRetryCount -= 1;
    }

    private void updateActivityMonitoring() {
        setActivityMonitoring(false);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        playServicesConnected = false;
        showErrorMessage(R.string.play_service_connection_error);
        Logger.warn(LOG_TAG, "Connection to GooglePlayServices has been suspended");
    }

    /**
     * Without a license the service stops instead. The title is chosen in order: status text, then
     * the active profile's name, then the no-active-profile text. Calling startForeground again
     * with ID 1 replaces the shown notification.
     */
    private void updateForegroundNotification() {
        if (!licensed) {
            stopSelf();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent appIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle = (statusText != null)
                ? statusText
                : profileManager.getCurrentProfile() == null
                ? getString(R.string.no_active_profile)
                : getString(R.string.active_profile, profileManager.getCurrentProfile().getName());


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_speaker_white_36dp);
        builder.setWhen(0L);
        builder.setShowWhen(false);
        builder.setOngoing(true);
        builder.setColor(Color.WHITE);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentIntent(appIntent);
        builder.setContentText(getString(R.string.app_name));
        builder.setContentTitle(contentTitle);

        Notification info = builder.build();
        // The flags keep the notification ongoing and not clearable, in addition to the ongoing
        // flag set on the builder.
        info.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, info);
    }

    /**
     * If the sender already holds a wake lock (the "wakelock" extra), the command runs directly
     * and the wakeful intent is completed in finally to release that lock. Otherwise the service
     * takes its own lock for the duration.
     */
    protected void handleIntent(final Intent intent) {
        final int requestCmd = intent.getIntExtra(REQUEST_CODE, -1);
        final boolean hasWakelock = intent.getBooleanExtra("wakelock", false);

        try {
            if (hasWakelock) {
                handleCommand(intent, requestCmd);
            } else {
                runWithWakeLock(new Runnable() {
                    @Override
                    public void run() {
                        handleCommand(intent, requestCmd);
                    }
                });
            }
        } finally {
            if (hasWakelock) {
                WakefulReceiver.completeWakefulIntent(intent);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // No reconnection is tried here; connectGoogleApi returns early because the client is
        // already set.
        playServicesConnected = false;
        showErrorMessage(R.string.play_service_connection_error);
        Logger.error(LOG_TAG, "Unable to connect to GooglePlayServices - cannot run");
    }

    /**
     * Checks every location permission and, from Android N on, access to the notification policy.
     * Each failure also sets a matching status message, and the first failure ends the check.
     */
    @Override
    public boolean isReady() {
        for (String permission : MainActivity.locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                showErrorMessage(R.string.permission_error);
                return false;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                showErrorMessage(R.string.dnd_not_avilable);
                return false;
            }
        }
        return true;
    }

    // call this to bring profile trigger monitoring up to speed
    public void startMonitoring() {
        if (!licensed) {
            return;
        }

        profileManager.getMasterModel().checkAdvancedAccess(this);

        // Missing prerequisites end this silently; the binder's startMonitoring follows with
        // checkPrerequisites to show the reason.
        if (!isReady() || !isNetworkProviderEnabled()
                || !PlayServicesChecker.isPlayServicesAvailable(this)) {
            return;
        }

        // The first call only connects and defers the fences to onConnected. Later calls re-add
        // the fences and check the location right away.
        if (!isConnected()) {
            geofencesPending = true;
            connectGoogleApi();
        } else {
            reregisterGeofences();
            checkCurrentLocation();
        }
        profileStorage.onCleared();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The geofencing and fused location clients are created only here, so fence and location
        // calls made before connection do nothing or return null.
        playServicesConnected = true;
        setStatusText(null);
        geofencingClient = LocationServices.getGeofencingClient(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // handle activities
        updateActivityMonitoring();

        if (geofencesPending) {
            reregisterGeofences();
        }

        checkCurrentLocation();
        updateForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        geofencePendingIntent = createGeofenceIntent();
        activityPendingIntent = createActivityIntent();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The listener is registered before the license check, so the unregister in onDestroy
        // always has a matching registration.
        preferences.registerOnSharedPreferenceChangeListener(this);
        profileManager = new ProfileApplier();
        profileManager.init(this, this);
        profileStorage = new DefaultSettingsListener(this, preferences, new SettingsBase.Listener() {
        });

        // create the notification channel
        createNotificationChannel();
        // The license is checked before any registration. If it is unlicensed, no triggers, alarms
        // or connection are set up, and the next notification refresh stops the service.
        licensed = new FullVersionGuard(this).check();
        if (!licensed) {
            return;
        }

        if (profileManager.isRooted()) {
            grantSecureSettingsPermission();
        }

        loadPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        // register everything and wait until things kick-in
        registerAllTriggers();
        // Starts the alarm chain; from here on each handled slot schedules the next.
        scheduleNextSlotAlarm();

        // start the main workers
        profileManager.startWorker();
        startMonitoring();
    }

    @Override
    public void onDestroy() {
        Logger.warn(LOG_TAG, "ProfileService is about to be killed");

        profileManager.stop();
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // widget settings do not affect the service
        if (key != null && key.startsWith("widget_")) {
            // Keys starting with widget_ belong to widgets and do not change any service setting.
            return;
        }

        loadPreferences(sharedPreferences);

        // With a client, every fence is removed through the shared PendingIntent. The fence
        // objects are rebuilt at once with the new settings, before the removal completes, and the
        // completion callback sends them again. Activity updates are forced to restart so a new
        // interval applies. Without a client, only the values are reloaded.
        if (geofencingClient != null) {
            // rebuild all fences with the new settings, added once the old ones are removed
            geofencingClient.removeGeofences(geofencePendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    reregisterGeofences();
                }
            });

            for (TriggerState state : triggerStates.values()) {
                addGeofence(state);
            }
            setActivityMonitoring(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A system restart after the service is killed can pass a null intent, which is skipped.
        if (intent != null && intent.hasExtra(REQUEST_CODE)) {
            // this is either a callback or the init request
            handleIntent(intent);
        }

        // Refreshed on every start so the service keeps its foreground notification. START_STICKY
        // asks the system to restart it if it is killed.
        updateForegroundNotification();
        return START_STICKY;
    }
}
