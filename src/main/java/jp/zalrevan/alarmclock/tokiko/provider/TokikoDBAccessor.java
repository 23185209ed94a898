/*
 * Reads one unit or one group by its _id from the app's SQLite database into plain Unit and Group
 * objects, or returns null when no row matches. Both readers go through queryById and open their
 * own helper and database for each call.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TokikoDBAccessor {

    /**
     * @return the unit with that id, or null when there is none
     */
    public static Unit getUnit(Context context, long id) {
        // Try-with-resources closes the cursor and then the database on every path, including the
        // early null return.
        try (SQLiteDatabase db = new TokikoDBHelper(context).getReadableDatabase();
             Cursor c = queryById(db, TokikoDBHelper.TABLE_UNIT, id)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Unit unit = new Unit();
            // Columns are looked up by name, so getColumnIndexOrThrow throws if the table lacks
            // one.
            unit.id = c.getLong(c.getColumnIndexOrThrow("_id"));
            unit.groupId = c.getLong(c.getColumnIndexOrThrow("group_id"));
            unit.name = c.getString(c.getColumnIndexOrThrow("name"));
            unit.soundPath = c.getString(c.getColumnIndexOrThrow("sound_path"));
            unit.volume = c.getInt(c.getColumnIndexOrThrow("volume"));
            // Flags are stored as INTEGER; any nonzero value reads as true.
            unit.vibration = c.getInt(c.getColumnIndexOrThrow("vibration")) != 0;
            unit.fadein = c.getInt(c.getColumnIndexOrThrow("fadein")) != 0;
            return unit;
        }
    }

    /**
     * @return the group with that id, or null when there is none
     */
    public static Group getGroup(Context context, long id) {
        try (SQLiteDatabase db = new TokikoDBHelper(context).getReadableDatabase();
             Cursor c = queryById(db, TokikoDBHelper.TABLE_GROUP, id)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Group group = new Group();
            // Group carries no id, so only these four columns are copied.
            group.name = c.getString(c.getColumnIndexOrThrow("name"));
            group.alarmMode = c.getInt(c.getColumnIndexOrThrow("alarm_mode"));
            group.manner = c.getInt(c.getColumnIndexOrThrow("manner"));
            group.alarmTimeout = c.getInt(c.getColumnIndexOrThrow("alarm_timeout"));
            return group;
        }
    }

    private static Cursor queryById(SQLiteDatabase db, String table, long id) {
        // The id is passed as a bound argument, and null columns selects every column; because _id
        // is the primary key, at most one row comes back.
        return db.query(table, null, "_id = ?", new String[] { String.valueOf(id) },
                null, null, null);
    }
}
