package com.apptimize;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A read transaction on the stored properties of the SDK's database (the table {@link SqlBatch} writes).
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

    @Override
    public void commit() {
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        db.endTransaction();
    }
}
