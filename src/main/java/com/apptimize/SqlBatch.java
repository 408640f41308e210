package com.apptimize;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A write transaction on the SDK's SQLite database: the stored properties (key/value) and the history events
 * (their JSON, and whether an upload took them). Given SQL is kept in {@link #TABLES}; values go in as parameters.
 */
final class SqlBatch implements ResultCallback {
    static final String PROPERTIES = "properties";
    static final String EVENTS = "events";
    static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS " + PROPERTIES + " (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS " + EVENTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT, sent INTEGER)"
    };

    private final SQLiteDatabase db;

    /**
     * Starts a transaction on the database; the tables are made if missing.
     */
    SqlBatch(SQLiteDatabase db) {
        this.db = db;
        for (String table : TABLES) {
            db.execSQL(table);
        }
        db.beginTransaction();
    }

    @Override
    public void setProperty(final String key, final String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict(PROPERTIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void removeProperty(final String key) {
        db.delete(PROPERTIES, "key = ?", new String[] {key});
    }

    @Override
    public void addEvents(final List<BaseEvent> events) {
        for (BaseEvent event : events) {
            try {
                ContentValues values = new ContentValues();
                values.put("json", event.toJson().toString());
                values.put("sent", 0);
                db.insert(EVENTS, null, values);
            } catch (JSONException e) {
                AppLog.errorWithThrowable(EventBatcher.class.getSimpleName(), event.getConfig().name(), e);
            }
        }
    }

    @Override
    public void sendEvents(final List<JSONObject> events) {
        for (JSONObject event : events) {
            ContentValues values = new ContentValues();
            values.put("sent", 1);
            db.update(EVENTS, values, "json = ?", new String[] {event.toString()});
        }
    }

    @Override
    public void commit() {
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        db.endTransaction();
    }
}
