/*
 * Creates the alarm_group and alarm_unit tables when the database file is first opened, and
 * exposes their names to the accessor and the test helper.
 */
package jp.zalrevan.alarmclock.tokiko.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TokikoDBHelper extends SQLiteOpenHelper {
    public static final String TABLE_GROUP = "alarm_group";
    public static final String TABLE_UNIT = "alarm_unit";

    public TokikoDBHelper(Context context) {
        // Opens or creates tokiko.db at schema version 1, with the default cursor factory.
        super(context, "tokiko.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_GROUP + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, alarm_mode INTEGER, manner INTEGER, alarm_timeout INTEGER)");
        // group_id holds an alarm_group _id, but no foreign key is declared, so nothing links the
        // rows.
        db.execSQL("CREATE TABLE " + TABLE_UNIT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " group_id INTEGER, name TEXT, sound_path TEXT, volume INTEGER,"
                + " vibration INTEGER, fadein INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
