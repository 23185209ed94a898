/*
 * Tells whether READ_PHONE_STATE is currently granted to the app; it checks and never asks for the
 * permission.
 */
package jp.zalrevan.alarmclock.tokiko.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static boolean hasPermissionReadPhoneState(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
