/*
 * Holds the loaded configuration and applies profiles to device settings on a dedicated worker
 * thread. init binds system services and loads config.json from app storage, falling back to a new
 * MasterModel; startWorker must follow before queued profiles are applied. activateProfile and
 * onTriggerFired enqueue profiles under the pendingProfiles lock and wake the worker, which drains
 * the queue through applyProfile and then saves. The same lock serializes saves, which always run
 * on their own short-lived thread and write the whole model as JSON, with triggers mapped through
 * custom Gson adapters.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import app.util.Consumer;
import app.util.Logger;
import app.util.StreamCloser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.zenrivio.locationprofiles.activities.BrightnessActivity;
import com.zenrivio.locationprofiles.models.MasterModel;
import com.zenrivio.locationprofiles.models.NetworkMode;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.TriState;
import com.zenrivio.locationprofiles.models.Trigger;
import com.zenrivio.locationprofiles.models.TriggerMode;
import com.zenrivio.locationprofiles.models.VibrateMode;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class ProfileApplier {
    /**
     * Lets the owner hold back activation; activateProfile drops a profile while isReady returns
     * false.
     */
    public interface Callback {
        boolean isReady();
    }

    /**
     * Rebuilds a Trigger from its JSON object; profile links arrive as list indexes, defaulting to
     * -1 when absent, and go to the Trigger constructor as raw numbers.
     */
    private class TriggerDeserializer implements JsonDeserializer<Trigger> {
        @Override
        public Trigger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            int enterProfileIndex = object.has("enterProfile_index") ? object.get("enterProfile_index").getAsInt() : -1;
            int exitProfileIndex = object.has("exitProfile_index") ? object.get("exitProfile_index").getAsInt() : -1;
            // An entry without a uuid gets a fresh random one on each load until a save writes it
            // out.
            String triggerUUID = object.has("uuid") ? object.get("uuid").getAsString() : UUID.randomUUID().toString();

            Trigger result = new Trigger(triggerUUID, enterProfileIndex, exitProfileIndex);
            // name, description, latitude, longitude, radius, startAt and stopAt must be present;
            // for a missing key get returns null and the following getAs call throws
            // NullPointerException.
            result.setName(object.get("name").getAsString());
            result.setDescription(object.get("description").getAsString());
            if (object.has("mode_id"))
                result.setMode(TriggerMode.values()[object.get("mode_id").getAsInt()]);
            result.setLatitude(object.get("latitude").getAsDouble());
            result.setLongitude(object.get("longitude").getAsDouble());
            result.setRadius(object.get("radius").getAsInt());
            result.setStartAt(object.get("startAt").getAsInt());
            result.setStopAt(object.get("stopAt").getAsInt());
            if (object.has("activity_id"))
                result.setActivity(object.get("activity_id").getAsInt());
            return result;
        }
    }

    /**
     * Writes a Trigger as a flat JSON object, replacing profile references with their positions in
     * the current profile list so the links can be rebuilt on load.
     */
    private class TriggerSerializer implements JsonSerializer<Trigger> {
        @Override
        public JsonElement serialize(Trigger src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("uuid", src.getUuid());
            object.addProperty("name", src.getName());
            object.addProperty("description", src.getDescription());
            object.addProperty("mode_id", src.getMode().getId());
            object.addProperty("latitude", src.getLatitude());
            object.addProperty("longitude", src.getLongitude());
            object.addProperty("radius", src.getRadius());
            // indexOf yields -1 for a null or unlisted profile, the same value the deserializer
            // assumes when the key is missing.
            object.addProperty("enterProfile_index", getProfiles().indexOf(src.getEnterProfile()));
            // The symbolic previous-profile marker is matched by reference and written as -2
            // instead of a list index.
            object.addProperty("exitProfile_index", src.getExitProfile() == getMasterModel().symbolicPreviousProfile ? -2 : getProfiles().indexOf(src.getExitProfile()));
            object.addProperty("startAt", src.getStartAt());
            object.addProperty("stopAt", src.getStopAt());
            object.addProperty("activity_id", src.getActivity());
            return object;
        }
    }

    private Context context;
    private final Gson gson;
    private AudioManager audioManager;
    private WifiManager wifiManager;
    /**
     * Last non-transient profile activated or set silently; an entering trigger records it as the
     * profile to return to.
     */
    private Profile currentProfile;
    private MasterModel masterModel;
    /**
     * Work queue that also serves as the lock for activation, application and saving; the worker
     * waits on it and activateProfile notifies it.
     */
    private final Queue<Profile> pendingProfiles;
    private final Thread workerThread;
    private Callback callback;
    /**
     * Set by stop and read by the worker without the lock, hence volatile.
     */
    private volatile boolean stopRequested;

    public ProfileApplier() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls keeps null fields in config.json as explicit nulls.
        gsonBuilder.serializeNulls();
        // Serializer and deserializer are registered separately for Trigger, one for writing and
        // one for reading.
        gsonBuilder.registerTypeAdapter(Trigger.class, new TriggerSerializer());
        gsonBuilder.registerTypeAdapter(Trigger.class, new TriggerDeserializer());
        gson = gsonBuilder.create();
        pendingProfiles = new ArrayDeque<>(5);
        // Created but not started here; startWorker starts it, and a Thread can be started only
        // once, so the applier cannot be restarted after stop.
        workerThread = new Thread() {
            @Override
            public void run() {
                workerLoop();
            }
        };
    }

    /*
     *
     * =============== PROFILE APPLICATION ===============
     *
     */

    private void setPreferredNetworkType(final int value) {
        // Before API 23 one call sets the type for the whole device; from API 23 the call carries
        // each active subscription id, so every SIM gets the value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            RootShell.callService("phone", "setPreferredNetworkType", value);
        } else {
            forEachSubscription(new Consumer<Integer>() {
                @Override
                public void accept(Integer subscriptionId) {
                    RootShell.callService("phone", "setPreferredNetworkType", subscriptionId, value);
                }
            });
        }
    }

    private void setVolumes(int systemVolume, int ringVolume, int callVolume, int notificationVolume, int alarmVolume, int mediaVolume) {
        // Ringer-mode changes are allowed only when the ring level is positive; the same flags go
        // to every stream.
        int flags = ringVolume > 0 ? AudioManager.FLAG_ALLOW_RINGER_MODES : 0;

        // The system stream is always set; for the other streams -1 means leave unchanged, which
        // applyProfile passes when individual levels are off.
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume, flags);

        if (ringVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, flags);
        if (callVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, flags);
        if (notificationVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationVolume, flags);
        if (alarmVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, flags);
        if (mediaVolume >= 0)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, flags);
    }

    @SuppressLint({ "NewApi", "MissingPermission" })
    private void forEachSubscription(Consumer<Integer> consumer) {
        // Callers reach this only on API 22 or later, where SubscriptionManager exists; the lint
        // suppression covers that and the phone-state permission.
        SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();

        // A null or empty list means no active subscription, and the consumer is not called.
        if (subscriptions != null && !subscriptions.isEmpty()) {
            for (int i = 0; i < subscriptions.size(); i++) {
                SubscriptionInfo subscription = subscriptions.get(i);
                consumer.accept(subscription.getSubscriptionId());
            }
        }
    }

    /**
     * Replaces masterModel with the parsed stream; currentProfile is restored from the saved index
     * only when that index is valid, and otherwise keeps its prior value.
     */
    private void loadConfig(InputStream input) throws IOException {
        InputStreamReader reader = null;

        try {
            reader = new InputStreamReader(input, "UTF-8");

            // Initialize a fresh configuration and set active profile.
            masterModel = gson.fromJson(reader, MasterModel.class);

            // Empty input makes Gson return null; turning that into IOException lets callers fall
            // back as they do on a read error.
            if (masterModel == null)
                throw new IOException();

            masterModel.initialize(context);

            // The saved index is range-checked, so -1 or a stale index past the end leaves
            // currentProfile untouched; e.g. index 3 with 3 profiles is skipped.
            if (masterModel.getLastActiveProfile() >= 0
                && masterModel.getLastActiveProfile() < masterModel.getProfiles().size())
                setCurrentProfileSilently(masterModel.getProfiles().get(masterModel.getLastActiveProfile()));
        } finally {
            // Closes both reader and source even when parsing throws; the stream is consumed and
            // closed here, so callers must not reuse it.
            StreamCloser.closeQuietly(reader, input);
        }
    }

    private void setMobileData(boolean enable) {
        Logger.debug("LP-PH", "Setting mobile data state to " + enable);

        // Three paths by API level: before 21 the connectivity service toggles data, at exactly 21
        // the phone service does it once, and above 21 it is done per active subscription; the
        // boolean is passed as 1 or 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RootShell.callService("connectivity", "setMobileDataEnabled", enable ? 1 : 0);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                RootShell.callService("phone", "setDataEnabled", enable ? 1 : 0);
            } else {
                forEachSubscription(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer subscriptionId) {
                        RootShell.callService("phone", "setDataEnabled", subscriptionId, enable ? 1 : 0);
                    }
                });
            }
        }
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private void setNfc(boolean enable) {
        Logger.debug("LP-PH", "Setting NFC state to " + enable);

        // This is an extremely unsafe call.
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

            if (adapter == null) {
                Logger.warn("LP-PH", "No NFC hardware found");
                return;
            }

            // Looks up the concrete adapter class and its non-public enable or disable method by
            // name; if the method does not exist getDeclaredMethod throws, and the catch below
            // logs it.
            Class adapterClass = Class.forName(adapter.getClass().getName());
            Method m = adapterClass.getDeclaredMethod(enable ? "enable" : "disable");

            if (m != null) {
                // setAccessible allows a non-public method to be invoked.
                m.setAccessible(true);
                m.invoke(adapter);
            } else
                Logger.warn("LP-PH", "Unable to nfc API");
        } catch (Throwable t) {
            Logger.error("LP-PH", "Unable to set nfc state", t);
        }
    }

    /**
     * Applies each part of a profile in turn: volume and ringer, Bluetooth, WiFi and brightness,
     * then mobile data, network mode and NFC, the last three only when masterModel reports
     * support; parts that are switched off or Unchanged are skipped.
     */
    private void applyProfile(Profile profile) {
        Logger.debug("LP-PH", "Applying profile '" + profile.getName() + "'");

        if (profile.isVolumeState()) {
            Logger.debug("LP-PH", "Changing volume levels");

            // Silence is judged from the ring level in individual mode and from the single volume
            // otherwise; e.g. ring 0 with music 7 still counts as silent.
            boolean soundEnabled = (profile.isIndividualLevels() ? profile.getRingVolume() : profile.getVolume()) != 0;

            int ringVolume = 0;
            int callVolume = 0;
            int alarmVolume = 0;
            int musicVolume = 0;
            int notificationVolume = 0;
            int systemVolume = 0;

            if (profile.isIndividualLevels()) {
                ringVolume = profile.getRingVolume();
                callVolume = profile.getCallVolume();
                alarmVolume = profile.getAlarmVolume();
                musicVolume = profile.getMusicVolume();
                notificationVolume = profile.getNotificationVolume();
                // In individual mode the system stream follows the ring level.
                systemVolume = profile.getRingVolume();
            } else {
                // -1 makes setVolumes leave these streams alone, so only the system stream takes
                // the single volume.
                ringVolume = -1;
                callVolume = -1;
                alarmVolume = -1;
                musicVolume = -1;
                notificationVolume = -1;
                systemVolume = profile.getVolume();
            }
            setVolumes(systemVolume, ringVolume, callVolume, notificationVolume, alarmVolume, musicVolume);

            // The ringer mode changes only at level 0; VibrateMode values other than Vibrate and
            // Silent match no case and change nothing.
            if (!soundEnabled) {
                switch (profile.getVibrateMode()) {
                    case Vibrate:
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
                        break;
                    case Silent:
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                        audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
                        break;
                }
            }
        }

        if (profile.getBtState() != TriState.Unchanged) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter != null) {
                boolean targetState = profile.getBtState().toBool();
                boolean currentState = adapter.isEnabled();

                // enable or disable is called only on a real state difference; a device without an
                // adapter is skipped.
                if (targetState && !currentState) {
                    Logger.debug("LP-PH", "Enabling bluetooth");
                    adapter.enable();
                } else if (!targetState && currentState) {
                    Logger.debug("LP-PH", "Disabling bluetooth");
                    adapter.disable();
                } else {
                    Logger.debug("LP-PH", "Bluetooth state was as desired");
                }
            }
        }

        if (profile.getWifiState() != TriState.Unchanged) {
            boolean targetState = profile.getWifiState().toBool();
            boolean currentState = wifiManager.isWifiEnabled();

            // WiFi is switched only when its current state differs from the target.
            if (targetState != currentState) {
                Logger.debug("LP-PH", "Setting WiFi state to " + targetState);
                wifiManager.setWifiEnabled(targetState);
            } else {
                Logger.debug("LP-PH", "WiFi state was as desired");
            }
        }

        if (profile.isChangeBrightness()) {
            ContentResolver resolver = context.getContentResolver();
            boolean mode = profile.isUseAutoBrightness();
            boolean needUpdate = false;
            // Clamps the level to 0..255; e.g. 300 becomes 255 and -5 becomes 0.
            int brightness = Math.max(Math.min(profile.getBrightnessLevel(), 0xFF), 0);

            try {
                boolean currentMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                int currentValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
                // A write is needed when the mode differs, or in manual mode when the level
                // differs; in auto mode the stored level is not compared. An unreadable setting
                // forces the write.
                needUpdate = (currentMode != mode) || (!mode && brightness != currentValue);
            } catch (Settings.SettingNotFoundException e) {
                needUpdate = true;
            }

            if (!needUpdate) {
                Logger.debug("LP-PH", "Screen brightness does not need to be changed; already set as desired");
            } else {
                Logger.debug("LP-PH", "Settings screen brightness to auto = " + mode + " value = " + brightness);

                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode ?
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                // The level is stored only in manual mode; auto mode keeps the existing value.
                if (!mode)
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);

                // Start an activity that receives the new brightness level.
                Intent intent = new Intent(context, BrightnessActivity.class);
                // The new-task flag is needed because the activity is started from a non-activity
                // context; the level is passed as a 0..1 fraction, e.g. 128 becomes about 0.502.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("brightness", brightness / 255.0f);
                context.getApplicationContext().startActivity(intent);
            }
        }

        if (masterModel.isMobileDataSupported() && profile.getMobileDataState() != TriState.Unchanged) {
            setMobileData(profile.getMobileDataState().toBool());
        }

        if (masterModel.isMobileDataModeSupported() && profile.getMobileDataMode() != NetworkMode.Unchanged) {
            int targetMode;

            // The numeric network type depends on whether the phone is CDMA, with one value per
            // generation in each table; any other mode maps to 0.
            if (masterModel.isCdmaPhone()) {
                switch (profile.getMobileDataMode()) {
                    case SecondGen:
                        targetMode = 5;
                        break;
                    case ThirdGen:
                        targetMode = 4;
                        break;
                    case FourthGen:
                        targetMode = 8;
                        break;
                    default:
                        targetMode = 0;
                        break;
                }
            } else {
                switch (profile.getMobileDataMode()) {
                    case SecondGen:
                        targetMode = 1;
                        break;
                    case ThirdGen:
                        targetMode = 3;
                        break;
                    case FourthGen:
                        targetMode = 9;
                        break;
                    default:
                        targetMode = 0;
                        break;
                }
            }

            Logger.debug("LP-PH", "Setting mobile data mode to " + targetMode);
            setPreferredNetworkType(targetMode);
        }

        if (masterModel.isNfcSupported() && profile.getNfcState() != TriState.Unchanged) {
            setNfc(profile.getNfcState().toBool());
        }
    }

    /**
     * Runs on workerThread until stop: waits on the lock while the queue is empty, then applies
     * every queued profile in arrival order and schedules one save per batch. An interrupt during
     * the wait restarts the loop, so stopRequested is checked again.
     */
    private void workerLoop() {
        while (!stopRequested) {
            synchronized (pendingProfiles) {
                try {
                    if (pendingProfiles.isEmpty())
                        pendingProfiles.wait();
                } catch (InterruptedException e) {
                    continue;
                }

                // The lock is held while applying, so activateProfile blocks until the whole batch
                // is done.
                while (!pendingProfiles.isEmpty())
                    applyProfile(pendingProfiles.poll());

                // The save thread needs the same lock, so the write starts only after the worker
                // releases it, at the latest when it waits again.
                saveConfig();
            }
        }
    }

    /**
     * Reads config.json from app-private storage; a missing, unreadable or malformed file leaves a
     * new default MasterModel instead.
     */
    private void loadSavedConfig() {
        try {
            FileInputStream saveFile = context.openFileInput("config.json");
            loadConfig(saveFile);
        } catch (IOException | JsonParseException e) {
            masterModel = new MasterModel(context);
        }
    }

    /**
     * Each call starts a new thread that serializes the whole model into config.json and replaces
     * the previous file; the lock keeps saves from overlapping each other or profile changes.
     */
    private void saveConfig() {
        // Save changes to persistent storage on a background thread.
        new Thread() {
            @Override
            public void run() {
                // one save at a time, and none while a profile is activated or applied
                synchronized (pendingProfiles) {
                    FileOutputStream outputStream = null;
                    OutputStreamWriter writer = null;
                    BufferedWriter bufferedWriter = null;

                    try {
                        outputStream = context.openFileOutput("config.json", Context.MODE_PRIVATE);
                        writer = new OutputStreamWriter(outputStream,
                                "UTF-8");
                        bufferedWriter = new BufferedWriter(writer);
                        bufferedWriter.write(gson.toJson(masterModel));
                    } catch (IOException e) {
                        // Write failures are only printed, not reported to callers.
                        e.printStackTrace();
                    } finally {
                        StreamCloser.closeQuietly(bufferedWriter, writer, outputStream);
                    }
                }
            }
        }.start();
    }

    public Profile getCurrentProfile() {
        return currentProfile;
    }

    /**
     * Fills the given template with the current system volume, a ringer-based vibrate mode,
     * brightness, and Bluetooth and WiFi states, then returns that same object; individual stream
     * levels are not read.
     */
    public Profile captureCurrentState(Profile template) {
        int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int ringerMode = audioManager.getRingerMode();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean btEnabled = adapter != null && adapter.isEnabled();
        boolean wifiEnabled = wifiManager.isWifiEnabled();

        template.setVolumeState(true);
        template.setVolume(systemVolume);
        // Vibrate is chosen only when the system volume is 0 and the ringer is not silent; e.g.
        // volume 4 gives Silent, which applyProfile then ignores because sound is on.
        template.setVibrateMode(systemVolume == 0 && ringerMode != AudioManager.RINGER_MODE_SILENT ? VibrateMode.Vibrate : VibrateMode.Silent);

        ContentResolver resolver = context.getContentResolver();

        try {
            template.setUseAutoBrightness(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            template.setBrightnessLevel(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        } catch (Settings.SettingNotFoundException e) {
            // Unreadable brightness settings fall back to auto mode with level 200.
            template.setUseAutoBrightness(true);
            template.setBrightnessLevel(200);
        }

        // fromBool receives whether the hardware exists along with its state; WiFi is always
        // passed as present.
        template.setBtState(TriState.fromBool(adapter != null, btEnabled));
        template.setWifiState(TriState.fromBool(true, wifiEnabled));

        return template;
    }

    /*
     *
     * =============== INTERFACE ===============
     *
     */

    public void init(Context ctx, Callback cb) {
        // Must run before anything that touches masterModel or the system services; the config is
        // loaded synchronously on the calling thread.
        context = ctx;
        callback = cb;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        loadSavedConfig();
    }

    /**
     * On enter, the current profile is saved on the trigger before switching, so an exit whose
     * profile is the symbolic previous marker can restore it; otherwise exit uses the configured
     * exit profile. A null target is ignored by activateProfile.
     */
    public void onTriggerFired(Trigger trigger, boolean entering) {
        Profile newProfile;

        if (entering) {
            trigger.setProfileBeforeEnter(currentProfile);
            newProfile = trigger.getEnterProfile();
        } else 
        {
            if (trigger.getExitProfile() == masterModel.symbolicPreviousProfile)
                newProfile = trigger.getProfileBeforeEnter();
            else
                newProfile = trigger.getExitProfile();
        }
        
        activateProfile(newProfile);
    }

    /**
     * Imports a configuration from the stream; if that fails the saved file is reloaded instead,
     * and either way the resulting model is saved again.
     */
    public void loadFromStream(InputStream input) {
        try {
            loadConfig(input);
        } catch (IOException | JsonParseException e) {
            loadSavedConfig();
        } finally {
            save();
        }
    }

    /**
     * Persists the enabled flag at once through a background save.
     */
    public void setEnabled(boolean enabled) {
        masterModel.setEnabled(enabled);
        saveConfig();
    }

    public MasterModel getMasterModel() {
        return masterModel;
    }

    /**
     * Returns false without queuing for a null profile or while the callback is not ready.
     * Transient-only profiles are applied but never become currentProfile or the saved last-active
     * index.
     */
    public boolean activateProfile(Profile newProfile) {
        if (newProfile == null || !callback.isReady())
            return false;
        synchronized (pendingProfiles) {
            if (!newProfile.isTransientOnly()) {
                currentProfile = newProfile;
                // The index lets loadConfig restore this profile after a restart; a profile
                // missing from the list gives -1, which loadConfig ignores.
                masterModel.setLastActiveProfile(masterModel.getProfiles().indexOf(newProfile));
            }
            pendingProfiles.add(newProfile);
            // notify wakes the worker if it is waiting on an empty queue.
            pendingProfiles.notify();
            return true;
        }
    }

    public int getProfileCount() {
        return masterModel.getProfiles().size();
    }

    /**
     * Changes only the remembered profile, without queuing it, touching device settings or
     * updating the saved index.
     */
    public void setCurrentProfileSilently(Profile profile) {
        currentProfile = profile;
    }

    public List<Profile> getProfiles() {
        return masterModel.getProfiles();
    }

    public List<Trigger> getTriggers() {
        return masterModel.getTriggers();
    }

    public boolean isRooted() {
        return masterModel.isRooted();
    }

    public boolean isEnabled() {
        return masterModel.isEnabled();
    }

    public void save() {
        saveConfig();
    }

    /**
     * Must be called once after init; a second call throws IllegalThreadStateException.
     */
    public void startWorker() {
        workerThread.start();
    }

    /**
     * Schedules a final save, then sets the flag and interrupts the worker so a blocked wait
     * returns and the loop exits.
     */
    public void stop() {
        saveConfig();
        stopRequested = true;
        workerThread.interrupt();
    }
}
