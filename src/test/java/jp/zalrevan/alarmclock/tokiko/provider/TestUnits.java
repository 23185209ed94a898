/*
 * Inserts one group row and then one unit row that points at it, through TokikoDBHelper, and
 * returns the unit's row id. Every unit gets the same sound path.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Saves a group and its unit in the app's database, as the app's editor would.
 */
public class TestUnits {
    /**
     * Every saved unit uses this path; the tests make any data source report a 5000 ms sound.
     */
    public static final String SOUND_PATH = "/sdcard/Alarms/bell.ogg";

    /**
     * @return the unit's id
     */
    public static long save(Context context, String groupName, int alarmMode, int manner,
            int alarmTimeout, String unitName, int volume, boolean vibration, boolean fadein) {
        // getWritableDatabase runs the helper's onCreate the first time, so the tables exist
        // before the inserts.
        try (SQLiteDatabase db = new TokikoDBHelper(context).getWritableDatabase()) {
            ContentValues group = new ContentValues();
            group.put("name", groupName);
            group.put("alarm_mode", alarmMode);
            group.put("manner", manner);
            group.put("alarm_timeout", alarmTimeout);
            ContentValues unit = new ContentValues();
            // The new group's row id becomes the unit's group_id; insert returns -1 if the row
            // fails.
            unit.put("group_id", db.insert(TokikoDBHelper.TABLE_GROUP, null, group));
            unit.put("name", unitName);
            unit.put("sound_path", SOUND_PATH);
            unit.put("volume", volume);
            // Booleans are stored as 1 or 0 in INTEGER columns, which getUnit reads back as
            // nonzero.
            unit.put("vibration", vibration);
            unit.put("fadein", fadein);
            return db.insert(TokikoDBHelper.TABLE_UNIT, null, unit);
        }
    }
}
