/*
 * Keeps one SQLite helper per process for the page's key-value storage, built lazily by
 * getInstance from the application context so that no Activity context is retained.
 * WebAppActivityTest shows values surviving into a newly started screen.
 */
package com.quarobex.knweeconstruction;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the page's LocalStorage object: one table of keys (_id) and their values.
 */
public class LocalStorage extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "local_storage.db";
    private static final int DATABASE_VERSION = 1;
    private static LocalStorage mInstance;

    private LocalStorage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * It is synchronized so that two threads arriving first cannot each build a helper.
     */
    public static synchronized LocalStorage getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LocalStorage(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the primary key, so there is at most one row per key; WebAppActivityTest's two
        // setItem calls on "theme" leave only the later value.
        db.execSQL("CREATE TABLE local_storage_table (_id TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
