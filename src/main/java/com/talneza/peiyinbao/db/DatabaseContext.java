/*
 * Context wrapper for SQLite helpers that resolves database files through App.getDatabaseFile
 * instead of the app's private database folder. Both the path lookup and the open call go through
 * getDatabasePath, so they always agree on the path.
 */
package com.talneza.peiyinbao.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.talneza.peiyinbao.App;

import java.io.File;

/**
 * Keeps the databases opened through it in the work folder (App.getDatabaseFile: appRoot/db/).
 */
public class DatabaseContext extends ContextWrapper {
    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        return App.getDatabaseFile(name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                              DatabaseErrorHandler errorHandler) {
        // The mode argument is ignored; the file is opened at whatever path getDatabasePath gives.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
