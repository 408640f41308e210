package com.apptimize;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A read transaction on the stored properties and history events of the SDK's database (the tables {@link SqlBatch} writes).
 */
final class StoreReader implements BaseCallback {
    private final SQLiteDatabase db;

    StoreReader(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    /** The stored value of the property, or null. */
    String read(final String key) {
        final Cursor cursor = db.rawQuery("SELECT value FROM " + SqlBatch.PROPERTIES + " WHERE key = ?", new String[] {key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The stored history events that no upload took, oldest first. */
    List<JSONObject> readUnsent() throws JSONException {
        final List<JSONObject> events = new ArrayList<JSONObject>();
        final Cursor cursor = db.rawQuery("SELECT json FROM " + SqlBatch.EVENTS + " WHERE sent = ? ORDER BY id", new String[] {"0"});
        try {
            while (cursor.moveToNext()) {
                events.add(new JSONObject(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return events;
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
