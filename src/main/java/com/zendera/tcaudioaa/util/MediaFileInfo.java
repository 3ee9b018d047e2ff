/*
 * Cuts the name that TimeFormatter.getFileName returns at its last dot, filling two public fields
 * once in the constructor.
 */
package com.zendera.tcaudioaa.util;

import android.content.Context;

/**
 * Splits a media file path into the file's base name and its extension (with the dot), e.g.
 * "/music/Song.mp3" gives "Song" and ".mp3". A name without a dot has an empty extension.
 */
public class MediaFileInfo {

    public String baseName;
    public String extension;

    public MediaFileInfo(Context context, String path) {
        String name = TimeFormatter.getFileName(path);
        int dot = name.lastIndexOf('.');
        // The test is dot > 0 rather than >= 0, so a name with only a leading dot stays whole:
        // ".nomedia" gives base ".nomedia" and extension "". "a.b.mp3" gives "a.b" and ".mp3".
        if (dot > 0) {
            baseName = name.substring(0, dot);
            extension = name.substring(dot);
        } else {
            baseName = name;
            extension = "";
        }
    }
}
