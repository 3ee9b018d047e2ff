/*
 * Turns the loop range of one audio file into a new saved file with changed tempo and pitch, and
 * reports progress in a notification. onStartCommand reads the job from the intent and refuses a
 * second job while the static s_isRunning flag is set. It then starts two threads. One redraws
 * notification 1003 from the shared progress field. The other decodes the source with SoundFile,
 * cuts the loop to a temporary .wav and posts writeStream to the main handler. The writer's
 * trackListener callbacks fill the rest of the bar, register the result in MediaStore on success,
 * and call cleanupFiles and post a failure notice on each error.
 */
package com.zendera.tcaudioaa.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import com.smp.soundtouchandroid.j;
import com.smp.soundtouchandroid.l;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.activity.MainActivity;
import com.zendera.tcaudioaa.util.FileNameUtil;
import com.zendera.tcaudioaa.util.ImageLoader;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.util.SoundFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * s_isRunning and the notification fields are static, while the path, flag and progress fields
 * belong to the instance and are read and written by both worker threads, the main handler and the
 * writer's callbacks.
 */
public class FileSaveService extends Service {
	public static String TAG = FileSaveService.class.getSimpleName();
	private String srcFilePath;	
	private File sourceFile;
	/**
	 * Temporary .wav holding the cut loop and used as the writer's input. It is deleted after a
	 * successful save or by cleanupFiles.
	 */
	String srcWavFilePath;
	File tempWavFile;
	private String lastError;
	
	/**
	 * Unique .m4a path of the result; the success notification passes it to MainActivity as an
	 * extra.
	 */
	String outFilePath;
	File outFile;

	float pitch;
	float tempo;	
	/**
	 * Runs from 0 to 100. Decoding sets 0 to 50 and writing sets 50 to 100; the progress thread
	 * reads it every 500 ms.
	 */
	private double progress;
	private long lastProgressTime;
	/**
	 * Set true when decoding starts and cleared on a decode failure or when the progress
	 * notification is dismissed. The progress loop stops when it is false, and the decode listener
	 * returns it to SoundFile.
	 */
	private boolean isWorking;
	private Handler handler;
	private SoundFile soundFile;
	private Thread processThread;
	private Thread progressThread;	
	/**
	 * Chooses which MediaStore flag registerSavedAudio sets: 0 music, 1 alarm, 2 notification, 3
	 * ringtone. Only 0 and 1 make that method return true.
	 */
	private int saveType = 0;
	/**
	 * stopSelf(lastStartId) stops the service only when this is still the newest start id.
	 */
	private static int lastStartId;
	private String titleText;
	
	/**
	 * Replaced at every accepted start. cleanupFiles uses it to cancel progress notification 1003,
	 * so that method needs a start to have run first.
	 */
	private static NotificationManager notificationManager;
	private static Notification.Builder notificationBuilder;	
	private static boolean s_isRunning = false;

	/**
	 * Resolves the text resource and delegates to the CharSequence overload.
	 */
	private void showResultNotification(Exception e, int resId) {
		showResultNotification(e, getResources().getText(resId));
	}

