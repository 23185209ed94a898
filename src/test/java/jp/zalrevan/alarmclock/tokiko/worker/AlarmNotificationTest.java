/*
 * Robolectric tests call the static AlarmNotification helpers against the shadowed
 * NotificationManager, AlarmManager and application. They then read back the posted notifications,
 * their flags and channels, and the intents saved inside their PendingIntents. Small helpers fetch
 * a notification by id, unwrap the Intent a PendingIntent was built from, and name the class it
 * targets. Where a test sends a notification's PendingIntent, it idles the main looper before
 * checking the resulting service stop or alarm cancel. The channel test checks importance, sound
 * and name both before and after a channel refresh.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.TokikoActivity;
import jp.zalrevan.alarmclock.tokiko.timer.TimerActivity;

@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Returns null when nothing is posted under the id, which the dismiss assertions rely on.
     */
    private Notification posted(int id) {
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Reads the wrapped Intent without firing it, so its extras and component can be compared
     * directly.
     */
    private static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private static String target(PendingIntent pendingIntent) {
        // Expects an explicit intent, since the component's class name is compared with activity
        // or service class names.
        return saved(pendingIntent).getComponent().getClassName();
    }

    /**
     * Keeps only the asked bits, so the result equals the mask only when every bit in it is set;
     * with the ongoing mask, a notice lacking FLAG_NO_CLEAR yields just FLAG_ONGOING_EVENT and
     * fails.
     */
    private static int flag(Notification notification, int flag) {
        return notification.flags & flag;
    }

    @Test
    public void scheduleNoticeIsOngoingOnLowChannelAndOpensLauncher() {
        AlarmNotification.setScheduleNotificationOngoing(app, true, "Tokiko", "Next: 7:00");
        // Taking the first entry assumes this call posted the only notification.
        Notification notice = shadowOf(manager).getAllNotifications().get(0);

        assertEquals("Tokiko", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Next: 7:00", notice.extras.getString(Notification.EXTRA_TEXT));
        int ongoing = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        assertEquals(ongoing, flag(notice, ongoing));
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel(notice.getChannelId()).getImportance());
        assertEquals(TokikoActivity.class.getName(), target(notice.contentIntent));

        // Passing false with null title and text removes the notice, and a size of zero shows
        // nothing else is left posted.
        AlarmNotification.setScheduleNotificationOngoing(app, false, null, null);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void alertNotificationOpensAlertScreenAndItsSwipeStopsKlaxon() throws Exception {
        // Unit 7 serves both as the notification id and as the long EXTRA_UNIT_ID carried by the
        // content intent.
        AlarmNotification.showAlertNotification(app, "Morning Bell", "Wake up!", 7);
        Notification alert = posted(7);

        assertEquals(Color.GREEN, alert.ledARGB);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, flag(alert, Notification.FLAG_SHOW_LIGHTS));
        assertEquals(AlarmAlert.class.getName(), target(alert.contentIntent));
        assertEquals(7, saved(alert.contentIntent).getLongExtra("EXTRA_UNIT_ID", 0));
        // Firing the delete intent stands in for a swipe, and idling the looper lets the resulting
        // stop request reach the shadow before getNextStoppedService is read.
        alert.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(AlarmKlaxon.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        AlarmNotification.dismissAlertNotification(app, 7);
        assertNull(posted(7));
    }

    @Test
    public void snoozeNoticeComesLaterAndItsTapCancelsOnlyThatUnitsSnooze() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Units 7 and 8 get one alarm each, and their request codes are the unit ids, because
        // extras alone would not make the two PendingIntents distinct.
        for (long id = 7; id <= 8; id++) {
            Intent ring = new Intent(app, AlarmKlaxon.class).putExtra("EXTRA_UNIT_ID", id);
            alarms.set(AlarmManager.RTC_WAKEUP, 600000,
                    PendingIntent.getService(app, (int) id, ring, 0));
        }
        AlarmNotification.showSnoozeNotification(app, "Bell", "Snoozing", "Until 7:10", 7);
        // The snooze notice is posted late: after 99 ms nothing is there, and only after one more
        // millisecond, 100 ms in all, does it appear.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        assertNull(posted(7));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Notification notice = posted(7);
        assertEquals("Snoozing", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Until 7:10", notice.extras.getString(Notification.EXTRA_TEXT));

        // Tapping must cancel the alarm for unit 7 alone, so only unit 8's alarm may remain
        // afterwards.
        notice.contentIntent.send();
        ShadowLooper.idleMainLooper();
        List<ShadowAlarmManager.ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(8, saved(left.get(0).operation).getLongExtra("EXTRA_UNIT_ID", 0));
    }

    @Test
    public void timeoutNoticeCancelsOnTapAndOpensLauncher() {
        AlarmNotification.showTimeoutNotification(app, "Bell", "Silenced", 7);
        Notification notice = posted(7);

        assertEquals("Bell", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.FLAG_AUTO_CANCEL, flag(notice, Notification.FLAG_AUTO_CANCEL));
        assertEquals(TokikoActivity.class.getName(), target(notice.contentIntent));
    }

    @Test
    public void timerNotificationsOpenTimerScreenUntilDismissed() {
        AlarmNotification.showTimerNotification(app, "3 min");
        Notification notice = posted(AlarmNotification.NOTIFICATION_ID_TIMER);

        assertEquals(app.getString(R.string.timer_going_message),
                notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.FLAG_ONGOING_EVENT, flag(notice, Notification.FLAG_ONGOING_EVENT));
        assertEquals(TimerActivity.class.getName(), target(notice.contentIntent));
        // The foreground-service notification is built but not posted, so its full-screen intent
        // is read from the returned object.
        Notification fullScreen = AlarmNotification.getTimerNotificationForegroundService(app, "3 min");
        assertEquals(TimerActivity.class.getName(), target(fullScreen.fullScreenIntent));

        AlarmNotification.dismissTimerNotification(app);
        assertNull(posted(AlarmNotification.NOTIFICATION_ID_TIMER));
    }

    @Test
    public void appStartAndUpdateMakeTheThreeChannels() {
        // The channels must already exist here, before this test calls anything.
        assertChannels();
        // Renames each existing channel to "old" at its current importance, so the refresh below
        // has to restore the names.
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            // As an earlier version named it.
            manager.createNotificationChannel(new NotificationChannel(channel.getId(), "old",
                    channel.getImportance()));
        }
        // After the refresh, importance and sound must be unchanged and the alert channel must
        // again carry its resource name.
        AlarmNotification.updateNotificationChannels(app);
        assertChannels();
        assertEquals(app.getString(R.string.notification_channel_alert_name),
                manager.getNotificationChannel("CHANNEL_ID_ALERT").getName());
    }

    /**
     * The schedule channel is low importance, while the alert and timer channels are high
     * importance and have no channel sound.
     */
    private void assertChannels() {
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel("CHANNEL_ID_SCHEDULE").getImportance());
        for (String id : new String[] { "CHANNEL_ID_ALERT", "CHANNEL_ID_TIMER" }) {
            assertEquals(NotificationManager.IMPORTANCE_HIGH,
                    manager.getNotificationChannel(id).getImportance());
            assertNull(manager.getNotificationChannel(id).getSound());
        }
    }
}
