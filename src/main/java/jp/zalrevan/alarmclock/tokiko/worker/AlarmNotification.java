/*
 * Builds and posts the app's status bar notifications through NotificationManager: an ongoing
 * schedule notice, the alert shown while an alarm rings, snooze and timeout notices, and the
 * running-timer notice. Notifications use three channels. On Android O and later, the schedule,
 * alert and timer paths first call a check method that creates the channel only if it is absent.
 * Alert, snooze and timeout notices use the unit id cast to int as their notification id, so each
 * one replaces the earlier notice for that unit. The schedule and timer notices use fixed ids.
 * updateNotificationChannels deletes the three channels and creates them again.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.TokikoActivity;
import jp.zalrevan.alarmclock.tokiko.timer.TimerActivity;

public class AlarmNotification {
    private static final String TAG = "AlarmNotification";

    /**
     * Channel ids; the check methods never change a channel that already exists, they only create
     * a missing one.
     */
    private static final String CHANNEL_ID_SCHEDULE = "CHANNEL_ID_SCHEDULE";
    private static final String CHANNEL_ID_ALERT = "CHANNEL_ID_ALERT";
    private static final String CHANNEL_ID_TIMER = "CHANNEL_ID_TIMER";

    /**
     * Fixed ids for the single schedule and timer notices, kept apart from the unit-id-based
     * notices.
     */
    private static final int NOTIFICATION_ID_SCHEDULE = 1000000;
    public static final int NOTIFICATION_ID_TIMER = 1000001;

    /**
     * true posts or replaces the schedule notice; false cancels it.
     */
    public static void setScheduleNotificationOngoing(Context context, boolean isOngoing, String app_name, String msg) {
        if (isOngoing)
            putScheduleNotice(context, app_name, msg);
        else
            removeScheduleNotice(context);
    }

    private static void putScheduleNotice(Context context, String app_name, String msg) {
        Log.d(TAG, "putScheduleNotice");
        Log.d(TAG, "msg = " + msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkScheduleChannel(context);
        }

        Intent openIntent = new Intent(context, TokikoActivity.class);
        // Request code 100 with FLAG_UPDATE_CURRENT, so repeated posts reuse one PendingIntent
        // that opens TokikoActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_SCHEDULE)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(app_name)
                .setContentText(msg)
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // The ongoing and no-clear flags keep the notice through swipe and clear-all until
        // removeScheduleNotice cancels it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(NOTIFICATION_ID_SCHEDULE, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void checkScheduleChannel(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID_SCHEDULE);
        if (channel == null) {
            String channelName = context.getString(R.string.notification_channel_schedule_name);
            // Low importance means the schedule notice appears without sound.
            channel = new NotificationChannel(CHANNEL_ID_SCHEDULE, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void removeScheduleNotice(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancel(NOTIFICATION_ID_SCHEDULE);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showAlertNotification(Context context, String label, String description, long id) {
        Log.d(TAG, "showAlertNotification");
        Log.d(TAG, "id = " + id);
        Notification notification = getAlertNotification(context, label, description, id);

        NotificationManager notificationManager = getNotificationManager(context);
        // This id matches the one used by dismissAlertNotification and showTimeoutNotification, so
        // a later timeout notice replaces this alert.
        notificationManager.notify((int)id, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification getAlertNotificationForegroundService(Context context, String label, String description, long id) {
        Resources res = context.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkAlertChannel(context);
        }

        // define the notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_ALERT)
                .setContentTitle(label)
                .setContentText(description)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setOngoing(true)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(0)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLocalOnly(true);

        Intent dismissIntent = new Intent(context, AlarmReceiver.class);
        dismissIntent.setAction("CLEAR_NOTIFICATION");
        // The unit id serves as the request code, so each unit gets its own dismiss broadcast
        // PendingIntent; the CLEAR_NOTIFICATION intent itself carries no unit id.
        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(context, (int)id, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence actionTitle = res.getString(R.string.test_stop_str);
        notificationBuilder.addAction(R.drawable.ic_alarm_off_24dp, actionTitle, pendingDismissIntent);

        // Tapping the notification opens the alert screen
        Intent intent = new Intent(context, AlarmAlert.class);
        intent.putExtra("EXTRA_UNIT_ID", id);
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingContentIntent);

        // The content and full-screen intents share a target and a request code but differ in
        // action, so Android treats them as two PendingIntents; FLAG_UPDATE_CURRENT refreshes
        // EXTRA_UNIT_ID when one is reused.
        Intent fullScreenIntent = new Intent(context, AlarmAlert.class);
        fullScreenIntent.putExtra("EXTRA_UNIT_ID", id);
        fullScreenIntent.setAction("fullscreen_activity");
        // NEW_TASK is set for the full-screen launch; NO_USER_ACTION keeps the activity being left
        // from receiving onUserLeaveHint.
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, (int)id, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setFullScreenIntent(fullScreenPendingIntent, true);

        // Priority governs display only before Android O; on O and later the channel importance
        // decides.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        return notificationBuilder.build();
    }

    /**
     * Alert for versions before Android O: a plain notification with a green LED that blinks 500
     * ms on and 500 ms off, opening AlarmAlert for the unit. Flags 0 on the content PendingIntent
     * means that an existing PendingIntent for the same id is returned unchanged.
     */
    public static Notification getAlertNotification(Context context, String label, String description, long id) {
        Intent intent = new Intent(context, AlarmAlert.class);
        intent.putExtra("EXTRA_UNIT_ID", id);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)id,
                intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkAlertChannel(context);
        }
        NotificationCompat.Builder notificationBuilder
                = new NotificationCompat.Builder(context, CHANNEL_ID_ALERT);
        notificationBuilder.setTicker(label)
                .setContentTitle(label)
                .setContentText(description)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 500;
        notification.ledOffMS = 500;
        Intent clearIntent = new Intent(context, AlarmReceiver.class);
        clearIntent.setAction("CLEAR_NOTIFICATION");
        // The delete intent uses request code 0, so every alert notification shares one
        // CLEAR_NOTIFICATION PendingIntent, which fires when the user clears the notice.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, clearIntent, 0);
        notification.deleteIntent = deleteIntent;
        return notification;
    }

    public static void dismissAlertNotification(Context context, long id) {
        Log.d(TAG, "dismissAlertNotification");
        Log.d(TAG, "id = " + id);
        NotificationManager notificationManager = getNotificationManager(context);
        // Cancels whatever is posted under the unit id, whether that is the alert, a snooze notice
        // or a timeout notice.
        notificationManager.cancel((int)id);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void checkAlertChannel(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID_ALERT);
        if (channel == null) {
            // Configure the notification channel.
            String name = context.getString(R.string.notification_channel_alert_name);
            // Android Q and later get high importance; O and P get low importance.
            int importance;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            } else {
                importance = NotificationManager.IMPORTANCE_LOW;
            }

            channel = new NotificationChannel(CHANNEL_ID_ALERT, name, importance);
            // The channel itself makes no sound; the audible alarm comes from AlarmKlaxon's own
            // player.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showSnoozeNotification(Context context, String label, String title, String description, long id) {
        Log.d(TAG, "showSnoozeNotification");
        Log.d(TAG, "id = " + id);

        // Setup the snooze cancel intent
        Intent cancelIntent = new Intent(context, AlarmReceiver.class);
        cancelIntent.setAction("cancel_snooze");
        cancelIntent.putExtra("EXTRA_UNIT_ID", id);
        // Tapping the snooze notice sends cancel_snooze with the unit id to AlarmReceiver, using
        // the unit id as the request code.
        PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(context, (int)id, cancelIntent, 0);

        Notification notification = new NotificationCompat.Builder(context,  CHANNEL_ID_ALERT)
                .setTicker(label)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentIntent(pendingCancelIntent)
                .build();
        // AUTO_CANCEL removes the notice when tapped; ONGOING_EVENT keeps it from being swiped
        // away.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Post the notification after a short delay
        NotificationManager nm = getNotificationManager(context);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                nm.notify((int)id, notification);
            }

        };

        // The post waits 100 ms on a Handler bound to the calling thread, which must have a Looper
        // or this constructor throws.
        Handler handler = new Handler();
        handler.postDelayed(runnable, 100);
    }

    public static void showTimeoutNotification(Context context, String label, String description, long id) {
        Log.d(TAG, "showTimeoutNotification");
        Log.d(TAG, "id = " + id);
        Intent intent = new Intent(context, TokikoActivity.class);
        // Opens TokikoActivity, with the unit id as the request code and flags 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)id,
                intent, 0);

        Notification notification
                = new NotificationCompat.Builder(context, CHANNEL_ID_ALERT).setTicker(label)
                .setContentTitle(label)
                .setContentText(description)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentIntent(pendingIntent)
                .build();

        // Auto-cancel only, so a tap or a swipe clears it; posted under the unit id, it replaces
        // the alert for that unit.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify((int)id, notification);
    }

    public static void showTimerNotification(Context context, String label) {
        Log.d(TAG, "showTimerNotification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkTimerChannel(context);
        }

        Notification notification = getTimerNotification(context, label);

        NotificationManager notificationManager = getNotificationManager(context);
        // The fixed id means at most one timer notice is shown; dismissTimerNotification cancels
        // it.
        notificationManager.notify(NOTIFICATION_ID_TIMER, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification getTimerNotificationForegroundService(Context context, String label) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkTimerChannel(context);
        }

        // define the notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_TIMER)
                .setContentTitle(label)
                .setContentText(context.getString(R.string.timer_going_message))
                .setSmallIcon(R.drawable.stat_notify_stopwatch)
                .setOngoing(true)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(0)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLocalOnly(true);

        Intent contentIntent = new Intent(context, TimerActivity.class);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intent = new Intent(context, TimerActivity.class);
        intent.setAction("fullscreen_activity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Both timer PendingIntents use request code 0 and target TimerActivity; only the
        // fullscreen_activity action keeps them distinct.
        PendingIntent pendingTimerIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setFullScreenIntent(pendingTimerIntent, true);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        return notificationBuilder.build();
    }

    /**
     * Timer notice for versions before Android O; the ongoing and no-clear flags keep it posted
     * until dismissTimerNotification cancels it.
     */
    public static Notification getTimerNotification(Context context, String label) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, TimerActivity.class), 0);

        Notification notification
                = new NotificationCompat.Builder(context
                , CHANNEL_ID_TIMER).setContentTitle(label)
                .setContentText(context.getString(R.string.timer_going_message))
                .setSmallIcon(R.drawable.stat_notify_stopwatch)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;

        return notification;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void checkTimerChannel(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID_TIMER);
        if (channel == null) {
            // Configure the notification channel.
            String channelName = context.getString(R.string.notification_channel_timer_name);
            int importance;
            // Same importance split as the alert channel: high on Q and later, low on O and P,
            // with the channel sound set to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            } else {
                importance = NotificationManager.IMPORTANCE_LOW;
            }
            channel = new NotificationChannel(CHANNEL_ID_TIMER, channelName, importance);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void dismissTimerNotification(Context context) {
        getNotificationManager(context).cancel(NOTIFICATION_ID_TIMER);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void updateNotificationChannels(Context context) {
        Log.d("Tokiko", "update notification channels");
        NotificationManager notificationManager = getNotificationManager(context);
        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID_SCHEDULE);
        if (channel != null) {
            notificationManager.deleteNotificationChannel(CHANNEL_ID_SCHEDULE);
        }
        channel = notificationManager.getNotificationChannel(CHANNEL_ID_ALERT);
        if (channel != null) {
            notificationManager.deleteNotificationChannel(CHANNEL_ID_ALERT);
        }
        channel = notificationManager.getNotificationChannel(CHANNEL_ID_TIMER);
        if (channel != null) {
            notificationManager.deleteNotificationChannel(CHANNEL_ID_TIMER);
        }
        checkScheduleChannel(context);
        checkAlertChannel(context);
        checkTimerChannel(context);
    }
}
