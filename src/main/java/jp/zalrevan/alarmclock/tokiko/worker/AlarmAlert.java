/*
 * Shows the ringing unit's label and a stop button. The label comes from the unit's group and unit
 * names, or the app name when the unit is not found. The stop button stops AlarmKlaxon and closes
 * the screen, and a local ALARM_KILLED broadcast for this unit also closes it.
 */
package jp.zalrevan.alarmclock.tokiko.worker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import jp.zalrevan.alarmclock.tokiko.R;
import jp.zalrevan.alarmclock.tokiko.application.TokikoApplication;
import jp.zalrevan.alarmclock.tokiko.provider.TokikoDBAccessor;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;

/**
 * The alert screen for the ringing unit. It closes when the unit is killed.
 */
public class AlarmAlert extends Activity {
    /**
     * Read from the launch intent in onCreate; 0 when the extra is absent.
     */
    private long mUnitId;

    private final BroadcastReceiver mKilledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other units are ignored, so a kill for id 7 leaves a screen for id 8
            // open.
            if (intent.getLongExtra("EXTRA_UNIT_ID", 0) == mUnitId) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_alert);

        // With no extra the id is 0, and since the unit lookup then returns null, the label stays
        // the app name.
        mUnitId = getIntent().getLongExtra("EXTRA_UNIT_ID", 0);
        String label = getString(R.string.app_name);
        Unit unit = TokikoDBAccessor.getUnit(this, mUnitId);
        if (unit != null) {
            // Empty names fall back as in mergeGroupNameAndUnitName, for example "Morning" and
            // "Bell" give "Morning Bell".
            label = Alarms.mergeGroupNameAndUnitName(
                    TokikoDBAccessor.getGroup(this, unit.groupId), unit, label);
        }
        ((TextView) findViewById(R.id.alert_label)).setText(label);

        findViewById(R.id.alert_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(AlarmAlert.this, AlarmKlaxon.class));
                finish();
            }
        });
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mKilledReceiver,
                new IntentFilter(TokikoApplication.ALARM_KILLED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKilledReceiver);
        super.onDestroy();
    }
}
