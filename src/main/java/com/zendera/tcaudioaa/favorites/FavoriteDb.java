/*
 * Keeps a list of favorite audio files in a local SQLite table and converts rows to and from
 * AudioFileDetailsVo objects. getInstance shares one object whose constructor opens a single
 * writable database handle. Every public read or write method is synchronized on that object and
 * uses the same handle. Rows are identified by file path, which the schema makes unique, so
 * deletes and tag updates select by path. Database errors caught inside each method are logged and
 * produce an empty list or -1 instead of propagating.
 */
package com.zendera.tcaudioaa.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.util.ArrayList;

public class FavoriteDb {
    private static final String TAG = FavoriteDb.class.getSimpleName();

    /**
     * Created lazily by getInstance. The constructor is public, so code that calls it directly
     * gets a separate object with its own helper.
     */
    private static FavoriteDb instance = null;
    private Context context = null;
    /**
     * Set once by openDatabase and then used by every query, insert, delete and update.
     */
    private SQLiteDatabase database = null;
    private final DbHelper dbHelper;

    /**
     * Version 1 is passed in the constructor, and onUpgrade runs only when that number is higher
     * than the version stored in the database file.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // path is unique, so inserting a path already in the table fails. add_date,
                // mod_date, thumb_size and genre are never written by insert, so thumb_size reads
                // back as its default 0.
                db.execSQL("CREATE TABLE favorite_list_table ( _id integer primary key autoincrement, name text not null,path text not null unique,size long default 0,add_date Date,mod_date Date,thumb_path text,thumb_size long default 0,play_time text,artist text,album text,genre text,album_id long default 0,tag_no long default 0);");
                Logger.logInfo(TAG, "DB 테이블 생성  CREATE TABLE favorite_list_table ( _id integer primary key autoincrement, name text not null,path text not null unique,size long default 0,add_date Date,mod_date Date,thumb_path text,thumb_size long default 0,play_time text,artist text,album text,genre text,album_id long default 0,tag_no long default 0);");
            } catch (SQLException e) {
                Logger.logDebug(TAG, "DB 테이블 생성 에러 : " + e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table discards every stored favorite before onCreate rebuilds an empty
            // one.
            db.execSQL("DROP TABLE IF EXISTS favorite_list_table");
            this.onCreate(db);
        }
    }

    public FavoriteDb(Context context) {
        this.context = context;
        dbHelper = new DbHelper(context, "favorite_list.db",
                null, 1);
        openDatabase();
    }

    /**
     * Being synchronized stops two threads from each building an instance. Only the context from
     * the first call is kept, and later contexts are ignored.
     */
    public synchronized static FavoriteDb getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteDb(context);
        }
        return instance;
    }

    private void openDatabase() {
        if(database == null) {
            // On first use this creates the database file and triggers DbHelper.onCreate.
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Returns the new row id, or -1 when the row is rejected, for example when the same path is
     * inserted twice.
     */
    public synchronized long insert(AudioFileDetailsVo audioFileDetailsVo) {
        ContentValues cv = new ContentValues();

        cv.put("name", audioFileDetailsVo.getFileName());
        cv.put("path", audioFileDetailsVo.getPath());
        cv.put("size", audioFileDetailsVo.getSize());
        cv.put("thumb_path", audioFileDetailsVo.getAlbumArtPath());

        cv.put("play_time", audioFileDetailsVo.getPlayTime());
        cv.put("artist", audioFileDetailsVo.getArtist());
        cv.put("album", audioFileDetailsVo.getAlbum());
        cv.put("album_id", audioFileDetailsVo.getAlbumId());
        cv.put("tag_no", audioFileDetailsVo.getTagNo());

        // Starting at -1 means an exception thrown inside the try also returns -1.
        long res = -1;
        try {
            res = this.database.insert("favorite_list_table", null, cv);
            if (res < 0) {
                Logger.logDebug(TAG, "Insert Fail...");
            } else {
                Logger.logInfo(TAG, "Insert Success - row ID : " + String.valueOf(res));
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "DB Insert Exception : " + e.toString());
        }

        return res;
    }

    /**
     * Builds the WHERE clause by string concatenation after doubling single quotes. For example,
     * column artist with value O'Brien becomes artist='O''Brien'. A null argument throws from
     * replace before the try is reached.
     */
    public synchronized ArrayList<AudioFileDetailsVo> query(String nameColumn, String value) {

        nameColumn = nameColumn.replace("'", "''");
        value = value.replace("'", "''");
        ArrayList<AudioFileDetailsVo> audioFiles = new ArrayList<AudioFileDetailsVo>();
        Cursor cursor = null;

        try {
            cursor = this.database.query("favorite_list_table",
                    null, nameColumn+"='"+value+"'", null, null, null, null);
            // The loop runs by row count rather than by the result of moveToNext. With zero rows,
            // moveToFirst fails and the body never runs.
            int numresult = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < numresult; i++) {
                String filename = cursor.getString(cursor.getColumnIndex("name"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                long thumb_size = cursor.getLong(cursor.getColumnIndex("thumb_size"));

                String playTime = cursor.getString(cursor.getColumnIndex("play_time"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));
                String album = cursor.getString(cursor.getColumnIndex("album"));
                long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                long tagNo = cursor.getLong(cursor.getColumnIndex("tag_no"));

                try {
                    // Values that are not read from the row are passed as empty strings. The inner
                    // try means a failing constructor drops only that row and the loop continues.
                    audioFiles.add(new AudioFileDetailsVo(filename, path, "", size, "", "", thumbPath, thumb_size, playTime, artist, album, "", albumId, tagNo));
                } catch (Exception e) {
                    Logger.logDebug(TAG, e.toString());
                }
                cursor.moveToNext();
            }

        } catch (SQLException e) {
            Log.v(TAG, TAG + " " + e);
        } finally {
            // Closing the cursor in finally releases it even when reading a row throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return audioFiles;
    }

    /**
     * A null where clause removes every row from the table.
     */
    public synchronized void deleteAll() {
        try {
            this.database.delete("favorite_list_table", null, null);
            Logger.logInfo(TAG, "Delete Success.");
        } catch (Exception e) {
            Logger.logDebug(TAG, "Delete Fail : " + e.toString());
        }
    }

    /**
     * Maps rows exactly as query does, but with no selection. No ORDER BY is given, so rows come
     * back in whatever order SQLite returns them.
     */
    public synchronized ArrayList<AudioFileDetailsVo> getAll() {

        ArrayList<AudioFileDetailsVo> audioFiles = new ArrayList<AudioFileDetailsVo>();
        Cursor cursor = null;

        try {
            cursor = this.database.query("favorite_list_table",
                    null, null, null, null, null, null);
            int numresult = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < numresult; i++) {
                String filename = cursor.getString(cursor.getColumnIndex("name"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                long thumb_size = cursor.getLong(cursor.getColumnIndex("thumb_size"));

                String playTime = cursor.getString(cursor.getColumnIndex("play_time"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));
                String album = cursor.getString(cursor.getColumnIndex("album"));
                long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
                long tagNo = cursor.getLong(cursor.getColumnIndex("tag_no"));

                try {
                    audioFiles.add(new AudioFileDetailsVo(filename, path, "", size, "", "", thumbPath, thumb_size, playTime, artist, album, "", albumId, tagNo));
                } catch (Exception e) {
                    Logger.logDebug(TAG, e.toString());
                }
                cursor.moveToNext();
            }

        } catch (SQLException e) {
            Log.v(TAG, TAG + " " + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return audioFiles;
    }

    /**
     * Because path is unique, at most one row is removed. "Delete Success." is logged even when no
     * row matched, because the deleted count is not checked.
     */
    public synchronized void deleteByPath(AudioFileDetailsVo audioFileDetailsVo) {
        try {
            String path = audioFileDetailsVo.getPath();
            path = path.replace("'","''");

            this.database.delete("favorite_list_table",
                    "path='" + path+"'", null);
            Logger.logInfo(TAG, "Delete Success.");
        } catch (Exception e) {
            Logger.logDebug(TAG, "Delete Fail : " + e.toString());
        }
    }

    /**
     * Changes only tag_no. The result is 1 when the path exists, 0 when it does not, and -1 if the
     * update throws. A null path throws before the try.
     */
    public synchronized int updateTagNo(AudioFileDetailsVo audioFileDetailsVo) {
        ContentValues cv = new ContentValues();
        cv.put("tag_no", audioFileDetailsVo.getTagNo());

        String pathStr = audioFileDetailsVo.getPath().replace("'", "''");
        int res = -1;

        try {
            res = this.database.update("favorite_list_table", cv, "path='" + pathStr+"'", null);

            if (res < 1) {
                Logger.logDebug(TAG, "No Updated Row.");
            } else {
                Logger.logInfo(TAG, "Updated Row : " + String.valueOf(res));
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "DB Update Exception : " + e.toString());
        }

        return res;
    }

}
