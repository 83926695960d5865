/*
 * Starts a service while holding a partial wake lock, and lets that service release the lock when
 * it finishes. startWakefulService stores each lock under a new int id and puts that id into the
 * intent as an extra. completeWakefulIntent reads the id back, then releases and forgets the lock.
 * All access to the id counter and the lock table is synchronized on the table.
 */
package app.wakeful;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import app.core.utils.common.ServiceStarter;

/** Helper class for building foreground receivers. */
public abstract class WakefulReceiver extends BroadcastReceiver {
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    private static int nextLockId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextLockId;
            nextLockId++;
            // Id 0 means no lock, so after overflow the counter restarts at 1.
            if(nextLockId <= 0) {
                nextLockId = 1;
            }
            final PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:"+intent.getType());
            // Not reference counted, so the single release in completeWakefulIntent ends the lock.
            wl.setReferenceCounted(false);
            wl.acquire(60*1000L); // Needs to manually timeout in 60 sec after the intent fires.
            wakeLocks.put(id, wl);

            intent.putExtra("com.zenrivio.android.utils.wakelockid", id);
            ComponentName cn = ServiceStarter.startService(context, intent);
            // If the service cannot be started, the lock is released at once and null is returned.
            if (cn == null) {
                completeWakefulIntent(intent);
                return null;
            }

            return cn;
        }
    }

    /** Call from your service when it is done. */
    public static boolean completeWakefulIntent(Intent intent) {
        final int id = intent.getIntExtra("com.zenrivio.android.utils.wakelockid", 0);
        if (id == 0) {
            return false;
        }

        synchronized (wakeLocks) {
            PowerManager.WakeLock wl = wakeLocks.get(id);
            if (wl != null) {
                wl.release();
                wakeLocks.remove(id);
                return true;
            }
            Log.w("WakefulForegroundRecv.", "No active wake lock id #" + id);
            return true;
        }
    }
}
