package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One of the SDK's SQLite databases in the app's storage: write batches for its stored properties and history
 * events, and readers of the stored properties.
 */
public class AppContext extends SQLiteOpenHelper {
    static final String TAG = AppContext.class.getSimpleName();

    boolean openingDatabase;

    public AppContext(Context context, String name) {
        super(context.getApplicationContext(), name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : SqlBatch.TABLES) {
            db.execSQL(table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public AppContext getDatabase() {
        return this;
    }

    public AppContext getStore() {
        return this;
    }

    public ResultCallback openBatch() {
        return new SqlBatch(getWritableDatabase());
    }

    public ResultCallback openWriter() {
        return openBatch();
    }

    public StoreReader openReader() {
        return new StoreReader(getReadableDatabase());
    }

    /** Opens the database now, on the calling thread. */
    public void warmUp() {
        new ParentCallbackTask(this).run();
    }
}
