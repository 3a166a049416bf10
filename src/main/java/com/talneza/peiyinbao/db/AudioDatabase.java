/*
 * Stores recording records in the SQLite table audio_rec, reached through the lazily built
 * singleton from getDB. The helper opens audio.db through a DatabaseContext and creates the table
 * on first open. An upgrade from version 1 to 2 adds total_t. Each method gets a readable or
 * writable handle from SqliteUtil and returns 0, null or false when that handle is null. Rows
 * become AudioRecData through getRecDataFromCursor. setRec treats name as the logical key,
 * updating rows with that name or else inserting.
 */
package com.talneza.peiyinbao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.utils.SqliteUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioDatabase {
    interface DB{
        int DATABASE_VERSION = 2;
        String TABLE = "audio_rec";
        String NAME = "audio.db";

        String DATABASE_TABLE_CREATE = "CREATE TABLE "+TABLE+" (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, content TEXT, audio TEXT, status INTEGER, date TEXT, total_t INTEGER);";

        /**
         * Existing version-1 rows get total_t = 0 through the DEFAULT clause.
         */
        String DATABASE_TABLE_ALTER_1_TO_2 = "ALTER TABLE "+TABLE+" ADD total_t INTEGER DEFAULT 0";
        
        String COL_ID = "_id";
        String COL_NAME = "name";
        String COL_CONTENT = "content";
        String COL_AUDIO = "audio";
        String COL_STATUS = "status";
        String COL_DATE = "date";
        String COL_TIME = "total_t";
    }

    private SQLiteOpenHelper mSqliteHelper;
    private static AudioDatabase mAudioDB;
    private AudioDatabase(Context context){
        mSqliteHelper = new SQLiteOpenHelper(new DatabaseContext(context), DB.NAME, null, DB.DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DB.DATABASE_TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only the 1→2 step runs SQL; any other version pair leaves the schema as it is.
                if(oldVersion==1 && newVersion==2){
                    db.execSQL(DB.DATABASE_TABLE_ALTER_1_TO_2);
                }
            }
        };

        // Opening a readable database here triggers creation or upgrade, so schema work happens
        // during the first getDB call.
        Log.i("TAG","AudioDatabase: "+mSqliteHelper.getReadableDatabase().getPath());
    }

    /**
     * Double-checked creation: the first caller's context is the one kept, and later context
     * arguments are ignored.
     */
    public static AudioDatabase getDB(Context context) {
        if (mAudioDB == null) {
            synchronized (AudioDatabase.class) {
                if (mAudioDB == null) {
                    mAudioDB = new AudioDatabase(context);
                }
            }
        }
        return mAudioDB;
    }


    /**
     * Columns are looked up by name, so the cursor must come from a query selecting all columns
     * (null projection).
     */
    private AudioRecData getRecDataFromCursor(Cursor c) {
        if (c == null)  return null;

        AudioRecData ard = new AudioRecData();
        ard.id = c.getInt(c.getColumnIndex(DB.COL_ID));
        ard.name = c.getString(c.getColumnIndex(DB.COL_NAME));
        ard.content = c.getString(c.getColumnIndex(DB.COL_CONTENT));
        ard.audio = c.getString(c.getColumnIndex(DB.COL_AUDIO));
        ard.date = c.getString(c.getColumnIndex(DB.COL_DATE));
        ard.status = c.getInt(c.getColumnIndex(DB.COL_STATUS));
        ard.totalTime = c.getInt(c.getColumnIndex(DB.COL_TIME));

        return ard;
    }

    /**
     * The result means different things per branch: on update it is the number of rows changed, on
     * insert it is the new row id or -1 (SQLiteDatabase.insert). The id is not written back to
     * recData.
     */
    public long setRec(AudioRecData recData) {
        SQLiteDatabase db = SqliteUtil.getWritable(mSqliteHelper);
        if (db == null) {
            return 0;
        }

        ContentValues cv = new ContentValues();
        cv.put(DB.COL_NAME, recData.name);
        cv.put(DB.COL_CONTENT, recData.content);
        cv.put(DB.COL_AUDIO, recData.audio);
        cv.put(DB.COL_STATUS, recData.status);
        cv.put(DB.COL_DATE, recData.date);
        cv.put(DB.COL_TIME,recData.totalTime);

        // exists opens its own readable handle. If several rows share the name, the update changes
        // all of them.
        if(exists(recData.name)){
            return db.update(DB.TABLE, cv, DB.COL_NAME + "=?", new String[] { recData.name });
        }else{
            return db.insert(DB.TABLE, null, cv);
        }
    }

    /**
     * Returns the rows updated, which is 0 when no row has that id. The int id goes in as text
     * because selection arguments are strings.
     */
    public long setRecStatus(int recid,int status) {
        SQLiteDatabase db = SqliteUtil.getWritable(mSqliteHelper);
        if (db == null) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put(DB.COL_STATUS, status);
        return db.update(DB.TABLE, cv, DB.COL_ID + "=?", new String[] { recid+"" });
    }

    /**
     * Same pattern as setRecStatus, but it sets total_t.
     */
    public long setRecTotaltime(int recid,int time){
        SQLiteDatabase db = SqliteUtil.getWritable(mSqliteHelper);
        if (db == null) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put(DB.COL_TIME, time);
        return db.update(DB.TABLE, cv, DB.COL_ID + "=?", new String[] { recid+"" });
    }

    public AudioRecData getRec(String name) {
        SQLiteDatabase db = SqliteUtil.getReadable(mSqliteHelper);
        if(db==null){
            return null;
        }

        // If several rows share the name, moveToFirst returns the first one, and null comes back
        // when there are none.
        Cursor c = db.query(DB.TABLE, null, DB.COL_NAME + " = ?", new String[] { name }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return getRecDataFromCursor(c);
            }
        } finally {
            c.close();
        }
        return null;
    }

    public AudioRecData getRec(int recid) {
        SQLiteDatabase db = SqliteUtil.getReadable(mSqliteHelper);
        if(db==null){
            return null;
        }

        Cursor c = db.query(DB.TABLE, null, DB.COL_ID + " = ?", new String[] { recid+"" }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return getRecDataFromCursor(c);
            }
        } finally {
            c.close();
        }
        return null;
    }

    public List<AudioRecData> getRecAll() {
        SQLiteDatabase db = SqliteUtil.getReadable(mSqliteHelper);
        if(db==null){
            return null;
        }

        // Newest first by the date text. The order is lexical, so it follows time only if the date
        // strings sort that way.
        Cursor c = db.query(DB.TABLE, null, null, null, null, null, DB.COL_DATE + " DESC");
        try {
            List<AudioRecData> ardList = new ArrayList<AudioRecData>();
            while(c.moveToNext()){
                ardList.add(getRecDataFromCursor(c));
            }
            return ardList;

        } finally {
            c.close();
        }
    }

    public ArrayList<AudioRecData> searchRec(String keyword) {
        SQLiteDatabase db = SqliteUtil.getReadable(mSqliteHelper);
        if(db==null){
            return null;
        }

        // The keyword is wrapped in % for a substring match, so % or _ inside it act as wildcards.
        // SQLite LIKE ignores ASCII case, and an empty keyword matches every row with a non-null
        // name.
        Cursor c = db.query(DB.TABLE, null, DB.COL_NAME + " like ?", new String[] { "%"+keyword+"%" }, null, null, DB.COL_DATE + " DESC");
        try {
            ArrayList<AudioRecData> ardList = new ArrayList<AudioRecData>();
            while(c.moveToNext()){
                ardList.add(getRecDataFromCursor(c));
            }
            return ardList;

        } finally {
            c.close();
        }
    }

    public boolean exists(String name) {
        SQLiteDatabase db = SqliteUtil.getReadable(mSqliteHelper);
        if(db==null){
            return false;
        }

        // Only the name column is fetched. The result is true when at least one row matches.
        Cursor cursor = db.query(DB.TABLE, new String[] { DB.COL_NAME }, DB.COL_NAME + " = ?", new String[] { name }, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public boolean delete(int id) {
        SQLiteDatabase db = SqliteUtil.getWritable(mSqliteHelper);
        if(db==null){
            return false;
        }

        // True when at least one row is removed. Files on disk are not touched here.
        int count = db.delete(DB.TABLE, DB.COL_ID + " = ?", new String[]{id + ""});
        return (count > 0);
    }
}
