/*
 * Holds one partial wake lock, shared through a static field, so that the CPU keeps running while
 * sound and timers run with the screen off.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a unit rings.
 */
class AlarmAlertWakeLock {
    private static PowerManager.WakeLock sCpuWakeLock;

    static void acquireCpuWakeLock(Context context) {
        // A second acquire while the lock is held does nothing, so one release frees it.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tokiko:AlarmKlaxon");
        sCpuWakeLock.acquire();
    }

    static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            // Clearing the field lets the next acquire create a fresh lock.
            sCpuWakeLock = null;
        }
    }
}
