/*
 * Drives AlarmKlaxon under Robolectric against units saved by TestUnits, and checks the alert
 * notification, the MediaPlayer, the alarm volume, the ringer mode, vibration, the wake lock and
 * the ALARM_KILLED broadcasts. setUp makes every fake player report a 5000 ms sound, keeps the
 * newest one in player, and collects killed unit ids in order. start builds the service once and
 * sends each later start to that same instance; after stopSelf or stopService, destroy must run
 * before a new one is built. Time moves only through idleFor on the main looper, and that is what
 * fires fade-in steps and timeouts.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.TestUnits;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;

@RunWith(RobolectricTestRunner.class)
public class AlarmKlaxonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    private final TelephonyManager telephony =
            (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Unit ids from ALARM_KILLED in the order they arrive; 0 for a broadcast without an id.
     */
    private final List<Long> killed = new ArrayList<>();
    private final BroadcastReceiver killedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            killed.add(intent.getLongExtra("EXTRA_UNIT_ID", 0));
        }
    };
    /**
     * Newest player created; start clears it before building a service, so null afterwards means
     * that service played nothing.
     */
    private MediaPlayer player;
    /**
     * Null means no service is built; start and tearDown branch on it.
     */
    private ServiceController<AlarmKlaxon> klaxon;

    @Before
    public void setUp() {
        // With a 5000 ms duration, a play-once unit is expected to stop at 4700 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // Registered before any start, so no kill broadcast from the first start is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(killedReceiver,
                new IntentFilter(TokikoApplication.ALARM_KILLED));
    }

    @After
    public void tearDown() {
        // Destroys a service the test left running, so its onDestroy runs.
        if (klaxon != null) {
            destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(killedReceiver);
    }

    /**
     * Starts the unit on the running klaxon, or on a new one as the host creates it.
     */
    private AlarmKlaxon start(Long unitId) {
        // A null unitId sends a null intent, as the host does when it restarts a sticky service.
        Intent intent = unitId == null ? null
                : new Intent(app, AlarmKlaxon.class).putExtra("EXTRA_UNIT_ID", unitId);
        // Only the first start builds and creates the service; later starts reach the running
        // instance, as a second startService would.
        if (klaxon == null) {
            player = null;
            klaxon = Robolectric.buildService(AlarmKlaxon.class, intent).create();
        }
        klaxon.withIntent(intent).startCommand(0, 1);
        // Zero-delay idling runs posted work and local broadcasts before the caller asserts.
        idleFor(0);
        return klaxon.get();
    }

    /**
     * The host's step after stopSelf or stopService.
     */
    private void destroy() {
        klaxon.destroy();
        // Cleared so the next start builds a new service.
        klaxon = null;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void sendKilled(long id) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(TokikoApplication.ALARM_KILLED).putExtra("EXTRA_UNIT_ID", id));
        // LocalBroadcastManager delivers through the main looper, so the idle is needed before
        // checking.
        idleFor(0);
    }

    private String text(Notification notification, String key) {
        // Reads the text as a CharSequence and converts it to a String; a missing key throws.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void ringsUnitWithAlertSoundVolumeAndVibration() {
        // Ringer starts in vibrate; the test expects normal mode while the unit rings.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        long id = TestUnits.save(app, "Morning", 0, 0, 10, "Bell", 50, true, false);
        AlarmKlaxon service = start(id);

        Notification alert = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Bell", text(alert, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_wake_up_label),
                text(alert, Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.test_stop_str), alert.actions[0].title);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // 50 percent of a maximum of 7 is 3.5, which VolumeUtil.convFixedVolume rounds to 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shadowOf(vibrator).isVibrating());
        // Vibration is expected as a repeating pattern of 500 ms on and 500 ms off.
        assertArrayEquals(new long[] { 500, 500 }, shadowOf(vibrator).getPattern());
    }

    @Test
    public void fadeinStartsLowAndRaisesAlarmStreamToSetVolume() {
        // Volume 100 makes the fade-in target the full 7.
        start(TestUnits.save(app, "G", 0, 0, 10, "U", 100, false, true));

        // The first fade-in step runs at once and sets 1.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        idleFor(3000);
        // Three more one-second steps: 1 + 3 = 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        idleFor(10000);
        // More than the six steps needed, so the volume stays at the target of 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void timeoutKillsUnitAfterSettingsMinutesOrGroupSecondsInAdvancedMode() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Alert timeout is 1 minute, 60000 ms, which applies while advanced mode is off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(SettingsAccessor.KEY_ALERT_TIMEOUT_TIME, 1).commit();
        // The group's -5 is ignored outside advanced mode, and empty names fall back to the app
        // name.
        long id = TestUnits.save(app, "", 0, 0, -5, "", 50, true, false);
        AlarmKlaxon service = start(id);

        idleFor(59999);
        assertTrue(killed.isEmpty());
        // 59999 ms plus 1 reaches the 60000 ms timeout.
        idleFor(1);
        // The timeout notice is posted under the unit id cast to int.
        Notification notice = shadowOf(notifications).getNotification((int) id);
        assertEquals(app.getString(R.string.notification_timeout_label),
                text(notice, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_alert_silenced),
                text(notice, Notification.EXTRA_TEXT));
        assertEquals(List.of(id), killed);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // After destroy, the player is released, vibration stops, volume 6 and vibrate mode
        // return, and the wake lock is released.
        destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsAccessor.KEY_ADVANCED_MODE, true).commit();
        // In advanced mode the group's -5, 0 or less, is read as 5 seconds: no kill at 4999 ms, a
        // kill at 5000.
        long advanced = TestUnits.save(app, "", 0, 0, -5, "", 50, true, false);
        start(advanced);
        idleFor(4999);
        assertEquals(List.of(id), killed);
        idleFor(1);
        assertEquals(List.of(id, advanced), killed);
    }

    @Test
    public void modeOnePlaysOnceAndStopsItself300msBeforeTheEnd() {
        // Mode 1 plays once; empty names give the app name as the title.
        long id = TestUnits.save(app, "", 1, 0, 10, "", 50, false, false);
        AlarmKlaxon service = start(id);

        Notification alert = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), text(alert, Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_its_time_label),
                text(alert, Notification.EXTRA_TEXT));
        assertFalse(player.isLooping());
        // 5000 ms less 300 is 4700, so the player still plays at 4699.
        idleFor(4699);
        assertTrue(player.isPlaying());
        idleFor(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Stopping at the end cancels the alert, so no notification is left under the id.
        assertNull(shadowOf(notifications).getNotification((int) id));
        assertEquals(List.of(id), killed);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mannerModeKeepsGroupOneSilentAndGroupTwoVibrating() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        // A silent ringer puts the group's manner setting into effect.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Manner 1 is expected to create no player and no alert, kill the unit at once, stop the
        // service and leave the volume at 6.
        long silent = TestUnits.save(app, "G", 0, 1, 10, "U", 50, false, false);
        AlarmKlaxon service = start(silent);

        assertNull(player);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(List.of(silent), killed);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        destroy();
        // Manner 2 vibrates without sound and keeps the service running.
        service = start(TestUnits.save(app, "G", 0, 2, 10, "U", 50, false, false));
        assertNull(player);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertFalse(shadowOf(service).isStoppedBySelf());

        destroy();
        // Manner 0 plays even though the ringer is silent.
        start(TestUnits.save(app, "G", 0, 0, 10, "U", 50, false, false));
        assertTrue(player.isPlaying());
    }

    @Test
    public void callStartedWhileRingingKillsUnitWithPermissionOnly() {
        long id = TestUnits.save(app, "G", 0, 0, 10, "U", 50, false, false);
        start(id);
        // Without READ_PHONE_STATE no call listener is registered, so a ringing call is not
        // noticed.
        assertNull(shadowOf(telephony).getListener());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleFor(0);
        assertTrue(killed.isEmpty());

        destroy();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The call state is still RINGING from above; a call already in progress when the unit
        // starts does not kill it.
        AlarmKlaxon service = start(id);
        assertTrue(killed.isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        destroy();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        service = start(id);
        // A call that starts while the unit rings kills it and posts the silenced notice under its
        // id.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleFor(0);
        assertEquals(List.of(id), killed);
        assertEquals(app.getString(R.string.notification_alert_silenced),
                text(shadowOf(notifications).getNotification((int) id), Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondUnitReplacesRingingOne() {
        long first = TestUnits.save(app, "G", 0, 0, 10, "First", 50, false, false);
        long second = TestUnits.save(app, "G", 0, 0, 10, "Second", 50, false, false);
        start(first);
        // The second start reaches the same running instance.
        AlarmKlaxon service = start(second);

        // Only the replaced unit is killed, and its silenced notice keeps its own id.
        assertEquals(List.of(first), killed);
        assertEquals(app.getString(R.string.notification_alert_silenced),
                text(shadowOf(notifications).getNotification((int) first), Notification.EXTRA_TEXT));
        assertEquals("G Second", text(shadowOf(service).getLastForegroundNotification(),
                Notification.EXTRA_TITLE));
        assertTrue(player.isPlaying());
    }

    @Test
    public void silentPlayOnceUnitReplacingLoudOneStopsItVibratesToTimeoutAndRestoresVolume() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Both units play once; the second has volume 0 and vibration on.
        long loud = TestUnits.save(app, "G", 1, 0, 10, "Loud", 100, false, false);
        long silent = TestUnits.save(app, "G", 1, 0, 10, "Silent", 0, true, false);
        start(loud);
        MediaPlayer loudPlayer = player;
        AlarmKlaxon service = start(silent);

        // Replacing the first unit stops its player.
        assertFalse(loudPlayer.isPlaying());
        // At 5000 ms, past the 4700 ms stop point, the silent unit has not been killed and still
        // vibrates.
        idleFor(5000);
        assertEquals(List.of(loud), killed);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Advanced mode is off and the settings default is 10 minutes, 600000 ms, so this reaches
        // the timeout.
        idleFor(600000);
        assertEquals(List.of(loud, silent), killed);
        assertTrue(shadowOf(service).isStoppedBySelf());
        destroy();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void unknownUnitAndStickyRestartStopWithoutRinging() {
        // The fresh database has no row 999.
        AlarmKlaxon service = start(999L);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());

        destroy();
        // A sticky restart has no intent and so no unit to ring.
        service = start(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(player);
    }

    @Test
    public void stopActionStopsKlaxonAndRestoresVolume() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        AlarmKlaxon service = start(TestUnits.save(app, "G", 0, 0, 10, "U", 50, false, false));

        // Sends the alert's first action, the Stop action.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        idleFor(0);
        assertEquals(AlarmKlaxon.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Only destroy releases the player and restores volume 6.
        destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void alertScreenShowsLabelStopsKlaxonAndClosesWhenItsUnitIsKilled() {
        long id = TestUnits.save(app, "Morning", 0, 0, 10, "Bell", 50, false, false);
        // The alert's contentIntent carries the intent that opens AlarmAlert with the unit id.
        Intent open = shadowOf(shadowOf(start(id)).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, open).setup().get();
        assertEquals("Morning Bell",
                ((TextView) alert.findViewById(R.id.alert_label)).getText().toString());

        // A kill for another id leaves the screen open.
        sendKilled(id + 1);
        assertFalse(alert.isFinishing());
        sendKilled(id);
        assertTrue(alert.isFinishing());

        // A fresh screen, since the first one has finished.
        alert = Robolectric.buildActivity(AlarmAlert.class, open).setup().get();
        alert.findViewById(R.id.alert_stop).performClick();
        assertEquals(AlarmKlaxon.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alert.isFinishing());
    }
}
