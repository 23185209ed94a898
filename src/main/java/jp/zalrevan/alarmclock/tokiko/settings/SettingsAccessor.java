package jp.zalrevan.alarmclock.tokiko.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings from its default SharedPreferences.
 */
public class SettingsAccessor {
    public static final String KEY_ADVANCED_MODE = "advanced_mode";
    public static final String KEY_ALERT_TIMEOUT_TIME = "alert_timeout_time";

    public static boolean isAdvancedMode(Context context) {
        return getPreferences(context).getBoolean(KEY_ADVANCED_MODE, false);
    }

    /**
     * @return the alert timeout in minutes, or in seconds when 0 or less
     */
    public static int getAlertTimeoutTime(Context context) {
        return getPreferences(context).getInt(KEY_ALERT_TIMEOUT_TIME, 10);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
