/*
 * Runs a bound Android service that holds a playlist of audio files, plays the entry at playIndex
 * through one soundtouch player object, and keeps a foreground notification with previous,
 * play/pause, next and kill buttons. Clients drive it through the IAudioService binder, whose
 * methods mostly forward to the public methods below. Receivers registered in onCreate send
 * notification buttons, file-list refreshes, storage removal, settings changes, headset plugs and
 * phone calls into those same methods. Track changes go through loadTrack, which drops the old
 * player and builds a new one with the kept tempo and pitch, the track-end listener and the bass
 * boost state. When a track ends, trackListener picks the next step from the loop range, playMode
 * and the shuffle table.
 */
package com.zendera.tcaudioaa.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.audiofx.BassBoost;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.activity.MainActivity;
import com.zendera.tcaudioaa.activity.SettingActivity;
import com.zendera.tcaudioaa.util.ImageLoader;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.util.TimeFormatter;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * This service manages the playlist, runs the audio track and stores the index of the current audio file.
 */
public class AudioService extends Service {
	
	private static String TAG = AudioService.class.getSimpleName();
	
	/**
	 * Fraction added to or taken from the tempo by increaseTempo/decreaseTempo, recomputed from
	 * tempoInterval on each call: "10" gives 10/100 = 0.1.
	 */
	public static float tempoStep = 0.05f;
	/**
	 * Percent step as a string: the settings receiver accepts only "5" or "10", while onCreate
	 * reads the stored preference unchecked.
	 */
	public static String tempoInterval = "5";
	/**
	 * When true, a newly built player starts at the static pitch. When false, it starts at 0.0.
	 */
	public static boolean pitchKeeping = true;
	/**
	 * When true, a newly built player starts at the static tempo. When false, it starts at 1.0.
	 */
	public static boolean tempoKeeping = true;
	/**
	 * Last pitch passed through setPitch, clamped to -36..36. Static, so it survives the player
	 * being rebuilt for each track.
	 */
	public static float pitch = 0.0f;
	/**
	 * Last tempo passed through setTempo, clamped to 0.1..3.0, and reused by play and loadTrack
	 * when tempoKeeping is on.
	 */
	public static float tempo = 1.0f;
	/**
	 * Read by headsetReceiver: when false, headset broadcasts never pause playback.
	 */
	public static boolean smartPauseEnabled = true;
	
	/**
	 * Null until play or loadTrack creates one. loadTrack also leaves it null when building fails.
	 * The getters below return fixed defaults while it is null.
	 */
	com.smp.soundtouchandroid.j player;
	/**
	 * Created empty in onCreate and filled only through the binder. The refresh handler removes
	 * entries whose files are missing.
	 */
	private ArrayList<AudioFileDetailsVo> playlist;
	/**
	 * Index into playlist of the current track. The binder's setPlayIndex and loadTrack, playNext,
	 * playPrevious and the refresh handler change it; the private loadTrack does not.
	 */
	private int playIndex;
	
	/**
	 * Written only through setShuffle, which also builds mRandomTable. Shuffle navigation needs
	 * both to be set together, so both belong to this service instance.
	 */
	private boolean shuffle = false;
	/**
	 * Holds every playlist index exactly once, with the track current at shuffle time first. It
	 * exists only after setShuffle(true). It is rebuilt when a new list's index is set and when a
	 * refresh drops entries.
	 */
	private ArrayList<Integer> mRandomTable;
	
	/**
	 * Position in this array matches playMode: 0 stops after the last track, 1 repeats all, 2
	 * repeats one, 3 plays once, as trackListener handles them.
	 */
	public static final String[] PLAY_MODES = { "No", "All", "One", "OneTime"};
	/**
	 * Kept in 0..3 by the modulo in cyclePlayMode and setPlayMode, as long as callers pass
	 * non-negative modes.
	 */
	private int playMode = 0;
	
	private BassBoost bassBoost;
	
	private SharedPreferences prefs;
	
	/**
	 * The last notification built by showNotification. onConfigurationChanged reuses it to return
	 * to the foreground.
	 */
	Notification notification=null;
	
