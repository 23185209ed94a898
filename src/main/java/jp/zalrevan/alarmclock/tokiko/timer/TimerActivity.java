package jp.zalrevan.alarmclock.tokiko.timer;

import android.app.Activity;

/**
 * Opened by the timer notification.
 */
public class TimerActivity extends Activity {
}
