// Stand-in for the Sina local-log SDK's LogManager: keeps log events in the SQLite database named in LogParams (no upload).
package cn.com.sina.locallog.manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

public class LogManager {

    private static LogManager sInstance;

    private final LogParams mParams;
    private final SQLiteOpenHelper mHelper;

    private LogManager(LogParams params) {
        mParams = params;
        mHelper = new SQLiteOpenHelper(params.context, params.dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT, params TEXT,"
                        + " appkey TEXT, from_ TEXT, wm TEXT, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void createInstance(LogParams params) {
        if (params != null && params.context != null) {
            sInstance = new LogManager(params);
        }
    }

    static synchronized LogManager getInstance() {
        return sInstance;
    }

    public static void onLaunchApp() {
        LogManager manager = getInstance();
        if (manager != null) {
            manager.record("launch", new JSONObject());
        }
    }

    synchronized void record(String eventId, JSONObject params) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("params", params.toString());
        values.put("appkey", mParams.appkey);
        values.put("from_", mParams.from);
        values.put("wm", mParams.wm);
        values.put("time", System.currentTimeMillis());
        mHelper.getWritableDatabase().insert("events", null, values);
    }
}