	/**
	 * Handles the three notification buttons. Each branch ends by broadcasting a refresh so bound
	 * screens can update.
	 */
	BroadcastReceiver notiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());
			
			if(context == null || intent == null){
				return;
			}
			else if("com.zendera.tcaudioaa.intent.from.noti.play".equals(intent.getAction())){
				// One button toggles: it pauses while playing and otherwise resumes or builds the
				// player.
				if(isPlaying()){
					pauseAndNotify();
				}
				else{
					playAndNotify();
				}
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
			}
			else if("com.zendera.tcaudioaa.intent.from.noti.prev".equals(intent.getAction())){
				/*
				 * 마지막까지 갔을경우 playPrevious 보다 loop 적용 먼저 하자
				 */
				if(isLoopSet()){
					seekTo(getLoopStart());
					playAndNotify();
				}
				else{
					// Passes the current playing state so a paused player stays paused on the new
					// track.
					playPrevious(isPlaying());
				}
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
			}
			else if("com.zendera.tcaudioaa.intent.from.noti.next".equals(intent.getAction())){
				// As with previous, the track loaded by playNext starts only if playback was
				// running before the press.
				playNext(isPlaying());
				clearLoop();
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
			}
		}
		
	};
	
	/**
	 * Handles a user-requested file-list refresh and four storage events. Every storage event ends
	 * the whole app.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null || intent == null){
				return;
			}
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());

			if("com.zendera.tcaudioaa.intent.action.refresh.filelist".equals(intent.getAction())) {
				Logger.logInfo(TAG, "refresh by user");
				
				// drop entries whose files are gone and keep the play index on the same track
				int reloadTrack = 0;
				// Each removal shifts the later entries down by one, so i is stepped back and
				// the entry that moved into this slot still gets checked. For example, removing
				// index 2 of [a,b,c,d] moves d into slot 2. playIndex is shifted so it stays on
				// the same track, and a playIndex of 0 is never changed.
				for(int i = 0; i < playlist.size(); i++) {
					try{
						AudioFileDetailsVo vo = playlist.get(i);
						// A second example, with playIndex 2 and entries 1 and 2 missing: at i=1
						// playIndex drops to 1, then the entry moved into slot 1 is also missing,
						// so playIndex drops to 0 and the track at 0 is reloaded.
						if(!ImageLoader.fileExists(
								vo.getPath())) {
							Logger.logDebug(TAG, "no file : " + vo.getPath());
							playlist.remove(vo);
							if(playIndex > 0) {
								if(playIndex> i) {
									playIndex--;
								}
								else if (playIndex == i) {
									playIndex--;
									reloadTrack = 1;
								}
							}
							else if (i == 0) {
								// The playing track 0 is gone: its successor, now at 0, is loaded.
								reloadTrack = 1;
							}
							i--;
						}
					}
					catch(Exception e) {
						Logger.logDebug(TAG, "refresh Exception : " + e.toString());
					}
				}
				
				// With an empty list, showing a notification would throw on get(playIndex), so the
				// service leaves foreground instead. Playback stops too: at the gone track's end,
				// trackListener would ask the empty list for a next track.
				if(null == playlist || playlist.size() <= 0) {
					resetPlayback();
					pause();
					AudioService.this.stopForeground(true);
				}
				else  {
					if(reloadTrack != 0) {
						// Loads the new track without starting it; the notification below then
						// shows it in its paused state.
						loadTrack(playIndex);
					}
					// The shuffle table may name indexes that are gone now.
					if(shuffle) {
						setShuffle(true);
					}
					showNotification(TimeFormatter.getFileName(
							playlist.get(playIndex).getPath()));
				}
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
				
			}
			else if("android.intent.action.MEDIA_UNMOUNTED".equals(intent.getAction())) {
				// The broadcast goes out first because shutdown kills this process, and nothing
				// placed after that call would run.
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.appAllKill"));
				shutdown();
			}
			else if("android.intent.action.MEDIA_REMOVED".equals(intent.getAction())) {
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.appAllKill"));
				shutdown();
			}
			else if("android.intent.action.MEDIA_BAD_REMOVAL".equals(intent.getAction())) {
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.appAllKill"));
				shutdown();
			}
			else if("android.intent.action.MEDIA_EJECT".equals(intent.getAction())) {
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.appAllKill"));
				shutdown();
			}
		}
	};
	
	/**
	 * Applies settings changes at once to the static fields that play and loadTrack read when they
	 * build the next player.
	 */
	BroadcastReceiver settingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null || intent == null){
				return;
			}
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());

			if("com.zendera.tcaudioaa.intent.from.setting.tempo.interval".equals(intent.getAction())) {
				tempoInterval = intent.getStringExtra("com.zendera.tcaudioaa.intent.key.tempo.interval");
				if(tempoInterval == null) {
					tempoInterval = "5";
				}
				else if(!tempoInterval.equalsIgnoreCase("5") &&
						!tempoInterval.equalsIgnoreCase("10")
						) {
					tempoInterval = "5";
				}
				Logger.logInfo(TAG, "tempo interval changed to " + tempoInterval + " %");
				// A new interval resets the running tempo to 1.0. Without a player, setTempo does
				// nothing.
				setTempo(1.0f);
			}
			else if("com.zendera.tcaudioaa.intent.from.setting.pitch.keeping".equals(intent.getAction())) {
				String pitchKeepinStr = intent.getStringExtra("com.zendera.tcaudioaa.intent.key.pitch.keeping");
				// Any value other than SettingActivity.pitchKeepingOn, including null, turns
				// keeping off.
				if(pitchKeepinStr != null && pitchKeepinStr.equalsIgnoreCase(SettingActivity.pitchKeepingOn)) {// On
					pitchKeeping = true;
				}
				else {
					pitchKeeping = false;
				}
				Logger.logInfo(TAG, "pitch keep : " + pitchKeeping);
			}
			else if("com.zendera.tcaudioaa.intent.from.setting.tempo.keeping".equals(intent.getAction())) {
				String tempoKeepinStr = intent.getStringExtra("com.zendera.tcaudioaa.intent.key.tempo.keeping");
				if(tempoKeepinStr != null && tempoKeepinStr.equalsIgnoreCase(SettingActivity.tempoKeepingOn)) {// On
					tempoKeeping = true;
				}
				else {
					tempoKeeping = false;
				}
				Logger.logInfo(TAG, "tempo keep : " + tempoKeeping);
			}
			else if("com.zendera.tcaudioaa.intent.from.setting.smartpause.checking".equals(intent.getAction())) {
				// A missing extra counts as enabled.
				smartPauseEnabled = intent.getBooleanExtra(
						"com.zendera.tcaudioaa.intent.key.smartpause.checking", true);
				Logger.logInfo(TAG, "smart pause check: " + smartPauseEnabled);
			}
			else if("com.zendera.tcaudioaa.intent.from.setting.screenon.checking".equals(intent.getAction())) {
				// ignored
			}
		}
		
	};
	
	/**
	 * Pauses playback on any ACTION_HEADSET_PLUG broadcast. The plug state extra is not read, so
	 * plugging in and unplugging both pause.
	 */
	BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null || intent == null){
				return;
			}
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());
			
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
			{  
				try {
				if(smartPauseEnabled && isPlaying()) {// 현재 play 중일 경우만
					pauseAndNotify();
					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
				}
				}
				catch(Exception e) {
					Logger.logDebug(TAG, "prefkey_setting_check_smartpause " + e.toString());
				}
			}    
		}
		
	};

    // binder for service clients
	private final IAudioService.Stub binder = new IAudioService.Stub() {

		@Override
		public int getAudioSessionId() throws RemoteException {
			// A session id of 0 means there is no player yet.
			return player != null ? player.a() : 0;
		}
		
		@Override
		public boolean isBassBoostEnabled() throws RemoteException {
			// This is false until setBassBoost has created an effect, and also after creating one
			// failed.
			return bassBoost == null? false : bassBoost.getEnabled();
		}
		
		@Override
		public void clearPlaylist() throws RemoteException {
			Logger.logInfo(TAG, "clearPlaylist()");
			// Only the entries are removed: playIndex and mRandomTable keep their values.
			playlist.clear();
		}

		@Override
		public void setTempo(float tempo) throws RemoteException {
			AudioService.this.setTempo(tempo);
		}

		@Override
		public void setPlayIndex(int index) throws RemoteException {
			Logger.logInfo(TAG, "setPlayIndex()");
			// Only the index is stored: nothing is loaded or played here.
			AudioService.this.playIndex = index;
			// With shuffle on, the table is rebuilt for the new list, with this track first.
			if(shuffle) {
				AudioService.this.setShuffle(true);
			}
		}

		@Override
		public void startPlayback(int mode, long startPosition, boolean modeModify,
				float pitch, double tempo, String loopArea)
				throws RemoteException {
		}

		@Override
		public void seekTo(long startPosUs) throws RemoteException {
			AudioService.this.seekTo(startPosUs);
		}

		@Override
		public void setLoopRange(long startPosUs, long endPosUs)
				throws RemoteException {
			AudioService.this.setLoopRange(startPosUs, endPosUs);
		}

		@Override
		public void addAudioFileList(List<AudioFileDetailsVo> audioFileList)
				throws RemoteException {
			Logger.logInfo(TAG, "addAudioFileList()");
			// Appends to the current list instead of replacing it. Any existing shuffle table
			// still covers only the old indexes until setPlayIndex sets the new index.
			playlist.addAll(audioFileList);
			
			for(int i=0; i<playlist.size(); i++){
				Logger.logInfo(TAG, playlist.get(i).getPath());
			}
		}

		@Override
		public void setShuffle(boolean shuffle) throws RemoteException {
			AudioService.this.setShuffle(shuffle);
		}

		@Override
		public List<AudioFileDetailsVo> getPlaylist() throws RemoteException {
			Logger.logInfo(TAG, "getAudioFileList()");
			// Hands back the service's own list object.
			return playlist;
		}

		@Override
		public void setPitch(float pitch) throws RemoteException {
			AudioService.this.setPitch(pitch);
		}

		@Override
		public void playTrack(int index) throws RemoteException {
			// Inside this stub the unqualified call resolves to the binder's loadTrack below, so
			// playIndex is updated only when the track loads. startPlayback then runs play and
			// shows the notification.
			if(loadTrack(index)) {
				AudioService.this.startPlayback(playlist.get(index).getPath(), true);
			}
		}

		@Override
		public void setLoopStart(long startPosUs) throws RemoteException {
			AudioService.this.setStartPosition(startPosUs);
		}

		@Override
		public void setBassBoost(boolean enable) throws RemoteException {
			if(player == null) return;
			// Requires a player, since the effect is bound to the player's audio session.
			AudioService.this.setBassBoost(player.a(), enable);
		}

		@Override
		public int getCurrentIndex() throws RemoteException {
			Logger.logInfo(TAG, "getPlayIndex()");
			return AudioService.this.playIndex;
		}

		@Override
		public void setLoopEnd(long endPosUs) throws RemoteException {
			AudioService.this.setEndPosition(endPosUs);
		}

		@Override
		public boolean loadTrack(int index) throws RemoteException {
			boolean loaded = false;
			if(AudioService.this.loadTrack(index)) {
				AudioService.this.playIndex = index;
				loaded = true;
			}

			return loaded;
		}

		@Override
		public void setPlayMode(int mode) throws RemoteException {
			AudioService.this.setPlayMode(mode);
		}

		@Override
		public boolean playAndNotify() throws RemoteException {
			return AudioService.this.playAndNotify();
		}
		
		@Override
		public void pauseAndNotify() throws RemoteException {
			AudioService.this.pauseAndNotify();
		}

		@Override
		public void pause() throws RemoteException {
		}

		@Override
		public void resetPlayback() throws RemoteException {
			AudioService.this.resetPlayback();
		}

		@Override
		public void playPrevious() throws RemoteException {
			// Passes the current playing state so a paused player stays paused on the new track.
			AudioService.this.playPrevious(AudioService.this.isPlaying());
		}

		@Override
		public void playNext() throws RemoteException {
			AudioService.this.playNext(AudioService.this.isPlaying());
		}

		@Override
		public long getLoopStart() throws RemoteException {
			return AudioService.this.getLoopStart();
		}

		@Override
		public long getLoopEnd() throws RemoteException {
			return AudioService.this.getLoopEnd();
		}

		@Override
		public void clearLoop() throws RemoteException {
			AudioService.this.clearLoop();
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return AudioService.this.isPlaying();
		}

		@Override
		public boolean isStopped() throws RemoteException {
			return AudioService.this.isStopped();
		}

		@Override
		public boolean isLoopSet() throws RemoteException {
			return AudioService.this.isLoopSet();
		}

		@Override
		public void decreaseTempo() throws RemoteException {
			if(player != null) {
				try {
					Logger.logInfo(TAG, "prefkey_setting_tempo_interval : " + tempoInterval);
					// A tempoInterval that does not parse is logged, and the step from the last
					// good parse is kept.
					tempoStep = Float.valueOf(tempoInterval)/100;
				}
				catch(Exception e) {
					Logger.logDebug(TAG, "prefkey_setting_tempo_interval " + e.toString());
				}
				// The current tempo is rounded to two decimals before stepping: with tempo 1.234
				// and step 0.1, "1.23" - 0.1 = 1.13. setTempo then clamps the result to 0.1..3.0.
				float newTempo = Float.parseFloat(
						String.format(Locale.US, "%.2f", player.l())) - tempoStep;
				AudioService.this.setTempo(newTempo);
			}
		}

		@Override
		public void increaseTempo() throws RemoteException {
			if(player != null) {
				
				try {
					Logger.logInfo(TAG, "prefkey_setting_tempo_interval : " + tempoInterval);
					tempoStep = Float.valueOf(tempoInterval)/100;
				}
				catch(Exception e) {
					Logger.logDebug(TAG, "prefkey_setting_tempo_interval " + e.toString());
				}
				// Same rounding as decreaseTempo: 0.95 + 0.05 gives 1.0, and anything at or past
				// 3.0 is held at 3.0 by setTempo.
				float newTempo = Float.parseFloat(
						String.format(Locale.US, "%.2f", player.l())) + tempoStep;
				AudioService.this.setTempo(newTempo);
			}
		}

		@Override
		public float getTempo() throws RemoteException {
			return AudioService.this.getTempo();
		}

		@Override
		public void decreasePitch() throws RemoteException {
			if(player != null) {
				// The pitch is rounded to one decimal before the whole step: 2.96 becomes "3.0",
				// then 2.0. setPitch keeps the result within -36..36.
				float newPitch = Float.parseFloat(
						String.format(Locale.US, "%.1f", player.i())) - 1;
				AudioService.this.setPitch(newPitch);
			}
		}

		@Override
		public void increasePitch() throws RemoteException {
			if(player != null) {
				// Same rounding as decreasePitch: 35.4 becomes 36.4, which setPitch lowers to 36.
				float newPitch = Float.parseFloat(
						String.format(Locale.US, "%.1f", player.i())) + 1;
				AudioService.this.setPitch(newPitch);
			}
		}

		@Override
		public float getPitch() throws RemoteException {
			return AudioService.this.getPitch();
		}

		@Override
		public long getDuration() throws RemoteException {
			return AudioService.this.getDuration();
		}

		@Override
		public long getPosition() throws RemoteException {
			return AudioService.this.getPosition();
		}

		@Override
		public int getPlayMode() throws RemoteException {
			return playMode;
		}
		
		@Override
		public void cyclePlayMode() throws RemoteException {
			AudioService.this.cyclePlayMode();
		}
		
		@Override
		public boolean isShuffle() throws RemoteException {
			return shuffle;
		}
	};
	
