/*
 * Opens a helper's database for writing or reading, logs any failure and returns null, so callers
 * check for null instead of catching.
 */
package com.talneza.peiyinbao.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens a helper's database, or gives null when it can't be opened.
 */
public class SqliteUtil {
    public static SQLiteDatabase getWritable(SQLiteOpenHelper helper) {
        try {
            return helper.getWritableDatabase();
        } catch (Exception e) {
            Log.e("SqliteUtil", "can't open the database", e);
            return null;
        }
    }

    public static SQLiteDatabase getReadable(SQLiteOpenHelper helper) {
        try {
            return helper.getReadableDatabase();
        } catch (Exception e) {
            Log.e("SqliteUtil", "can't open the database", e);
            return null;
        }
    }
}
