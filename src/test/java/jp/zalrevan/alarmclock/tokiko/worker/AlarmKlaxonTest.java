package jp.zalrevan.alarmclock.tokiko.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.TestUnits;

@RunWith(RobolectricTestRunner.class)
public class AlarmKlaxonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<Long> killed = new ArrayList<>();
    private final BroadcastReceiver killedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            killed.add(intent.getLongExtra("EXTRA_UNIT_ID", 0));
        }
    };
    private MediaPlayer player;
    private ServiceController<AlarmKlaxon> klaxon;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        LocalBroadcastManager.getInstance(app).registerReceiver(killedReceiver,
                new IntentFilter(TokikoApplication.ALARM_KILLED));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(killedReceiver);
    }

    private AlarmKlaxon start(long unitId) {
        Intent intent = new Intent(app, AlarmKlaxon.class).putExtra("EXTRA_UNIT_ID", unitId);
        if (klaxon == null) {
            klaxon = Robolectric.buildService(AlarmKlaxon.class, intent).create();
        }
        klaxon.withIntent(intent).startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return klaxon.get();
    }

    @Test
    public void ringsUnitWithAlertSoundVolumeAndVibration() {
        long id = TestUnits.save(app, "Morning", 0, 0, 10, "Bell", 50, true, false);
        AlarmKlaxon service = start(id);

        Notification alert = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Bell", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_wake_up_label),
                alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.test_stop_str), alert.actions[0].title);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] { 500, 500 }, shadowOf(vibrator).getPattern());
    }
}
