package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the alert's Stop action and swipe ("CLEAR_NOTIFICATION") and the snooze notice's tap
 * ("cancel_snooze").
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent klaxon = new Intent(context, AlarmKlaxon.class);
        if ("CLEAR_NOTIFICATION".equals(intent.getAction())) {
            context.stopService(klaxon);

        } else if ("cancel_snooze".equals(intent.getAction())) {
            // The snooze rings the unit again through this PendingIntent.
            long id = intent.getLongExtra("EXTRA_UNIT_ID", 0);
            PendingIntent snooze = PendingIntent.getService(context, (int)id, klaxon, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(snooze);
        }
    }
}
