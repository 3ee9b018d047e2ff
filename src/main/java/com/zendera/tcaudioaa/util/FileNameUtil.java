/*
 * Picks a file path that does not open yet. The file goes in an app folder under external storage
 * when that folder exists or can be made, and in the storage root otherwise. The given text
 * becomes the file name, and _1, _2 and so on are appended until a candidate cannot be opened. All
 * 100 candidates being present gives null.
 */
package com.zendera.tcaudioaa.util;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

public class FileNameUtil {

    @SuppressWarnings("unused")
    private final static String TAG = FileNameUtil.class.getSimpleName();

    @SuppressWarnings({"ResultOfMethodCallIgnored", "ConstantConditions", "StringConcatenationInLoop"})
    public static String buildUniqueFilePath(CharSequence sequence, String targetExtension) {

        String filePath = Environment.getExternalStorageDirectory().getPath();
        if (!filePath.endsWith("/"))
            filePath += "/";

        // Use the app folder when it can be created, otherwise the storage root
        String appDirPath = filePath + "TC复读播放器/";
        File appDir = new File(appDirPath);
        appDir.mkdirs();
        if (appDir.isDirectory())
            filePath = appDirPath;

        // Every character is kept except '/', which becomes '_', and space or other whitespace,
        // which becomes a plain space; e.g. "Ch 1/Intro" with ".wav" gives "Ch 1_Intro.wav".
        String fileName = "";
        for (int i = 0; i < sequence.length(); i++) {
            char ch = sequence.charAt(i);
            if(Character.isLetterOrDigit(ch))
                fileName += sequence.charAt(i);
            else if(Character.isSpaceChar(ch))
                fileName += " ";
            else if(Character.isWhitespace(ch))
                fileName += " ";
            else if(sequence.charAt(i) == '.')
                fileName += ".";
            else if(ch == '/')
                // a separator would point into a subfolder: the file stays in its folder
                fileName += "_";
            else
                fileName += sequence.charAt(i);
        }

        // Candidates are tried in order: name.ext, then name_1.ext up to name_99.ext; with the
        // first two taken, name_2.ext is returned.
        int sequenceNumber = 0;
        for (int i = 0; i < 100; i++) {
            String name;
            if (sequenceNumber > 0)
                name = filePath + fileName + "_" + sequenceNumber + targetExtension;
            else
                name = filePath + fileName + targetExtension;

            // A file that cannot be opened is treated as not existing yet
            try {
                new RandomAccessFile(new File(name), "r").close();
            } catch (Exception e) {
                return name;
            }

            sequenceNumber++;
        }

        return null;
    }

}