	/**
	 * A non-null exception posts a failure notice under id 1002, which dismisses itself when
	 * tapped. Null posts a success notice under id 1001 that opens MainActivity with the saved
	 * path and offers share-file and share-app actions. With fixed ids, a new result replaces the
	 * earlier one of the same kind.
	 */
	private void showResultNotification(Exception e, CharSequence message) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder mNotiBuilder = new Notification.Builder(this);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("com.zendera.tcaudioaa.intent.from.where", "com.zendera.tcaudioaa.intent.from.FileSaveService");
		intent.putExtra("com.zendera.tcaudioaa.intent.key.saved.filepath.string", outFilePath);
		Logger.logInfo(TAG, "INTENT_VALUE_FROM_FILESAVESERVICE mOutFilePath -> " + outFilePath);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 200 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so an older success notice opens the newest saved path.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 200, 
				intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		mNotiBuilder.setSmallIcon(R.drawable.ic_stat_tcaudio_trans_logo);
		mNotiBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));		
		mNotiBuilder.setWhen(System.currentTimeMillis());
		
		// The exception only selects this branch; the notice shows the message, not the
		// exception's text.
		if (e != null) {
			Logger.logDebug(TAG, "Error: " + message);
			CharSequence completeMessage = getResources().getText(R.string.alert_title_failure);
			mNotiBuilder.setTicker(completeMessage);
			mNotiBuilder.setContentTitle(completeMessage);
			mNotiBuilder.setContentText(message);		
			mNotiBuilder.setAutoCancel(true);
			mNotiBuilder.setPriority(Notification.PRIORITY_MAX);
			mNotificationManager.notify(1002, mNotiBuilder.build());
		} else {
			Logger.logInfo(TAG, "Success: " + message);

			CharSequence completeMessage = getResources().getText(R.string.alert_title_success);
			mNotiBuilder.setTicker(completeMessage);
			mNotiBuilder.setContentTitle(completeMessage);
			mNotiBuilder.setContentText(message);
			mNotiBuilder.setContentIntent(contentIntent);
			// The notice stays after it is tapped, so its share actions remain in the shade.
			mNotiBuilder.setAutoCancel(false);
			mNotiBuilder.setPriority(Notification.PRIORITY_MAX);

			// Reads the outFile field at call time, so this branch needs outFile to be set by the
			// job that succeeded.
			Uri uri = Uri.fromFile(outFile);

			Intent sendFileIntent = new Intent();
			sendFileIntent.setAction(Intent.ACTION_SEND);
			sendFileIntent.setType("audio/*");
			sendFileIntent.putExtra(Intent.EXTRA_STREAM, uri);
			PendingIntent sendFilePIntent = PendingIntent.getActivity(
					this, 
					201, 
					sendFileIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			mNotiBuilder.addAction(R.drawable.ic_share_white_24dp, getString(R.string.file_share_txt_name), sendFilePIntent);
			
			String shareBody = getResources().getString(R.string.app_share_txt_name);			
			Intent shareAppIntent = new Intent();
			shareAppIntent.setAction(Intent.ACTION_SEND);
			shareAppIntent.setType("text/plain");
			shareAppIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
			shareAppIntent.putExtra(Intent.EXTRA_TEXT, "http://audio-app.example/info.html");
			PendingIntent shareAppPIntent = PendingIntent.getActivity(
					this, 
					202, 
					shareAppIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			mNotiBuilder.addAction(R.drawable.ic_thumb_up_white_24dp, getString(R.string.app_share_txt_name), shareAppPIntent);
			
			mNotificationManager.notify(1001, mNotiBuilder.build());
		}	    
	}								
	
	/**
	 * Static, so callers can check for a running job without binding; onBind returns null.
	 */
	public static boolean isRunning() {		
		return s_isRunning;
	}
	
	/**
	 * Inserts outputPath into MediaStore with its title, size, MIME type, artist and duration in
	 * milliseconds. It returns true only for saveType 0 or 1, after a toast and refresh
	 * broadcasts. For saveType 2 or 3 the row is inserted but false is returned.
	 */
	private boolean registerSavedAudio(CharSequence title, String outputPath, long duration) {	
		boolean result = false;
		Logger.logInfo(TAG, "afterSavingAudio() -> " + title + " , " + outputPath + " , " + duration);
		File file = new File(outputPath);
		long fileSize = file.length();

		// Files of 512 bytes or fewer are deleted and never registered, and the method returns
		// false. A service has no window for a dialog, so the reason is toasted on the main thread.
		if (fileSize <= 512) {
			file.delete();

			final Runnable tooSmallRunnable = new Runnable() {
				public void run() {
					Toast.makeText(FileSaveService.this, R.string.too_small_error, Toast.LENGTH_SHORT).show();
				}
			};
			handler.post(tooSmallRunnable);

		} else {	            
			// Picked by suffix: ".m4a" gives audio/mp4a-latm, ".wav" gives audio/wav, and anything
			// else audio/mpeg.
			String mimeType = "audio/mpeg";
			if (outputPath.endsWith(".m4a")) {
				mimeType = "audio/mp4a-latm";
			} else if (outputPath.endsWith(".wav")) {
				mimeType = "audio/wav";
			}

			String artist = ""+getResources().getText(R.string.artist_name);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, outputPath);
			values.put(MediaStore.MediaColumns.TITLE, title.toString());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, title.toString());

			values.put(MediaStore.MediaColumns.SIZE, fileSize);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.Audio.Media.ARTIST, artist);			 
			values.put(MediaStore.Audio.Media.DURATION, duration);	        

			// Exactly one of the four flags is true for saveType 0 to 3; any other value leaves
			// all four false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, saveType == 3);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveType == 2);
			values.put(MediaStore.Audio.Media.IS_ALARM, saveType == 1);
			values.put(MediaStore.Audio.Media.IS_MUSIC, saveType == 0);

			// getContentUriForPath picks the internal or external audio table from where the path
			// lies.
			Uri newUri = MediaStore.Audio.Media.getContentUriForPath(outputPath);
			getContentResolver().insert(newUri, values);

			if (saveType == 0 || saveType == 1) {
				Toast.makeText(FileSaveService.this, R.string.save_success_message, Toast.LENGTH_SHORT).show();				

				// notifyChange and the two broadcasts let observers of the audio table and the
				// app's file and favourite lists reload.
				getApplicationContext().getContentResolver().notifyChange(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refresh.filelist"));
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
				result = true;
			}
		}
		
		return result;
	}                
	
	/**
	 * Runs on the main thread when posted from the process thread. It builds the object with
	 * srcWavFilePath as input, outFilePath as output, tempo and pitch, attaches trackListener,
	 * runs it on a new thread and then calls s(). Results come back through trackListener. Only an
	 * IOException from these calls is handled here: it deletes both files and posts a failure.
	 */
	private void writeStream() {
		try {
			l mp4JavaAudio = new l(
					1, srcWavFilePath, outFilePath,
					this.tempo, this.pitch);
			mp4JavaAudio.a(trackListener);
			new Thread(mp4JavaAudio).start();
			mp4JavaAudio.s();
		} catch (IOException e) {
			Logger.logDebug(TAG, "SoundStreamFileWriter -> " + e.toString());
			e.printStackTrace();
			cleanupFiles();
			final Exception finalEx = e;
			Runnable runnable = new Runnable() {
				public void run() {					
					showResultNotification(finalEx, getResources().getText(R.string.write_error));					
				}
			};
			handler.post(runnable);
			s_isRunning = false;
		}
	}
	
	/**
	 * Assigned in the process thread before writeStream is posted; writeStream passes whatever
	 * value it holds at that moment.
	 */
	l.a trackListener;

	/**
	 * Deletes the temporary .wav and the output file if they exist, clears s_isRunning and cancels
	 * progress notification 1003. Deleting a file that does not exist is skipped by the checks.
	 */
	private void cleanupFiles() {
		if (tempWavFile != null && tempWavFile.exists())
			tempWavFile.delete();

		if (outFile != null && outFile.exists())
			outFile.delete();
		
		s_isRunning = false;		
		notificationManager.cancel(1003);
	}		
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Built on the main thread, so every runnable posted from the worker threads runs there,
		// including toasts and notifications.
		handler    = new Handler();

		IntentFilter filter = new IntentFilter();		
		filter.addAction("com.zendera.tcaudioaa.intent.action.filesaveservice.noti.removed");
		
		// Registered for the service's whole life and unregistered in onDestroy.
		registerReceiver(mNotiEventReceiver, filter);
	}	
	
	@Override
	public void onDestroy() {
		// Only drops the references; threads already running carry on.
		processThread = null;
		progressThread = null;		
		soundFile	  = null;
		unregisterReceiver(mNotiEventReceiver);
		
		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo(TAG, "onStartCommand(startId: " + startId + ")");
		// Updated even for a rejected start, so stopSelf(lastStartId) from the running job still
		// matches the newest id and stops the service.
		lastStartId = startId;
		
		if(s_isRunning){
			Logger.logDebug(TAG, "Already Running : s_isRunning -> " + s_isRunning);
			Toast.makeText(this, R.string.work_in_progress_msg, Toast.LENGTH_SHORT).show();			
			// A rejected request changes nothing but lastStartId and returns the default start
			// mode.
			return super.onStartCommand(intent, flags, startId);
		}else{			
			s_isRunning = true;
		}
		// The last save's output is not this job's, so a failure before the new path is set
		// must not delete it.
		outFile = null;
		
		if(handler == null){
			handler = new Handler();	
		}				
		
		// The title is required. It becomes the notification text, the base of both unique file
		// names and the MediaStore title.
		CharSequence title = intent.getCharSequenceExtra("com.zendera.tcaudioaa.intent.key.title.charsequence");		
		this.tempo  = intent.getFloatExtra("com.zendera.tcaudioaa.intent.key.tempo.float", 0);
		this.pitch  = intent.getFloatExtra("com.zendera.tcaudioaa.intent.key.pitch.float", 0);
		// The source path extra is required. Each "%20" is turned back into a space, so
		// "My%20Song.mp3" becomes "My Song.mp3".
		this.srcFilePath = intent.getStringExtra("com.zendera.tcaudioaa.intent.key.src.filepath.string").replaceAll("%20", " ");
		// Loop bounds are in microseconds. A missing end defaults to 0, which the range check
		// after decoding rejects.
		long loopStartTimeL = intent.getLongExtra("com.zendera.tcaudioaa.intent.key.loop.start.microsec.long", 0);
		long loopEndTimeL = intent.getLongExtra("com.zendera.tcaudioaa.intent.key.loop.end.microsec.long", 0);		
		
		Logger.logInfo(TAG, "title :"+title);
		Logger.logInfo(TAG, "mSrcWavFilePath :"+srcWavFilePath);
		Logger.logInfo(TAG, "tempo :"+tempo);
		Logger.logInfo(TAG, "pitch :"+pitch);
		Logger.logInfo(TAG, "mFilename :"+srcFilePath);		
		
		this.titleText = title.toString();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new Notification.Builder(this);
	
		// Fired when the user dismisses the progress notification
		Intent notiIntent = new Intent();
		notiIntent.setAction("com.zendera.tcaudioaa.intent.action.filesaveservice.noti.removed");
		// Request code 203; the broadcast reaches mNotiEventReceiver when the progress
		// notification is swiped away.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				this, 
				203,
				notiIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// Starts as an indeterminate bar titled as preparing; the progress thread's first post
		// turns it into a determinate 0 to 100 bar.
		notificationBuilder
		.setContentTitle(getString(R.string.progress_dialog_preparing))
		.setContentText(titleText)
		.setSmallIcon(R.drawable.ic_stat_tcaudio_trans_logo)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		.setTicker(getString(R.string.save_start_message))
		.setProgress(0, 0, true)
		.setDeleteIntent(pendingIntent);
		
		// Posts notification 1003 from progress, then sleeps 500 ms. The flags are checked only
		// after each sleep. The loop ends when s_isRunning or isWorking is false or progress
		// passes 100; it then shows the completed title and cancels 1003 at once.
		progressThread = new Thread(){
			public void run(){	
				progress = 0.0;				
				
				while (progress <= 100.0) {
					notificationBuilder.setProgress(100, (int)progress, false);
					notificationManager.notify(1003, notificationBuilder.build());
					try {
						Thread.sleep(500);
						Logger.logInfo(TAG, "update notification progress");
					} catch (InterruptedException e) {
						Logger.logDebug(TAG, "sleep failure");
					}							
					if (!s_isRunning || !isWorking)
						break;
				}
									
				notificationBuilder.setContentTitle(getString(R.string.save_complete_message));
				notificationBuilder.setProgress(0, 0, false);
				notificationManager.notify(1003, notificationBuilder.build());
				notificationManager.cancel(1003);
			}
		};
		progressThread.start();
		
		// Does the decode, the segment cut and the writer setup off the main thread. Every failure
		// posts its notice through handler and either returns after stopSelf or falls through to
		// the final else branch.
		processThread = new Thread() {
			public void run() {								
				
				final Runnable r = new Runnable() {					
					public void run() {											
					}
				};
				handler.post(r);							
				
				sourceFile = new File(srcFilePath);
				// Decode updates are throttled to one per 100 ms, so a callback within 100 ms of
				// this moment is skipped.
				lastProgressTime = ImageLoader.nowMillis();
				isWorking = true;
				
				// Decoding the source fills the first half of the progress bar
				SoundFile.ProgressListener progressListener = new SoundFile.ProgressListener() {
					public boolean onProgress(double fractionComplete) {
						long now = ImageLoader.nowMillis();
						if (now - lastProgressTime > 100) {
							// A fractionComplete of 0.37 gives (int)(18.5) = 18.
							progress =  (int)(50.0 * fractionComplete);
							lastProgressTime = now;
						}
						// Returns the current cancel state to SoundFile on each callback,
						// including throttled ones.
						return isWorking;
					}
				};
				
				try {
					soundFile = SoundFile.create(sourceFile.getAbsolutePath(), progressListener);
					
					// A null result with no exception is reported as an unsupported file. "track"
					// has no dot and gets the no-extension message; "Song.FLAC" is lowercased and
					// gets the bad-extension message followed by "flac".
					if (soundFile == null) {
						isWorking = false;
						String name = sourceFile.getName().toLowerCase();
						String[] components = name.split("\\.");
						String errorMessage;
						if (components.length < 2) {
							errorMessage = getResources().getString(R.string.no_extension_error);
						} else {
							errorMessage = getResources().getString(R.string.bad_extension_error);			    		
							errorMessage += " " + components[components.length - 1];
						}
						final String str = errorMessage;
						final Runnable r1 = new Runnable() {
							public void run() {
								showResultNotification(new Exception(), str);
							}
						};
						handler.post(r1);
					}					
					
				} catch (final OutOfMemoryError e) {
					isWorking = false;
					soundFile = null;
					e.printStackTrace();					
					lastError = "OutOfMemoryError -> " + e.toString();
					final Exception finalEx = new Exception(e.toString());
					Logger.logDebug(TAG, lastError);									
					final Runnable handlerRunnable = new Runnable() {
						public void run() {
							showResultNotification(finalEx, R.string.out_of_memory_error);
						}
					};
					handler.post(handlerRunnable);				

				} catch (final FileNotFoundException e) {
					isWorking = false;
					soundFile = null;
					e.printStackTrace();					
					lastError = "FileNotFoundException -> " + e.toString();
					Logger.logDebug(TAG, lastError);
					final Runnable handlerRunnable = new Runnable() {
						public void run() {							
							showResultNotification(e, getResources().getText(R.string.read_error));
						}
					};
					handler.post(handlerRunnable);				

				} catch (final Exception e) {
					isWorking = false;
					soundFile = null;
					e.printStackTrace();					
					lastError = e.toString();
					Logger.logDebug(TAG, lastError);
					final Runnable handlerRunnable = new Runnable() {
						public void run() {
							showResultNotification(e, getResources().getText(R.string.read_error));
						}
					};
					handler.post(handlerRunnable);				
				}

				// Still true only when decoding returned a SoundFile and the notification was not
				// dismissed.
				if (isWorking) {					
					final Runnable runnable = new Runnable() {
						public void run() {							
						}
					};
					
					handler.post(runnable);
										
					if(soundFile==null){		
						cleanupFiles();
						FileSaveService.this.stopSelf();
					}
				
					
					notificationBuilder.setContentTitle(getString(R.string.progress_dialog_saving));
					
					Runnable runnable2 = new Runnable() {
						public void run() {							
						}
					};
					
					handler.post(runnable2);
					
					// Rejects a missing or non-positive end and an empty or reversed range, such
					// as a start of 5,000,000 µs with an end of 3,000,000.
					if(loopEndTimeL<=0 || loopStartTimeL>=loopEndTimeL){
						Logger.logDebug(TAG, "");
						soundFile = null;
						final CharSequence message = getString(R.string.loop_position_error);
						final Exception e = new Exception("Loop Position Error");
						
						Runnable errorRunnable = new Runnable() {
							public void run() {								
								showResultNotification(e, message);
							}
						};
						handler.post(errorRunnable);											
						cleanupFiles();
						FileSaveService.this.stopSelf(lastStartId);
						return;
					}
					
					// Loop positions are in microseconds; the seconds keep their fraction
					float startTime = loopStartTimeL / 1000000f;						
					float endTime =  loopEndTimeL / 1000000f;					
					// Loop length in milliseconds plus 500, used as a fallback duration: 1,000,000
					// to 4,250,000 µs gives 3,250,000 / 1000 + 500 = 3750.
					long durationL = (loopEndTimeL - loopStartTimeL)/1000 + 500;					
					// The loop's length rounded to whole seconds: the same loop gives
					// (int)(4.25 - 1 + 0.5) = 3.
					String mDuration = String.valueOf((int) (endTime - startTime + 0.5));
					
					Logger.logInfo(TAG, "duration(sec) : "+ mDuration + ", startTime : "+ String.valueOf(startTime) + ", endTime : "+ String.valueOf(endTime));
					Logger.logInfo(TAG, "durationL : "+ String.valueOf(durationL) + ", loopStartTimeL : "+ String.valueOf(loopStartTimeL)+ ", loopEndTimeL : "+ String.valueOf(loopEndTimeL));
					
					
					// The temporary .wav is named from the title like the output; a null path is
					// reported as no unique filename.
					srcWavFilePath = FileNameUtil.buildUniqueFilePath(
							title, 
							".wav");
					if (srcWavFilePath == null) {
						soundFile = null;
						cleanupFiles();		
						final Runnable r2 = new Runnable() {
							public void run() {										
								showResultNotification(new Exception(), R.string.no_unique_filename);
							}
						};
						handler.post(r2);			
						
						FileSaveService.this.stopSelf(lastStartId);						
						return;
					}

					final File segmentWavFile = new File(srcWavFilePath);
					// Kept in the field so that cleanupFiles, called from the later failure paths
					// and the writer callbacks, deletes it.
					tempWavFile = segmentWavFile;
					try {
						// Writes only the audio between startTime and endTime seconds; this file
						// is the input of writeStream.
						soundFile.saveSegment(segmentWavFile, startTime, endTime);
					} catch (Exception e) {
						final CharSequence message;
						Exception error = e;
						soundFile = null;
						cleanupFiles();
						if (segmentWavFile.exists()) {
							segmentWavFile.delete();
						}
						lastError = e.toString();
						Logger.logDebug(TAG, lastError);

						// Only the exact system message "No space left on device" selects the
						// no-space text; every other failure gets the generic write error.
						if (e.getMessage()!= null && e.getMessage().equals("No space left on device")) {								
							message = getResources().getText(R.string.no_space_error);
						} else {
							message = getResources().getText(R.string.write_error);
						}
						
						final Exception finalError = error;
						final Runnable r2 = new Runnable() {
							public void run() {								
								showResultNotification(finalError, message);
							}
						};
						handler.post(r2);				
						
						FileSaveService.this.s_isRunning = false;
						FileSaveService.this.stopSelf(lastStartId);
						return;
					}
					soundFile = null; // release memory before file loads again																				
					
					outFilePath = FileNameUtil.buildUniqueFilePath(
							title, 
							".m4a");

					Logger.logInfo(TAG, "mOutFilePath :"+outFilePath);
					
					// This path deletes the .wav, cancels 1003 and clears s_isRunning by hand
					// rather than calling cleanupFiles.
					if (outFilePath == null) {
						if (segmentWavFile.exists()) {
							segmentWavFile.delete();
						}
						notificationManager.cancel(1003);
						Runnable r3 = new Runnable() {
							public void run() {
								showResultNotification(new Exception(), R.string.no_unique_filename);
							}
						};
						handler.post(r3);

						s_isRunning = false;
						FileSaveService.this.stopSelf();
						return;
					}					
					
					// Set only now, so from here on cleanupFiles also deletes a partial output.
					outFile = new File(outFilePath);
										
					// Each failure callback deletes both files, posts a failure and leaves
					// s_isRunning false, which also ends the progress loop.
					trackListener = new l.a() {
						
						@Override
						public void a(String errorMessage) {
							Logger.logDebug(TAG, "onExceptionThrown -> "+ errorMessage);	
							final Exception e = new Exception(errorMessage);
							cleanupFiles();

							final Runnable r = new Runnable() {
								public void run() {
									showResultNotification(e, getResources().getText(R.string.write_error));
								}
							};
							handler.post(r);

							s_isRunning = false;
						}
						
						@Override
						public void a(int trackNumber) {
							Logger.logInfo(TAG, "onTrackEnd - "+ String.format("%d", trackNumber));						
						}
						
						@Override
						public void a(boolean success) {
							Logger.logInfo(TAG, "onFinishedWriting -> "+ success);
							
							try {
								if (success) {								
									SoundFile.ProgressListener mProgressListener = new SoundFile.ProgressListener() {										
										@Override
										public boolean onProgress(double fractionComplete) {
											return true;
										}				
									};
								} else {
									cleanupFiles();
									Runnable r4 = new Runnable() {
										public void run() {
											showResultNotification(new Exception("Finish failed"), getResources().getText(R.string.write_error));								
										}
									};
									handler.post(r4);
									s_isRunning = false;
									return;
								}
							} catch (final OutOfMemoryError e) {
								e.printStackTrace();
								Logger.logDebug(TAG, e.toString());
								final Exception f = new Exception(e.toString());
								cleanupFiles();
								final Runnable r = new Runnable() {
									public void run() {
										showResultNotification(f, R.string.out_of_memory_error);

									}
								};
								handler.post(r);

								s_isRunning = false;
								return;
							} catch (final Exception e) {
								e.printStackTrace();
								Logger.logDebug(TAG, e.toString());
								cleanupFiles();
								final Runnable r = new Runnable() {
									public void run() {
										showResultNotification(e, getResources().getText(R.string.write_error));							
									}
								};
								handler.post(r);
								s_isRunning = false;
								return;
							}
									
							notificationBuilder.setContentTitle(getString(R.string.save_finishing_message));							
							
							// Prefer the real length of the written file, else the loop length
							long savedDurationL;
							try{
								j ts = new j(
										3, 
										outFilePath, 
										tempo, 
										pitch);
								savedDurationL = ts.g()/1000;													
							}catch(Exception e){
								Logger.logDebug(TAG, "testAudioPlayer -> "+ e.toString());
								savedDurationL = durationL;
							}
							
							// A true result keeps the output, deletes the .wav and replaces the
							// progress notice with the success one. A false result comes from
							// saveType 2 or 3, or from an output of 512 bytes or fewer, and goes
							// through cleanupFiles.
							if (registerSavedAudio(title, outFilePath, savedDurationL)) {
								if (segmentWavFile.exists()) {
									segmentWavFile.delete();
								}
								notificationManager.cancel(1003);
																		
								Runnable r =  new Runnable(){
									public void run() {
										showResultNotification(null, title);
									}
								};																						
								handler.post(r);
							} else {									
								cleanupFiles();
								Runnable r_error = new Runnable() {
									public void run() {
										showResultNotification(new Exception("Finish failed"), getResources().getText(R.string.write_error));								
									}
								};
								handler.post(r_error);
							}										
							
							s_isRunning = false;
							progressThread = null;										
						}

						

						@Override
						public void a(int trackNumber, double position, long timeMillis) {
							Logger.logInfo(TAG, "onProgressChanged - "+position);
							// Stream writing fills the second half of the progress bar
							progress = 50+(0.5*100.0*position);
						}
					};
					
					Runnable runnable3 = new Runnable() {
						public void run() {							
							writeStream();
						}
					};					
					
					// writeStream runs on the main thread and starts its own thread for the object
					// it builds, so the process thread ends here.
					handler.post(runnable3);
					
				} else {
					// A failed decode has already posted its failure notification and left no
					// soundFile; only a dismissed save is reported as cancelled.
					final boolean cancelled = soundFile != null;
					soundFile = null;
					s_isRunning = false;
					if (cancelled) {
						final Runnable cancelRunnable = new Runnable() {
							public void run() {									
								Toast.makeText(FileSaveService.this, R.string.save_cancel_message, Toast.LENGTH_SHORT).show();
							}
						};
						handler.post(cancelRunnable);
					}
					FileSaveService.this.stopSelf(lastStartId);
				}
			}
		};
		processThread.start();
		
        // If the process is killed, the service is not restarted with a null intent, so a lost job
        // is not retried.
        return START_NOT_STICKY;		
	}		
		
	/**
	 * Handles the delete intent of the progress notification. Clearing isWorking ends the progress
	 * loop and the decode listener's result. s_isRunning stays set until the job itself ends, since
	 * a writer already running cannot be stopped and still uses the shared path and file fields. No
	 * files are deleted here.
	 */
	BroadcastReceiver mNotiEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {  
			Logger.logInfo(TAG, "mNotiEventReceiver -> onReceive : ");
			if ((context == null) || (intent == null))
				return;
			
			String action = intent.getAction();
			Logger.logInfo(TAG, "onReceive : " + action);
			
			if("com.zendera.tcaudioaa.intent.action.filesaveservice.noti.removed".equals(action)){
				Logger.logInfo(TAG, "File Save Notification removed by user");
				isWorking = false;				
			}			
		}
	};
}