//////////////////////////////////////////////////////////////////////   Lifecycle
    
	@Override
	public void onCreate() {
		Logger.logInfo(TAG, "onCreate()");
		
		playlist = new ArrayList<AudioFileDetailsVo>();
		
		// The first filter combines the phone-state broadcast with appAllKill, so one receiver
		// instance handles calls and the kill button.
		IntentFilter iF = new IntentFilter();
		iF.addAction("com.zendera.tcaudioaa.intent.action.appAllKill");
		iF.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// This receiver also handles appAllKill, which is how the notification's kill button
		// reaches shutdown.
		phoneStateReceiver = new PhoneStateReceiver();
		registerAppReceiver(phoneStateReceiver, iF);
		
		iF = new IntentFilter();
		iF.addAction("com.zendera.tcaudioaa.intent.from.noti.play");
		iF.addAction("com.zendera.tcaudioaa.intent.from.noti.prev");
		iF.addAction("com.zendera.tcaudioaa.intent.from.noti.next");
		
		registerAppReceiver(notiReceiver, iF);
		
		iF = new IntentFilter();
		iF.addAction("com.zendera.tcaudioaa.intent.action.refresh.filelist");
		iF.addAction("android.intent.action.MEDIA_UNMOUNTED");
		iF.addAction("android.intent.action.MEDIA_REMOVED");
		iF.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
		iF.addAction("android.intent.action.MEDIA_EJECT");
		
		registerAppReceiver(mediaReceiver, iF);
		// The system's media broadcasts carry the volume's file URI, which only a filter with
		// that scheme matches.
		iF = new IntentFilter(iF);
		iF.addDataScheme("file");
		registerAppReceiver(mediaReceiver, iF);
		
		iF = new IntentFilter();
		iF.addAction("com.zendera.tcaudioaa.intent.from.setting.tempo.interval");
		iF.addAction("com.zendera.tcaudioaa.intent.from.setting.pitch.keeping");
		iF.addAction("com.zendera.tcaudioaa.intent.from.setting.tempo.keeping");
		iF.addAction("com.zendera.tcaudioaa.intent.from.setting.smartpause.checking");
		iF.addAction("com.zendera.tcaudioaa.intent.from.setting.screenon.checking");
		
		registerAppReceiver(settingReceiver, iF);
		
		iF = new IntentFilter();
		iF.addAction(Intent.ACTION_HEADSET_PLUG);
		
		registerAppReceiver(headsetReceiver, iF);
		
		// Settings are read again on each onCreate, overwriting the static fields left by an
		// earlier instance.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		tempoInterval = prefs.getString("prefkey_setting_tempo_interval", "5");
		pitchKeeping = prefs.getBoolean(
				"prefkey_setting_keep_pitch_setup",
				true
				);
		tempoKeeping = prefs.getBoolean(
				"prefkey_setting_keep_tempo_setup",
				true
				);
		smartPauseEnabled = prefs.getBoolean(
				"prefkey_setting_check_smartpause",
				true
				);
	}
	/**
	 * On TIRAMISU and later, receivers are registered as not exported, so other apps' broadcasts
	 * don't reach them; system broadcasts still do.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		Logger.logInfo(TAG, "onBind()");
		// Only binds with this exact action (case ignored); any other action gets null and the
		// bind gets no interface.
		if(intent.getAction().equalsIgnoreCase("com.zendera.tcaudioaa.service.action.audioservice")){
			return binder;
		}else{
			return null;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Dropping the foreground also clears the notification. With an empty playlist it stays
		// cleared.
		stopForeground(true);
		// A rotation does not end playback, so the last notification is put back at once.
		if(notification != null && playlist.size() > 0) {
			startForeground(R.string.remote_service_started, notification);
		}
		Logger.showToast(this, "AudioService onConfigurationChanged",
				Toast.LENGTH_LONG);
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.showToast(this, "AudioService onUnbind",
				Toast.LENGTH_LONG);
		return super.onUnbind(intent);
	}
	@Override
	public void onRebind(Intent intent) {
		Logger.showToast(this, "AudioService onRebind",
				Toast.LENGTH_LONG);
		super.onRebind(intent);
	}
	@Override
	public void onTrimMemory(int level) {
		Logger.showToast(this, "AudioService onTrimMemory",
				Toast.LENGTH_LONG);
		super.onTrimMemory(level);
	}
	@Override
	public void onLowMemory() {
		Logger.showToast(this, "AudioService onLowMemory",
				Toast.LENGTH_LONG);
		super.onLowMemory();
	}
	@Override
	public void onDestroy() {
		Logger.showToast(this, "AudioService onDestroy", Toast.LENGTH_LONG);
		this.stopForeground(true);
		
		Logger.logInfo(TAG, "unregisterReceiver()");
		// Each receiver field is set to null after unregistering, so each one is unregistered at
		// most once. The single unregisterReceiver call for mediaReceiver removes both of its
		// filters.
		if(phoneStateReceiver != null) {
			unregisterReceiver(phoneStateReceiver);
			phoneStateReceiver = null;
		}
		if(notiReceiver != null) {
			unregisterReceiver(notiReceiver);
			notiReceiver = null;
		}
		if(mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		if(settingReceiver != null) {
			unregisterReceiver(settingReceiver);
			settingReceiver = null;
		}
		if(headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		// The player's thread and the bass boost effect end with the service.
		if(player != null) {
			player.u();
			player = null;
		}
		releaseBassBoost();
		super.onDestroy();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// resetPlayback only seeks to the start; nothing here pauses the player.
		resetPlayback();
		this.stopForeground(true);
		
		Logger.showToast(this, "AudioService onTaskRemoved", Toast.LENGTH_LONG);
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo(TAG, "onStartCommand()");
		// START_NOT_STICKY: after the process is killed the system does not recreate the service
		// on its own.
		return START_NOT_STICKY;
	}
	
////////////////////////////////////////////////////////////////////// API Section
	
	public void cyclePlayMode() {
		// Wraps after the last mode: 3 becomes 4, and 4 % 4 = 0.
		playMode++;
		playMode = playMode % PLAY_MODES.length;
	}
	
	public void setPlayMode(int mode) {
		// A mode past the range wraps: 5 % 4 = 1.
		playMode = mode % PLAY_MODES.length;
	}
		
	/**
	 * Make notification instance to user its phone.
	 */	    
		void showNotification(String mediaInfo) {
			
		    // 1. Create the notification
			notification = new Notification();
			
		    // 2. Setting informations
		    notification.icon = R.drawable.ic_stat_tcaudio_trans_logo;
		    // mark as a foreground service notification
		    notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		    // 3. Create a instance of RemoteViews Apply the layout containing notification to the layout
		    RemoteViews expandView = new RemoteViews(getPackageName(), R.layout.noti_layout_remoteview);
		    
		    //set picture in imageview
		    expandView.setImageViewResource(R.id.noti_layout_thumb_img, R.drawable.ic_launcher);
		    
		    //set text in text view
		    expandView.setTextViewText(R.id.noti_layout_title_txt, mediaInfo);
		    
			
			// 3-1. 상단 롱버튼
		    Intent topIntent = new Intent(this.getApplicationContext(), MainActivity.class);
		    topIntent.putExtra("com.zendera.tcaudioaa.intent.from.where", "com.zendera.tcaudioaa.intent.from.AudioService");
		    topIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		    // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity instead of stacking
		    // another; the extra lets it tell the launch came from this notification.
		    PendingIntent valPendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, topIntent, PendingIntent.FLAG_UPDATE_CURRENT);//just above long button notification

		    expandView.setOnClickPendingIntent(R.id.noti_layout_thumb_img, valPendingIntent);
		    expandView.setOnClickPendingIntent(R.id.noti_layout_title_txt, valPendingIntent);
		    
		    	
		    // 3-2. PREV btn assign Intent
		    Intent prevIntent = new Intent("com.zendera.tcaudioaa.intent.from.noti.prev");
		    PendingIntent valPrevIntent = PendingIntent.getBroadcast(getApplicationContext(), 101, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    expandView.setImageViewResource(R.id.noti_layout_prev_imgbtn, R.drawable.ic_skipprev_black_24dp);
		    expandView.setOnClickPendingIntent(R.id.noti_layout_prev_imgbtn, valPrevIntent);
		    
		    // 3-3. PLAY btn assign Intent
		    Intent playIntent = new Intent("com.zendera.tcaudioaa.intent.from.noti.play");
		    PendingIntent valPlayIntent = PendingIntent.getBroadcast(getApplicationContext(), 103, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    expandView.setImageViewResource(R.id.noti_layout_play_pause_imgbtn, isPlaying() ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
		    expandView.setOnClickPendingIntent(R.id.noti_layout_play_pause_imgbtn, valPlayIntent);

		    // 3-4. NEXT btn assgin Intent
		    Intent nextIntent = new Intent("com.zendera.tcaudioaa.intent.from.noti.next");
		    PendingIntent valNextIntent = PendingIntent.getBroadcast(getApplicationContext(), 102, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    expandView.setImageViewResource(R.id.noti_layout_next_imgbtn, R.drawable.ic_skipnext_black_24dp);
		    expandView.setOnClickPendingIntent(R.id.noti_layout_next_imgbtn, valNextIntent);

		    // 3-5. ALL KILL btn assign Intent
		    Intent allKillIntent = new Intent("com.zendera.tcaudioaa.intent.action.appAllKill");
		    // PhoneStateReceiver receives this action and calls shutdown.
		    PendingIntent valAllKillIntent = PendingIntent.getBroadcast(getApplicationContext(), 104, allKillIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		    expandView.setOnClickPendingIntent(R.id.noti_layout_allkill_imgbtn, valAllKillIntent);
		    
		    
		    // 4. Register RemoteViews on Notification
		    notification.contentView = expandView;
	
		    // 5. Run the service in the foreground with the notification
		    startForeground(R.string.remote_service_started, notification);
		  }

	

	/**
	 * Seeks to the beginning of the track.
	 */
	public void seekToStart() {
		if(player == null) return;
		// Works without the bounds check in seekTo, so a track whose duration still reads 0 is
		// sent to 0 as well.
		player.a(0L, true);
	}

	public float getTempo() {
		float ret = 1.0f;
		if(player == null) return ret;
		// Reads the player's own tempo, which can differ from the static tempo when tempoKeeping
		// was off at build time.
		ret = player.l();
		return ret;
	}
	/**
	 * @param pitch send user selected pitch
	 */
	public void setPitch(float pitch) {
		if(player == null) return;
		// Clamps to -36..36: 40 becomes 36. Without a player the static pitch is not updated
		// either.
		if(pitch <= -36){
			AudioService.pitch = -36f;
		}
		else if(pitch >= 36){
			AudioService.pitch = 36f;
		}
		else AudioService.pitch = pitch;

		player.a(AudioService.pitch);
	}
	
	public float getPitch() {
		float ret = 0.0f;
		if(player == null) return ret;
		ret = player.i();
		return ret;
	}
	/**
	 * @param tempo send user selected tempo
	 */
	public void setTempo(float tempo) {
		if(player == null) return;
		// Clamps to 0.1..3.0: 0.05 becomes 0.1 and 3.2 becomes 3.0.
		if(tempo <= 0.1f) {
			AudioService.tempo = 0.1f;
		}
		else if(tempo >= 3.0f) {
			AudioService.tempo = 3.0f;
		}
		else {
			AudioService.tempo = tempo;
		}
		player.b(AudioService.tempo);
	}

	private void releaseBassBoost() {
		if(bassBoost != null){
			bassBoost.release();
			bassBoost = null;
		}
	}
	
	/**
	 * Always releases the current effect first, then attaches a new one to the given session with
	 * full strength (1000) when enabling or zero strength when disabling. If creation or a setting
	 * throws, the error is logged and bassBoost may stay null, which reads as disabled.
	 */
	public void setBassBoost(int audioSessionId, boolean enable) {
		try {
			Logger.logInfo(TAG, "audioSessionId : " + audioSessionId);
			
			releaseBassBoost();
			
			bassBoost = new BassBoost(0, audioSessionId);
			if(bassBoost != null) {
				if(enable) {
					bassBoost.setEnabled(true);
					BassBoost.Settings setting = bassBoost.getProperties();
					BassBoost.Settings  mySetting = new BassBoost.Settings(setting.toString());
					mySetting.strength=1000;//0~1000
					bassBoost.setProperties(mySetting);
				}
				else {
					BassBoost.Settings setting = bassBoost.getProperties();
					BassBoost.Settings  mySetting = new BassBoost.Settings(setting.toString());
					mySetting.strength=0;//0~1000
					bassBoost.setProperties(mySetting);
					bassBoost.setEnabled(false);
				}
				
				Logger.logInfo(TAG, "BassBoost.getEnabled() : " + (bassBoost.getEnabled() == true ? "TRUE" : "FALSE"));
				// debug
				if(bassBoost.getStrengthSupported() == true) {
					short value = bassBoost.getRoundedStrength();
					Logger.logInfo(TAG, "bass boost strength : " + value);
				}
			}
			else Logger.logDebug(TAG, "BassBoost is null");
		}
		catch(Exception e) {
			Logger.logDebug(TAG, "setBassBoost() : " + e.toString());
		}
	}
	
	public void seekTo(long startPosUs) {
		if(player == null) {
			return;
		}
		else if(startPosUs < 0 || startPosUs >= getDuration()) {
			return;
		}
		else{
			player.a(startPosUs, true);
		}
	}
	
	/**
	 * @param startPosUs start
	 * @param endPosUs end
	 */
	public void setLoopRange(long startPosUs, long endPosUs) {
		if(player == null) return;
		
		player.c(startPosUs);
		player.b(endPosUs);
	}

	/**
	 * With a player, it only calls s() when q() reports true. Without one, it builds a player for
	 * playIndex the same way loadTrack does, starts its thread and calls s(). Any exception is
	 * logged and the result becomes false.
	 */
	public boolean play() {
		boolean ret = true;
		try {
			Logger.logInfo("AudioService", "nPlay() -> " + playlist.get(playIndex).getPath());
			if(player != null) {
				if(player.q() == true){
					Logger.logInfo("AudioService", "nPlay() -> isPaused()");
					player.s();
				}
				else{
					Logger.logInfo("AudioService", "nPlay() -> !isPaused()");
				}
			}
			else{
				Logger.logInfo("AudioService", "nPlay() -> mPlayer == null");
				try {
					// Looper.prepare throws when this thread already has a looper; the exception
					// is only logged.
					Looper.prepare();
				}
				catch(Exception e) {
					Logger.logDebug("AudioService", "nPlay() -> Looper.prepare() -> " + e.toString());
				}
				
				float tmpTempo = tempoKeeping ? AudioService.tempo : 1.0f ;
				float tmpPitch = pitchKeeping ? AudioService.pitch : 0.0f ;

				player = new com.smp.soundtouchandroid.j(0, playlist.get(playIndex).getPath()
						, tmpTempo
						, tmpPitch
						);
				
				// The argument is read before setBassBoost releases the old effect, so the new
				// session inherits its enabled state.
				if(bassBoost != null) {// 기존 이퀄라이저 설정 적용
					setBassBoost(player.a(), bassBoost.getEnabled());
				}
				else {
					setBassBoost(player.a(), false);
				}

				// The listener is attached before the thread starts, so no track-end event can
				// arrive without it.
				player.a(trackListener);

				new Thread(player).start();
				
				player.s();
			}
		} catch (Exception e) {
			ret = false;
			Logger.logDebug("AudioService", "nPlay() -> " + e.toString());
		}
		return ret;
	}

	/**
	 * autoPlay is not read: play always runs and the notification always follows.
	 */
	private boolean startPlayback(String path, boolean autoPlay) {
		play();
		showNotification(TimeFormatter.getFileName(path));
		return true;
	}

	public boolean isPlaying() {
		// True only with a player whose q() and o() both report false. isStopped is not simply the
		// opposite: with q() true and o() false, both return false.
		return (player != null && player.q() != true && player.o() != true) ? true : false;
	}
	
	public boolean isStopped() {
		return (player == null || player.o() == true) ? true : false;
	}

	public boolean isLoopSet() {
		return player != null ? player.p() : false;
	}
	
	public long getDuration() {
		return player != null ?  player.g() : 0;
	}

	public long getPosition() {
		return player != null ?  player.h() : 0;
	}
	
	public long getLoopStart() {
		// Long.MIN_VALUE marks that there is no player, so there is no loop.
		return player != null ?  player.n() : Long.MIN_VALUE;
	}

	public long getLoopEnd() {
		return player != null ?  player.m() : Long.MIN_VALUE;
	}

	public void setStartPosition(long startPosUs) {
		if(player == null) return;
		player.c(startPosUs);
	}

	public void setEndPosition(long endPosUs) {
		if(player == null) return;
		player.b(endPosUs);
	}
	
	/*
	 * 등록된 audiofilelist 를 인덱스별로 play
	 */
	
	public boolean playAndNotify() {
		boolean played = false;
		// The notification is shown even when play returned false. With an empty playlist,
		// get(playIndex) throws.
		played = play();
		showNotification(TimeFormatter.getFileName(
				playlist.get(playIndex).getPath()));
		
		return played;
	}
	
	public void clearLoop() {
		if(player == null) return;
		player.r();
	}

	/**
	 * @param autoPlay start playback after loading the track
	 * @return always true
	 */
	public boolean playNext(boolean autoPlay) {
		int n = 0;
		if(shuffle){
			// Moves to the next slot of the shuffle table, wrapping at the end: with table
			// [2,0,3,1] and playIndex 1, i = 4 wraps to 0 and index 2 is next.
			int i = mRandomTable.indexOf(playIndex) + 1;
			i = (i >= mRandomTable.size())? 0 : i;
			n = mRandomTable.get(i);
			playIndex = n;
		}
		else{
			// In order it wraps from the last index to 0, so in a four-track list index 3 is
			// followed by 0.
			n = (playIndex + 1) >= playlist.size() ? 0 : playIndex + 1;
			playIndex = n;
		}

		// loadTrack builds the player without starting it, so it only plays when autoPlay is true
		// and the load worked. Otherwise the new track waits and the notification shows it paused.
		if(loadTrack(n) && autoPlay){
			try{
				player.s();
			}
			catch(Exception e) {
				Logger.logDebug("AudioService", "mPlayer.start() -> " + e.toString());
			}
		}
		
		showNotification(TimeFormatter.getFileName(
				playlist.get(playIndex).getPath()));
		return true;
	}
	
	/**
	 * @param autoPlay start playback after loading the track
	 * @return always true
	 */
	public boolean playPrevious(boolean autoPlay) {
		int n = 0;
		if(shuffle){

			int i = mRandomTable.indexOf(playIndex);//현재곡
			// Below 3000000 position units the previous track is chosen; past that, the same index
			// is loaded again, which restarts the current track.
			boolean toBeginning = getPosition() < 3000000;
			if(toBeginning) {
				i--;
				if(i < 0) {
					i = mRandomTable.size() - 1;
				}
			}
			n = mRandomTable.get(i);
			playIndex = n;
		}
		else{
			n = playIndex;
			boolean toBeginning = getPosition() < 3000000;
			if(toBeginning) {
				// Wraps from index 0 to the last entry: in a four-track list at position 1000000,
				// index 0 goes to 3.
				n = (n - 1) < 0 ? playlist.size() - 1 : n - 1;
			}
			playIndex = n;
		}

		if(loadTrack(n) && autoPlay){
			try{
				player.s();
			}
			catch(Exception e) {
				Logger.logDebug("AudioService", "mPlayer.start() -> " + e.toString());
			}
		}
		
		showNotification(TimeFormatter.getFileName(
				playlist.get(playIndex).getPath()));
		return true;
	}
	
	public void pause() {
		if(player == null) return;
		player.t();
	}
	
	public void pauseAndNotify() {
		pause();
		// Like playAndNotify, this calls get(playIndex) and throws on an empty playlist.
		showNotification(TimeFormatter.getFileName(
				playlist.get(playIndex).getPath()));
	}

	public void setShuffle(boolean shuffle){

		// Turning shuffle off keeps the old table; playNext and playPrevious just stop reading it.
		this.shuffle = shuffle;//false = with IN ORDER sequence
		
		if(this.shuffle){
			ArrayList<Integer> orderedArray = new ArrayList<Integer>();
			for (int i = 0; i < playlist.size(); i++) {
				orderedArray.add(i);
			}

			mRandomTable = new ArrayList<Integer>();
			// 첫 곡을 random table 에서 첫번째로 만들기
			mRandomTable.add(playIndex);
			// remove(int) removes by position, which here equals the value since the list holds
			// 0..n-1. With four tracks and playIndex 2, it leaves [0,1,3] and the table starts
			// [2].
			orderedArray.remove(playIndex);//order list 에서 1곡 제거
			
			Random random = new Random(System.currentTimeMillis());

			// Each round draws one of the remaining i indexes and moves it to the table, so every
			// index appears exactly once. The seed comes from the current time.
			for (int i = orderedArray.size(); i > 0; i--) {
				int selection = random.nextInt(i);
				mRandomTable.add(orderedArray.get(
						Math.abs(selection))
						);
				orderedArray.remove(Math.abs(selection));
			}
			
			for(int i=0; i<mRandomTable.size(); i++){
				Logger.logInfo(TAG, "mRandomTable[" + String.valueOf(i) + "] : " + String.valueOf(mRandomTable.get(i)));
			}
		}
	}
	
	public void shutdown() {
		Logger.logInfo(TAG, "shutdown()");
		// stopSelf is followed at once by killing the whole process, so the activities in this
		// process end as well.
		stopSelf();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	class PhoneStateReceiver extends BroadcastReceiver {
		/**
		 * Set only when a ring paused playback, so reaching IDLE resumes only what the call
		 * interrupted. OFFHOOK leaves it set, so an answered call also resumes once it ends.
		 */
		boolean wasRinging = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());
			
			if(context == null || intent == null){
				return;
			}
			else if("com.zendera.tcaudioaa.intent.action.appAllKill".equals(intent.getAction())){
				shutdown();
				return;
			}
			
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			intent.getExtras();
			
			Logger.logInfo(TAG, "onReceive : " + state);
			
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) { 
				if(isPlaying()){
					wasRinging = true;
					
					pauseAndNotify();
					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
				}
			} 
			else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				
				
			} 
			else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				if(wasRinging){
					wasRinging = false;
					
					playAndNotify();
					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
				}
			}
		
		}
	}

	protected PhoneStateReceiver phoneStateReceiver;

	/**
	 * Player callbacks: the first a decides what happens when a track ends; the other two only
	 * log.
	 */
	com.smp.soundtouchandroid.i trackListener = new com.smp.soundtouchandroid.i() {
		@Override
		public void a(int which) {
			Logger.logInfo(TAG, "onTrackEnd() : " + String.valueOf(which));
			
			// An active loop range wins over playMode: playback jumps back to the loop start and
			// continues.
			if(isLoopSet()) {
				seekTo(getLoopStart());
				playAndNotify();
			}
			else {
				if(playMode == 2){//2 == repeat one
					seekTo(0);
					player.s();
				} else if(playMode == 0) {//0 == play through the list, stop at the last track
					if(shuffle){
						// Stops at the end of the shuffle order: playNext(false) still wraps to
						// the table's first entry, but loads it without playing.
						if(mRandomTable.indexOf(playIndex) >= mRandomTable.size()-1){
							playNext(false);
						} else{
							playNext(true);
						}
					}
					else {
						// At the last index, playNext(false) loads index 0 without starting it, so
						// the list stops there, ready to play again.
						if(playIndex >= playlist.size() - 1){
							playNext(false);
						} else{
							playNext(true);
						}
					}
				} else if(playMode == 1){//1 == repeat all
					playNext(true);
				}
				else if(playMode == 3){//3 == play one time
					// Play-once rewinds to 0 without starting the player again and refreshes the
					// notification to match.
					seekTo(0);
					showNotification(TimeFormatter.getFileName(
							playlist.get(playIndex).getPath()));
				}
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
			}
		}
		@Override
		public void a(int progress, double timepast, long samplesprocessed) {
			Logger.logInfo(TAG, "onProgressChanged()");
		}
		@Override
		public void a(String exception) {
			Logger.logDebug(TAG, "onExceptionThrown() : " + exception);
		}
	};
	
	public void resetPlayback() {
		seekToStart();
	}
	
	/**
	 * Releases any current player, then builds a new one for index with the kept tempo and pitch,
	 * the track-end listener and the previous bass boost state, and starts its thread. It does not
	 * call s() or change playIndex; callers start playback and set the index. On any failure it
	 * returns false and player stays null.
	 */
	private boolean loadTrack(int index) {
		boolean loaded = false;
		
		if(player != null) {
			// The old player is rewound before its u() call. After that the field is cleared, so a
			// failed build below leaves no player behind.
			seekTo(0);
			player.u();
			player = null;
		}
		
		try {
			Looper.prepare();
		} catch (Exception e1) {
			Logger.logDebug("AudioService", "Looper.prepare() -> " + e1.toString());
		}
		try {
			float tmpTempo = tempoKeeping ? AudioService.tempo : 1.0f ;
			float tmpPitch = pitchKeeping ? AudioService.pitch : 0.0f ;
			
			player = new com.smp.soundtouchandroid.j(0, playlist.get(index).getPath()
					, tmpTempo
					, tmpPitch
					);
			player.a(trackListener);
			
			if(bassBoost != null) {// 기존 이퀄라이저 설정 적용
				// The enabled state is read from the old effect before setBassBoost releases it,
				// so the boost setting carries over to the new session.
				setBassBoost(player.a(), bassBoost.getEnabled());
			}
			else {
				setBassBoost(player.a(), false);
			}
			
			new Thread(player).start();
			
			loaded = true;
 		}
		catch(IllegalArgumentException e){
			e.printStackTrace();
			Logger.logDebug("AudioService", "readyForNewPlay() : file format error -> " + e.toString() + "(\uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \ud615\uc2dd\uc785\ub2c8\ub2e4)");
		}
		catch (IOException e) {
			e.printStackTrace();
			Logger.logDebug("AudioService", "readyForNewPlay() -> " + e.toString());
		}
		catch(Exception e) {
			Logger.logDebug("AudioService", "readyForNewPlay() -> " + e.toString());
		}
		return loaded;
	}
}
