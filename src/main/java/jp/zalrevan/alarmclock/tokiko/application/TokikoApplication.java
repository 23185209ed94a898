package jp.zalrevan.alarmclock.tokiko.application;

import android.app.Application;
import android.os.Build;

import jp.zalrevan.alarmclock.tokiko.worker.AlarmNotification;

public class TokikoApplication extends Application {
    /**
     * Local broadcast sent when a unit stops ringing. EXTRA_UNIT_ID carries the unit id.
     */
    public static final String ALARM_KILLED = "jp.zalrevan.alarmclock.tokiko.ALARM_KILLED";

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmNotification.updateNotificationChannels(this);
        }
    }
}
