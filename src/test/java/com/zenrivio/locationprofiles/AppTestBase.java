package com.zenrivio.locationprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.profile.TimeEncoding;

import com.zenrivio.locationprofiles.activities.MainActivity;
import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.models.Profile;
import com.zenrivio.locationprofiles.models.Trigger;
import com.zenrivio.locationprofiles.models.TriggerMode;
import com.zenrivio.locationprofiles.service.AlarmReceiver;
import com.zenrivio.locationprofiles.service.ProfileService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/** Robolectric plays the phone: ProfileService is created and handed its intents as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    protected ServiceController<ProfileService> controller;
    protected ProfileService.ServiceBinder binder;

    /** What ProfileService.isReady() asks for: the location permissions and the notification policy access. */
    protected void grantAccess() {
        shadowOf(app).grantPermissions(MainActivity.locationPermissions);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    }

    /** Creates ProfileService and lets the activities bind to it. */
    protected ProfileService.ServiceBinder startService() {
        controller = Robolectric.buildService(ProfileService.class).create();
        binder = (ProfileService.ServiceBinder) controller.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProfileService.class), binder);
        return binder;
    }

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The receiver gets the intent; the service the intent that the receiver started. */
    protected void deliver(BroadcastReceiver receiver, Intent intent) {
        receiver.onReceive(app, intent);
        controller.withIntent(lastStartedService()).startCommand(0, 1);
    }

    protected Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    protected void deliverSlot(int hours, int minutes) {
        deliver(new AlarmReceiver(), new Intent().putExtra("reqC", 2).putExtra("time", TimeEncoding.packTime(hours, minutes)));
    }

    protected Trigger addTrigger(TriggerMode mode, int enterProfile, Profile exitProfile) {
        Trigger trigger = new Trigger();
        trigger.setName(mode.name());
        trigger.setMode(mode);
        trigger.setEnterProfile(profile(enterProfile));
        trigger.setExitProfile(exitProfile);
        binder.addOrUpdateTrigger(trigger);
        return trigger;
    }

    protected Profile profile(int index) {
        return binder.getMasterModel().getProfiles().get(index);
    }

    protected int activeProfile() {
        return binder.getMasterModel().getLastActiveProfile();
    }

    protected String notificationTitle() {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    protected String config() throws Exception {
        File file = new File(app.getFilesDir(), "config.json");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** ProfileApplier applies and saves on its own threads. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Waits until ProfileApplier's threads, started or not yet running, are done but for idle workers: config.json is then written. */
    protected static void awaitSaved() throws Exception {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getClass().getName().startsWith("app.profile.ProfileApplier$") && !idle(thread)));
    }

    /** The worker of a ProfileApplier that is not stopped, waiting on its empty queue: a stopped one's worker is ending. */
    private static boolean idle(Thread thread) {
        try {
            Object applier = field(thread, "this$0").get(thread);
            return thread == field(applier, "workerThread").get(applier) && !field(applier, "stopRequested").getBoolean(applier)
                    && ((Collection<?>) field(applier, "pendingProfiles").get(applier)).isEmpty() && thread.getState() == Thread.State.WAITING;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the owner's class, opened to the test. */
    protected static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Silent: volume 0 and the ringer on vibrate, set after the volumes. */
    protected void awaitVibrate() throws Exception {
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    protected void awaitVolume(int systemVolume) throws Exception {
        await(() -> audio.getStreamVolume(AudioManager.STREAM_SYSTEM) == systemVolume);
    }

    /** Lays the list out and reads the rows' titles. */
    protected static List<String> titles(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.id)).getText().toString());
        }
        return titles;
    }
}
