package jp.zalrevan.alarmclock.tokiko.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a unit's sound on the alarm stream.
 */
public class SoundPlayer {
    private static final long FADEIN_STEP_MS = 1000;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    private int mFadeinVolume;
    private int mFadeinTarget;

    public SoundPlayer(Context context, AudioManager audioManager) {
        mContext = context;
        mAudioManager = audioManager;
    }

    /**
     * Plays a file path or a content Uri.
     * @return the duration in ms, or 0 when the sound can't be played
     */
    public int play(String soundPath, boolean loop) {
        stop();
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.setDataSource(mContext, Uri.parse(soundPath));
            mMediaPlayer.setLooping(loop);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            return mMediaPlayer.getDuration();
        } catch (IOException | RuntimeException e) {
            Log.e("Tokiko", "can't play " + soundPath, e);
            mMediaPlayer.release();
            mMediaPlayer = null;
            return 0;
        }
    }

    /**
     * Plays like {@link #play}, starting the alarm stream low and raising it a step a second up
     * to the volume that was set before the call.
     */
    public int playFadein(String soundPath, boolean loop) {
        mFadeinTarget = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mFadeinVolume = 0;
        int duration = play(soundPath, loop);
        mFadeinStep.run();
        return duration;
    }

    private final Runnable mFadeinStep = new Runnable() {
        @Override
        public void run() {
            mFadeinVolume++;
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    Math.min(mFadeinVolume, mFadeinTarget), 0);
            if (mFadeinVolume < mFadeinTarget) {
                mHandler.postDelayed(this, FADEIN_STEP_MS);
            }
        }
    };

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void stop() {
        mHandler.removeCallbacks(mFadeinStep);
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
