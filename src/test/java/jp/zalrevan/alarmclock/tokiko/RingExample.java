/*
 * Runs one unit through AlarmKlaxon under Robolectric and prints the alert's title and text,
 * whether the sound plays, the alarm volume, vibration, and the volume after the Stop action. The
 * group name, alarm mode, unit name and volume come from system properties, with defaults. The
 * printed lines show behaviour without asserting it.
 */
package jp.zalrevan.alarmclock.tokiko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.zalrevan.alarmclock.tokiko.provider.TestUnits;
import jp.zalrevan.alarmclock.tokiko.worker.AlarmKlaxon;

/**
 * The start: rings one unit as an alarm would and prints what the app did. Run by
 * {@code mvn -B test -Dtest=RingExample}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RingExample {

    @Test
    public void ring() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The phone's part: a real player reads the sound's length from the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Alarm volume starts at 6, so the last line shows whether stopping puts it back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer the service creates, so its playing state can be printed.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);

        // Manner 0 and a group timeout of 10 are fixed; vibration is on and fade-in off.
        long id = TestUnits.save(app, System.getProperty("group", "Morning"),
                Integer.getInteger("mode", 0), 0, 10, System.getProperty("unit", "Bell"),
                Integer.getInteger("volume", 50), true, false);
        System.out.println("alarm volume before: " + audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // startService only records the intent in Robolectric; the next line hands that same
        // intent to the service it builds.
        app.startService(new Intent(app, AlarmKlaxon.class).putExtra("EXTRA_UNIT_ID", id));
        // create then startCommand with flags 0 and startId 1 run the service's start path once.
        ServiceController<AlarmKlaxon> klaxon = Robolectric.buildService(AlarmKlaxon.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The foreground notification is the alert; its title and text are printed as stored.
        Notification alert = shadowOf(klaxon.get()).getLastForegroundNotification();
        System.out.println("alert: " + alert.extras.getString(Notification.EXTRA_TITLE)
                + " / " + alert.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("sound playing: " + (player[0] != null && player[0].isPlaying()));
        // The printed maximum lets the volume percentage be checked by hand, for example 50
        // percent of 7 gives 4.
        System.out.println("alarm volume: " + audio.getStreamVolume(AudioManager.STREAM_ALARM)
                + " of " + audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        System.out.println("vibrating: " + shadowOf(vibrator).isVibrating());

        // actions[0] is the alert's Stop action; sending it fires its PendingIntent.
        alert.actions[0].actionIntent.send();
        // The broadcast is only delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a stopService without destroying the service, so destroy is called
        // here to run its onDestroy before the volume is read again.
        if (shadowOf(app).getNextStoppedService() != null) {
            klaxon.destroy();
            System.out.println("klaxon stopped by " + alert.actions[0].title);
        }
        System.out.println("alarm volume restored: " + audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
