/*
 * Queries the external audio media store on a worker thread, keeps only rows flagged as music, and
 * builds a detail object for each one. Each file goes both into a map keyed by its containing
 * folder path and into a flat list of all files. When the scan ends, including on a null cursor or
 * an empty result, run closes the cursor and posts two messages through the Handler: what 1
 * carries the folder map and what 4 carries the full list. The column index fields are filled in
 * run and read by buildFileDetails, so buildFileDetails is only valid after run has set them.
 */
package com.zendera.tcaudioaa.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.util.TimeFormatter;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class MediaScanThread extends Thread {
	private static final String TAG = MediaScanThread.class.getSimpleName();
	
	private Context context;
	private ContentResolver resolver;
	private Cursor cursor;
	/**
	 * Maps a folder path, the file path up to its last slash, to a LinkedList of that folder's
	 * files; values are cast back to LinkedList when read.
	 */
	private HashMap folderMap = new HashMap();
	private ArrayList<AudioFileDetailsVo> allFiles = new ArrayList<AudioFileDetailsVo>();
	private Handler mHandler;
	
	//URI(SDCARD)
	public Uri genresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
	
	/**
	 * Column positions resolved once per scan in run; getColumnIndex returns -1 for a column the
	 * cursor lacks.
	 */
	int idIndex;
	int dataIndex;
	int titleIndex;
	int displayNameIndex;
	int sizeIndex;
	int dateAddedIndex;
	int dateModifiedIndex;
	int albumIdIndex;
	int albumIndex;
	int artistIndex;
	int durationIndex;
	int isMusicIndex;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("");
	
	public MediaScanThread(Context context, ContentResolver resolver, Handler handler) {
		this.context = context;
		this.resolver = resolver;
		this.mHandler = handler;
	}
	
	/**
	 * Reads the current cursor row into a detail object; size, sampling rate, channels, bit rate,
	 * length and genre are not read and get 0, empty or null. Example: data "/sdcard/Music/a.mp3"
	 * gives folder path "/sdcard/Music".
	 */
	private AudioFileDetailsVo buildFileDetails(Cursor cursor) {
		int albumId = cursor.getInt(albumIdIndex);
		String artist = cursor.getString(artistIndex);
		String album = cursor.getString(albumIndex);
		String data = cursor.getString(dataIndex);
		String displayName = cursor.getString(displayNameIndex);
		// With no slash in data, lastIndexOf returns -1 and substring throws; the caller's per-row
		// catch then drops just that row.
		String path = data.substring(0, data.lastIndexOf("/"));
		String title = cursor.getString(titleIndex);
		
		String durationStr = "";
		// A failure reading or formatting the duration leaves it as an empty string instead of
		// losing the whole row.
		try {
			long duration = cursor.getLong(durationIndex);
			durationStr = TimeFormatter.formatDuration(duration, true);
		} catch (Exception e) {
			Logger.logDebug(TAG, "duration column exception - " + e.toString());
		}
		
		AudioFileDetailsVo info = new AudioFileDetailsVo(
				displayName, // fileName
				data, // filePath
				path, // fileFolderPath
				0, // fileSize, in bytes
				"", // audioSamplingRate
				"", // audioChannelInfo
				null, // audioBitRate
				0, // audioFileLength
				durationStr, // audioFileDuration
				artist, // audioArtist
				album, // audioAlbum
				"", // audioGenre
				albumId // AlbumId
		);
		
		return info;
	}
	
	/**
	 * Sends the folder map first, then the full list; each message carries the very collection
	 * this thread filled, not a copy.
	 */
	void sendResults() {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = folderMap;
        mHandler.sendMessage(msg);

		Message msg2 = new Message();
		msg2.what = 4;
		msg2.obj = allFiles;
        mHandler.sendMessage(msg2);
	}
	
	// 전체 음악 가져오기
	void addFile(AudioFileDetailsVo file) {
		allFiles.add(file);
	}

	// 폴더 가져오기
	void ensureFolder(String path) {
		// Creates a folder's list only on first sight, so files of one folder accumulate in a
		// single list.
		if (!folderMap.containsKey(path)) {
			folderMap.put(path, new LinkedList<AudioFileDetailsVo>());
		}
	}
	
	void addFileToFolder(String path, AudioFileDetailsVo file) {
		ensureFolder(path);
		((LinkedList) folderMap.get(path)).add(file);
	}

	@Override
	public void run() {		
		// Null projection, selection and sort order request every column of every external audio
		// row in the provider's default order.
		cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				null, null, null, null);
		
		// Both a null cursor and an empty result still fall through to sendResults, so the
		// receiver gets the two messages with empty collections.
		if (cursor == null || cursor.getCount() == 0) {
			Logger.logDebug(TAG, "재생파일이 존재하지 않습니다.");
		} else {
			idIndex = cursor.getColumnIndex("");
			dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
			sizeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
			dateAddedIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
			dateModifiedIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
			albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
			isMusicIndex = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
			
			int fileCount = 0;
			if (cursor.moveToFirst()) {
				do {
					try {
						// Rows whose music flag is 0 are skipped; any exception within a row is
						// logged and only that row is lost.
						if (0 != cursor.getInt(isMusicIndex)) {
							String dataPath = cursor.getString(dataIndex);
								
								String path = dataPath.substring(0, dataPath.lastIndexOf('/'));
								
								// buildFileDetails runs twice for the same row, so the folder map
								// and the flat list hold separate but equal objects; changing one
								// leaves the other as it was.
								AudioFileDetailsVo audio = buildFileDetails(cursor);
								
								addFileToFolder(path, audio);
								addFile(buildFileDetails(cursor));
								fileCount++;
						}
					} catch (Exception e) {
						Logger.logDebug(TAG, "get folder info exception : " + e.toString());
					}
						
				} while (cursor.moveToNext());
			}
			Logger.logInfo(TAG, "music file count : " + fileCount);
			
			Logger.logInfo(TAG, "Scan complete.");
		} // End of else
		// Closing before posting releases the cursor on both the empty and non-empty paths.
		if (cursor != null) {
			cursor.close();
		}
		sendResults();
	}

}
