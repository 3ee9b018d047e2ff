/*
 * Stand-in for the phone's media store (the "media" content provider), which the host here
 * (Robolectric) replaces with one that refuses _data and has no album art. It keeps audio rows with
 * _data in an in-memory SQLite table, as the old media store did, and answers the albums query
 * from a second, empty table. A WAV file that gets a row is made decodable, as a phone's scanner
 * would make it playable.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " _display_name TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
                + " date_modified INTEGER, album_id INTEGER DEFAULT 0, album TEXT DEFAULT '<unknown>',"
                + " artist TEXT DEFAULT '<unknown>', duration INTEGER, is_music INTEGER DEFAULT 1,"
                + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // Every URI except the albums one goes to the audio table, whereas the platform media
        // store routes each of its URI types to its own data.
        return uri.getPath().contains("/audio/albums") ? "albums" : "audio";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        long duration = WavSeed.seed(path);
        if (duration >= 0 && !values.containsKey(MediaStore.Audio.Media.DURATION)) {
            values.put(MediaStore.Audio.Media.DURATION, duration);
        }
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, unlike the platform media store, which reports a
        // MIME type for its audio URIs.
        return null;
    }

    /** Adds a music row for a file of a folder, as the phone's scanner does. */
    static void addMusic(File file) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
