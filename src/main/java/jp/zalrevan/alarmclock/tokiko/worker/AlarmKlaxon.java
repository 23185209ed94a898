/*
 * Runs the ringing side of an alarm as a started service. Each start command loads a unit and its
 * group, decides from the group's manner setting whether to ring, then shows the alert
 * notification, sets the alarm stream volume, plays the sound and vibrates. A handler owns two
 * timers: KILLER for the overall timeout and STOP_TIME_SIGNAL for the single-play mode, and both
 * end in doKillSequence followed by stopSelf. A phone state listener ends the alarm when the call
 * state moves away from the state recorded at start. onDestroy stops playback, restores the
 * backed-up ringer mode and alarm volume, unregisters the listener and releases the CPU wake lock.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.device.SoundPlayer;
import jp.zalrevan.alarmclock.tokiko.device.VolumeUtil;
import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;
import jp.zalrevan.alarmclock.tokiko.settings.SettingsAccessor;
import jp.zalrevan.alarmclock.tokiko.util.PermissionUtil;

public class AlarmKlaxon extends Service {

    // annoying alarm
    private static final long[] sVibratePattern = new long[] { 500, 500 };

    private TelephonyManager mTelephonyManager;
    /**
     * Call state the listener ignores; it is re-read each time a unit starts ringing, so a call
     * already active at that moment does not end the alarm.
     */
    private int mInitialCallState;

    /**
     * Message codes for mHandler; a KILLER message carries the armed unit id as a Long in obj.
     */
    private static final int KILLER = 1000;
    private static final int STOP_TIME_SIGNAL = 1001;

    // about life cycle management
    private Unit mUnit;
    private Group mGroup;
    /**
     * Set to false when the manner setting forbids ringing.
     */
    private boolean mKlaxonFlg;
    /**
     * Id of the unit now ringing, 0 when none; a start command for a different id first ends this
     * one as killed.
     */
    private long mCurrentAlarmId;

    private AudioManager mAudioManager;
    /**
     * Ringer mode and alarm stream volume saved by volumeSettings before its first change;
     * mBackupFlg tells onDestroy that these hold values to restore.
     */
    private int mode_back;
    private int volume_back;
    private boolean mBackupFlg = false;

    private Vibrator mVibrator;
    private SoundPlayer mPlayer;

    @Override
    public void onCreate() {
        super.onCreate();

        // Listen for incoming calls to kill the alarm.
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (PermissionUtil.hasPermissionReadPhoneState(this)) {
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The listener gets the current state when it registers: a call already under way
            // must not kill the alarm.
            mInitialCallState = mTelephonyManager.getCallState();
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // The wake lock is also taken on each start command and released once, in onDestroy.
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Tokiko", "AlarmKlaxon");

        AlarmAlertWakeLock.acquireCpuWakeLock(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The player is kept across start commands, so stop() can halt a sound that an earlier
        // command started.
        if (mPlayer == null) {
            mPlayer = new SoundPlayer(this, mAudioManager);
        }

        // The system restarts a sticky service with a null intent; with no unit to ring, the
        // service stops itself.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }
        // A missing extra reads as 0 and is looked up like any other id; a null unit ends the
        // service below.
        long unitId = intent.getLongExtra("EXTRA_UNIT_ID", 0);

        // A different unit replaces the ringing one. The old unit is stopped and reported as
        // killed (timeout notice and broadcast) before the new one loads.
        if (mCurrentAlarmId != 0 && mCurrentAlarmId != unitId) {
            stop();
            doKillSequence(mCurrentAlarmId, true);
            mCurrentAlarmId = 0;
        }

        mUnit = TokikoDBAccessor.getUnit(this, unitId);
        if (mUnit == null) {
            mUnit = TokikoDBAccessor.getUnit(this, unitId);
            if (mUnit == null) {
                stopSelf();
                return START_STICKY;
            }
        }
        // mGroup must be loaded before confirmMannerMode, showNotification, startAlarm and
        // getAlarmTimeoutSecond, all of which read it.
        mGroup = TokikoDBAccessor.getGroup(this, mUnit.groupId);

        // マナーモードの扱いを確認する
        mKlaxonFlg = confirmMannerMode();

        // 鳴動しない設定の場合は殺す
        if (!mKlaxonFlg) {
            doKillSequence(unitId, false);
            stopSelf();

        } else {
            // Show a notification, play the alarm sound and vibrate the device.
            showNotification();

            int duration = 0;
            // needPlayingSound reads mUnit.volume after confirmMannerMode, so manner case 2, which
            // forces volume 0, skips both the volume change and playback and leaves duration at 0.
            if (needPlayingSound()) {
                volumeSettings();
                duration = play();
            }

            if (mUnit.vibration) {
                mVibrator.vibrate(sVibratePattern, 0);
            }

            // The killer is armed whether or not sound plays, so a vibration-only alarm still ends
            // at the timeout; it must come after play(), because play() calls stop(), which
            // cancels both timers.
            enableKiller();
            // 再生時間より少し前に停止する
            if (mGroup.alarmMode == 1) {
                // Mode 1 plays once and is stopped 300 ms before the reported duration. For
                // example, a 5000 ms sound stops at 4700 ms. Without a sound it runs to the
                // timeout.
                if (duration > 0) {
                    mHandler.sendEmptyMessageDelayed(STOP_TIME_SIGNAL, duration - 300);
                }
            }

            mCurrentAlarmId = unitId;
            if (mTelephonyManager != null) {
                mInitialCallState = mTelephonyManager.getCallState();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Sound, vibration and both timers are cancelled before the audio settings are restored.
        stop();
        // The volume is restored only when a unit of this run backed it up and changed it.
        if (mBackupFlg) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // restore stream volume
            if (mAudioManager != null) {
                try {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume_back, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    mAudioManager.setRingerMode(mode_back);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBackupFlg = false;
            }
        }

        // Stop listening for incoming calls.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        AlarmAlertWakeLock.releaseCpuLock();
    }

    /**
     * Stop alarm.
     */
    private void doKillSequence(long id, boolean killed) {
        // killed true (timeout, replacement by another unit, incoming call) replaces the alert
        // with a timeout notice under the same id; false only cancels the alert. Both paths then
        // broadcast ALARM_KILLED locally with the unit id.
        if (killed) {
            showTimeoutNotice(id);

        } else {
            AlarmNotification.dismissAlertNotification(this, id);
        }

        // 停止をブロードキャストで通知
        Intent intendBroadcast = new Intent(TokikoApplication.ALARM_KILLED);
        intendBroadcast.putExtra("EXTRA_UNIT_ID", id);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intendBroadcast);
    }

    private void showTimeoutNotice(long id) {
        // Looks the unit up by the given id rather than using mUnit, so the notice names whichever
        // unit the caller passes, such as the id carried in a KILLER message.
        Unit unit = TokikoDBAccessor.getUnit(this, id);
        Group group = TokikoDBAccessor.getGroup(this, unit.groupId);
        String title = getString(R.string.notification_timeout_label);
        String ticker = Alarms.mergeGroupNameAndUnitName(
                group, unit, title);
        String description = getString(R.string.notification_alert_silenced);
        AlarmNotification.showTimeoutNotification(this, ticker, description, id);
    }

    /**
     * Returns the duration from startAlarm, or 0 when a call is not idle or when both attempts
     * throw.
     */
    private int play() {
        stop();
        boolean callIdleFlg = true;
        try {
            // 電話中のチェック
            if (mTelephonyManager != null) {
                int callState = mTelephonyManager.getCallState();
                if (callState != TelephonyManager.CALL_STATE_IDLE) {
                    callIdleFlg = false;
                }
            }

            if (callIdleFlg) {
                return startAlarm();
            }

        } catch (Exception ex) {
            try {
                return startAlarm();

            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    private int startAlarm() throws IOException,
            IllegalArgumentException, IllegalStateException {

        boolean loop = false;
        // Modes 0 and 2 loop until stopped. Mode 1 plays once and relies on STOP_TIME_SIGNAL.
        // モード 0 と 2 はループ再生
        if (mGroup.alarmMode == 0
                || mGroup.alarmMode == 2) {
            loop = true;
        }

        return startSound(loop);
    }

    /**
     * Both player calls return the value that onStartCommand uses as the mode 1 play length in
     * milliseconds.
     */
    private int startSound(final boolean loop) {
        if (mUnit.fadein) {
            return mPlayer.playFadein(mUnit.soundPath, loop);
        } else {
            return mPlayer.play(mUnit.soundPath, loop);
        }
    }

    /**
     * Stops alarm audio and vibration and cancels the alarm killer timer.
     */
    private void stop() {
        // Stop audio playing
        if (needPlayingSound()) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        disableKiller();
    }

    /**
     * set alarm killer timer
     */
    private void enableKiller() {
        // 停止時間
        int alarmTimeout = getAlarmTimeoutSecond();
        // alarm timeout time
        long timeoutTime = alarmTimeout * 1000L;
        // The unit id travels in the message, so the timeout notice names the unit that was armed,
        // not whatever mUnit holds when the message fires.
        Message message = mHandler.obtainMessage(KILLER, mUnit.id);
        mHandler.sendMessageDelayed(message, timeoutTime);
    }

    /**
     * アラームのタイムアウト時間（秒単位）
     * @return アラームのタイムアウト時間（秒）
     */
    private int getAlarmTimeoutSecond() {
        Context context = getApplicationContext();
        int time;
        // Advanced mode uses the group's own timeout; otherwise the global setting applies.
        if (SettingsAccessor.isAdvancedMode(context)) {
            time = mGroup.alarmTimeout;
        } else {
            time = SettingsAccessor.getAlertTimeoutTime(context);
        }

        // Positive values count minutes and others count seconds: 5 gives 300, -30 gives 30, and 0
        // gives 0, which makes the killer fire at once.
        if (time > 0) {
            time *= 60;
        } else {
            time = -time;
        }
        return time;
    }

    /**
     * cancel alarm killer timer
     */
    private void disableKiller() {
        // A pending STOP_TIME_SIGNAL is cancelled too.
        mHandler.removeMessages(KILLER);
        mHandler.removeMessages(STOP_TIME_SIGNAL);
    }

    /**
     * Built without a Looper argument, so messages run on the thread that created the service, the
     * same thread as the lifecycle callbacks.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KILLER:
                    // Sound and vibration stop in onDestroy, which follows stopSelf.
                    doKillSequence((Long)msg.obj, true);
                    stopSelf();
                    break;

                case STOP_TIME_SIGNAL:
                    stop();
                    // The end of the single play in mode 1 is not a timeout, so the alert is
                    // cancelled instead of being replaced by a timeout notice.
                    doKillSequence(mUnit.id, false);
                    stopSelf();
                    break;
            }
        }
    };

    private void showNotification() {
        Log.d("Tokiko", "show notification");
        Resources res = getResources();
        String label = Alarms.mergeGroupNameAndUnitName(mGroup, mUnit
                , res.getString(R.string.app_name));


        String description;
        if (mGroup.alarmMode == 1) {
            description = res.getString(R.string.notification_its_time_label);

        } else {
            description = res.getString(R.string.notification_wake_up_label);
        }

        long id = mUnit.id;
        // On Android O and later the alert is bound to the service through startForeground, using
        // the unit id as the notification id; older versions post it as a plain notification under
        // the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Tokiko", "show notification foreground");
            startForeground((int)id, AlarmNotification.getAlertNotificationForegroundService(this, label, description, id));
        } else {
            AlarmNotification.showAlertNotification(this, label, description, id);
        }
    }

    private void volumeSettings() {

        // The backup is taken once per service run, so a second unit does not overwrite the
        // original values with the first unit's volume.
        if (!mBackupFlg) {
            mBackupFlg = true;
            // back up current settings
            mode_back = mAudioManager.getRingerMode();
            volume_back = mAudioManager.
                    getStreamVolume(AudioManager.STREAM_ALARM);
        }

        int max = mAudioManager.
                getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // mUnit.volume is overwritten with the value converted against the stream maximum, so
        // stop() later sees the converted value.
        mUnit.volume = VolumeUtil.convFixedVolume(mUnit.volume, max);

        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mUnit.volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
            // A positive volume also forces normal ringer mode; a volume of 0 leaves the mode as
            // it is.
            if (mUnit.volume > 0) {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean confirmMannerMode() {
        boolean result = true;

        // Case 2 changes only the loaded mUnit in memory; nothing here writes it back.
        switch (mGroup.manner){
            case 1:
                // マナーモードの時のみ無効
                if (isMannerMode()) {
                    result = false;
                }
                break;

            case 2:
                // マナーモードの時はバイブレーションと無音
                if (isMannerMode()) {
                    mUnit.vibration = true;
                    mUnit.volume = 0;
                }
                break;

            default:
                // 設定無視 そのまま鳴動
                break;
        }
        return result;
    }

    private boolean isMannerMode() {
        boolean result = false;
        int ringerMode = mAudioManager.getRingerMode();
        // Silent or vibrate ringer mode counts as manner mode, and so does normal mode with the
        // ring stream at volume 0.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT
                || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            result = true;
        } else {
            int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            if (volume == 0) {
                result = true;
            }
        }
        return result;
    }

    private boolean needPlayingSound() {
        if (mUnit == null) {
            return true;
        }
        return mUnit.volume > 0;
    }

    /**
     * Kill alarm if phone call comes. call would disturb user
     * so, it kill alarm.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            // The user might already be in a call when the alarm fires. When
            // we register onCallStateChanged, we get the initial in-call state
            // which kills the alarm. Check against the initial call state so
            // we don't kill the alarm during a call.
            if (state != TelephonyManager.CALL_STATE_IDLE
                    && state != mInitialCallState) {
                // mUnit is null if the call state changes before any unit has loaded; the service
                // still stops.
                if (mUnit != null) {
                    doKillSequence(mUnit.id, true);
                }
                stopSelf();
            }
        }
    };
}
