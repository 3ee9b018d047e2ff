/*
 * Looks up the album-art file path that the media store holds for one album ID. It returns null
 * when the query gives no cursor or no row, or when any exception is logged. Otherwise it returns
 * the column's value, which may itself be null.
 */
package com.zendera.tcaudioaa.util;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

public class AlbumArtLoader {

    private final static String TAG = AlbumArtLoader.class.getSimpleName();

    public static String queryAlbumArtPath(long albumId, Activity context) {
        String albumArtPath = null;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Audio.Albums.ALBUM_ART};
            // The long ID is concatenated straight into the selection, giving a plain numeric
            // match such as _id=42 with no selection arguments.
            cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Audio.Albums._ID + "=" + albumId,
                        null,
                        null);
            if (cursor == null)
                return null;

            if (!cursor.moveToFirst())
                return null;

            // Only the first row is read; index 0 is the single ALBUM_ART column requested in the
            // projection.
            albumArtPath = cursor.getString(0);
        } catch (Exception e) {
            Logger.logDebug(TAG, e.toString());
        }
        return albumArtPath;
    }
}
