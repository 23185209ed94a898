package jp.zalrevan.alarmclock.tokiko;

import android.app.Activity;

/**
 * The launcher, opened by the schedule and timeout notices.
 */
public class TokikoActivity extends Activity {
}
