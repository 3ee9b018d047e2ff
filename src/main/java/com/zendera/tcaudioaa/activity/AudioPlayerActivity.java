/*
 * Runs the player screen for an audio service reached through the IAudioService binder. onCreate
 * binds the views, attaches listeners, registers two receivers, and starts and binds AudioService.
 * Most controls write to the service and then broadcast a refresh action, and playbackReceiver
 * reads the service back to redraw titles, times, icons and loop markers. playbackHandler polls
 * the position every 200 ms while playing, and it repeats seeks while a skip button is held. Loop
 * points A and B are kept by the service in microseconds, while the section seek bar works in
 * milliseconds. Saving a section runs from SaveFileDialog through saveDialogHandler and an
 * interstitial ad to FileSaveService; a second path decodes the file on loadThread and writes a
 * WAV on saveThread.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.common.BannerVisibilityListener;
import com.zendera.tcaudioaa.customview.MySectionSeekBar;
import com.zendera.tcaudioaa.customview.SaveFileDialog;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.util.AlbumArtLoader;
import com.zendera.tcaudioaa.util.ImageLoader;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.util.MediaFileInfo;
import com.zendera.tcaudioaa.util.NetworkUtil;
import com.zendera.tcaudioaa.util.SoundFile;
import com.zendera.tcaudioaa.util.StorageUtil;
import com.zendera.tcaudioaa.util.TimeFormatter;
import com.zendera.tcaudioaa.service.AudioService;
import com.zendera.tcaudioaa.service.FileSaveService;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Position, loop points, pitch, tempo, shuffle and repeat mode all live in the service. The fields
 * here are display copies or values captured for one save, so after a write the screen is mostly
 * brought up to date by a refresh broadcast rather than by setting each view directly.
 */
public class AudioPlayerActivity extends BaseActivity {

	private static final String TAG = AudioPlayerActivity.class.getSimpleName();

	/**
	 * These are public statics, so the value last read from preferences is shared by all
	 * instances. Each rewind or fast-forward press re-reads prefkey_setting_seek_interval and
	 * recomputes the microsecond value; 3 seconds gives 3,000,000 µs. The product is computed in
	 * int, so it stays in range only for settings up to 2147 seconds.
	 */
	public static int seekIntervalSec = 3;
	public static int seekIntervalMicro = 1000 * 1000 * seekIntervalSec;

	/**
	 * Used by the extended skip buttons. It starts at 3, but their press handlers re-read
	 * prefkey_setting_seek_additional_interval, whose default is 5. With no stored setting, the
	 * micro value after the first press is 5,000,000 µs.
	 */
	public static int seekAdditionalIntervalSec = 3;
	public static int seekAdditionalIntervalMicro = 1000 * 1000 * seekAdditionalIntervalSec;

	/**
	 * Read again from prefkey_setting_loop_shift_interval on each shift click, and both loop ends
	 * move by the micro value.
	 */
	public static int loopShiftIntervalSec = 3;
	public static int loopShiftIntervalMicro = 1000 * 1000 * loopShiftIntervalSec;

	/**
	 * Read again from prefkey_setting_loop_adjust_interval on each adjust click, and only one loop
	 * end moves by the micro value.
	 */
	public static int loopAdjustIntervalSec = 3;
	public static int loopAdjustIntervalMicro = 1000 * 1000 * loopAdjustIntervalSec;

	/**
	 * One shared toast that showToast() builds on first use and then reuses by swapping in a new
	 * view.
	 */
	public static Toast toast = null;

	/**
	 * Set to this in onCreate, and used by the receivers, the favorites database calls and the
	 * toasts.
	 */
	private Context context;

	private Intent intent;
	/**
	 * The launch origin read from the intent extra. playbackReceiver acts on it once, loading and
	 * playing the current track only for the newplay value, and then clears it. onPause also
	 * clears it, so a later resume does not start playback again.
	 */
	private String fromWhere;

	/**
	 * Screen-side copy of the service playlist. The same list object is handed to PlaylistAdapter,
	 * so playbackReceiver clears and refills it in place and then only needs
	 * notifyDataSetChanged().
	 */
	private ArrayList<AudioFileDetailsVo> playlist;
	/**
	 * Set from playlist at the service's current index on each song-changed refresh. The favorites
	 * code and the save button read it, so it is null until the first such refresh.
	 */
	private AudioFileDetailsVo currentAudioFile;
	private PlaylistAdapter adapter;

	private ListView playingFileListView;
	private ImageView logoImage;
	private ImageButton backButton;
	private ImageButton playlistButton;
	private MySectionSeekBar sectionSeekBar;
	private ImageButton shuffleButton;
	private ImageButton repeatButton;
	private ImageButton prevButton, nextButton, playPauseButton, stopButton;
	private ImageButton rewButton, ffButton, rewExpButton, ffExpButton;
	private Button rewTextButton, ffTextButton, rewExpTextButton, ffExpTextButton;
	private ImageButton loopButton;
	private ImageButton speedDownButton, speedUpButton;
	private ImageButton pitchDownButton, pitchUpButton;
	private ImageButton bassBoostButton;
	private ImageButton fileSaveButton;
	private TextView loopAText;
	private TextView loopBText;
	private ImageButton loopAAdjustLeftButton;
	private ImageButton loopAAdjustRightButton;
	private ImageButton loopBAdjustLeftButton;
	private ImageButton loopBAdjustRightButton;
	private ImageButton loopShiftLeftButton;
	private ImageButton loopShiftRightButton;
	private TextView titleText;
	private TextView pitchText;
	private TextView tempoText;
	private ImageView albumArtImage;
	private TextView artistText;
	private TextView albumText;
	private ImageButton favorTagButton;
	private RelativeLayout favorTagList;
	private Button favorTagCancelButton;
	/**
	 * Index i holds the button for tag i + 1. favorTagListener maps the first four buttons to tags
	 * 1 to 4, and the fifth to removal.
	 */
	private ImageButton[] favorTagButtons = new ImageButton[5];

	private TextView durationText;
	private TextView playedDurationText;
	/**
	 * True when TimeFormatter.isOverHour() judges the track longer than an hour. In that case the
	 * played time and loop texts use formatHms() instead of formatDuration().
	 */
	private boolean useAltTimeFormat = false;

	/**
	 * Repeat mode as read from getPlayMode(). The values 0 to 3 pick the off, all, one and onetime
	 * icons.
	 */
	private int repeatType = 0;

	/**
	 * True between touch start and touch stop on the section seek bar. While it is set, the 200 ms
	 * poll leaves the bar's progress alone and shows the dragged time instead.
	 */
	private boolean isSeekBarTracking = false;

	private AudioManager audioManager;
	private SeekBar volumeSeekBar;
	private int maxVolume;
	private int currentVolume;

	private GestureDetector gestureDetector;

	/**
	 * Decoded file used by the local save path. loadThread fills it and saveThread writes from it.
	 * The error, cancel, ad-close and destroy paths set it back to null.
	 */
	private SoundFile audioProcessor;
	public ProgressDialog progressDialog;
	public Animation fadeAnimation;
	private String title;
	private File sourceFile;
	private String sourceFilePath;
	private String fileExtension;
	private String fileBaseName;
	private String errorMessage;
	private Thread loadThread;
	private Thread saveThread;
	/**
	 * Time of the last progress update, in ms. The load listener skips any update that comes
	 * within 100 ms of it.
	 */
	private long lastProgressTime;
	private boolean keepLoading;
	private boolean isDestroyed;

	/**
	 * Main-thread handler that worker threads post dialogs and toasts to. It is created at the end
	 * of onCreate, so nothing may post to it before then.
	 */
	private Handler mainHandler;

	/**
	 * Captured by the save button just before the save dialog opens: the playing state, pitch and
	 * tempo at that moment. Pitch and tempo then go into the FileSaveService intent.
	 */
	private boolean wasPlaying;
	private float pitch;
	private float tempo;
	/**
	 * Chosen by the save dialog through msg.arg1. The values 1, 2 and 3 send the output to the
	 * alarms, notifications and ringtones folders in buildOutputFilePath().
	 */
	private int mediaType;

	private InterstitialAd interstitialAd;
	private NotificationManager notificationManager;
	private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * These flags select which held skip button message 2 repeats. The handler checks them in this
	 * order and acts on the first one that is set. Each ACTION_DOWN sets its own flag and clears
	 * the opposite direction of the same size.
	 */
	boolean isRewinding;
	boolean isFastForwarding;
	boolean isRewindingExp;
	boolean isFastForwardingExp;

	public AudioFileDetailsVo blankAudioFile = new AudioFileDetailsVo();

	public final int animationDuration = 300;

	/**
	 * Sets the inherited audioService and serviceBound fields, which the handlers below test
	 * before calling the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.logInfo(TAG, "onServiceConnected() with " + name.getShortClassName());
			// asInterface() wraps the binder, so calls go through the IAudioService methods. Any
			// of those calls may throw RemoteException, which is why callers catch it.
			audioService = IAudioService.Stub.asInterface(binder);
			serviceBound = true;
			// Now that audioService is set, this broadcast lets the receiver fill the screen.
			sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logInfo(TAG, "onServiceDisconnected() with " + name.getShortClassName());
			// Handlers that test audioService for null skip their work until the next connect.
			audioService = null;
			serviceBound = false;
		}
	};

	/**
	 * Shows a storage warning toast only for the four media-removal actions. The file-list refresh
	 * action is accepted and ignored.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (context == null || intent == null) {
				return;
			}
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());

			if ("com.zendera.tcaudioaa.intent.action.refresh.filelist".equals(intent.getAction())) {
				// a file list refresh needs no handling in the player

			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
				Toast.makeText(AudioPlayerActivity.this.context, getString(R.string.no_sdcard_alert), Toast.LENGTH_LONG).show();
			} else if (Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
				Toast.makeText(AudioPlayerActivity.this.context, getString(R.string.no_sdcard_alert), Toast.LENGTH_LONG).show();
			} else if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) {
				Toast.makeText(AudioPlayerActivity.this.context, getString(R.string.no_sdcard_alert), Toast.LENGTH_LONG).show();
			} else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
				Toast.makeText(AudioPlayerActivity.this.context, getString(R.string.no_sdcard_alert), Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * One receiver for all refresh actions. The repeat-type action only redraws the repeat icon.
	 * Every other action, when isServiceBound() is true, redraws the whole player from the service.
	 */
	BroadcastReceiver playbackReceiver = new BroadcastReceiver() {

		// Runs on the main thread, so the view updates below need no posting. Every action except
		// the repeat change needs a bound service. Without one the broadcast is dropped, and the
		// song-changed broadcast sent by onServiceConnected() fills the screen later.
		@Override
		public void onReceive(Context context, Intent intent) {

			if (context == null || intent == null) {
				return;
			}

			if (intent.getAction().equalsIgnoreCase("com.zendera.tcaudioaa.intent.action.refreshByAudioService.trackend")) {
				// track end needs no extra handling
			}

			// The repeat click stores repeatType before sending this action, so the switch reads
			// the field instead of asking the service again. It also shows a short toast naming
			// the mode.
			if (intent.getAction().equalsIgnoreCase("com.zendera.tcaudioaa.intent.action.refreshByAudioService.repeattype.changed")) {

				switch (repeatType) {
				case 0:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_no_grey_24dp));
					Logger.showToast(AudioPlayerActivity.this.context, "repeat off", Toast.LENGTH_SHORT);
					break;
				case 1:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_all_orange_24dp));
					Logger.showToast(AudioPlayerActivity.this.context, "repeat all", Toast.LENGTH_SHORT);
					break;
				case 2:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_orange_24dp));
					Logger.showToast(AudioPlayerActivity.this.context, "repeat one", Toast.LENGTH_SHORT);
					break;
				case 3:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_onetime_orange_24dp));
					Logger.showToast(AudioPlayerActivity.this.context, "repeat onetime", Toast.LENGTH_SHORT);
					break;
				default:
					break;
				}
			} else if (isServiceBound()) {

				try {

					Logger.showToast(AudioPlayerActivity.this.context, "getPlayIndex() : " + audioService.getCurrentIndex(), Toast.LENGTH_SHORT);
					Logger.logInfo(TAG, "getPlayIndex() : " + audioService.getCurrentIndex());

					// For the newplay origin, the current index is loaded and played. When loading
					// fails while the playlist has entries, a can't-play toast is shown and
					// playback is paused. A null or empty playlist skips both the toast and the
					// pause.
					if (fromWhere != null && fromWhere.equalsIgnoreCase("com.zendera.tcaudioaa.intent.from.AudioListActivity.newplay")) {

						if (audioService.loadTrack(audioService.getCurrentIndex())) {

							Logger.logInfo(TAG, "mAudioService.play() call");

							audioService.playAndNotify();

						} else if (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().size() > 0) {

							Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show();

							audioService.pauseAndNotify();
						}
					}

					// Cleared right after the check, so later refreshes only redraw and never
					// reload the track.
					fromWhere = null;

					// Drop any queued poll first, so each refresh leaves at most one 200 ms
					// polling chain. It is queued again below only while isPlaying() holds.
					playbackHandler.removeMessages(1);

					// getDuration() and getPosition() return microseconds, and both are divided by
					// 1000 for the bar. A 185,000,000 µs track gives a bar max of 185,000 ms.
					long playtime = audioService.getDuration();

					long played = audioService.getPosition();

					int durationMs = (int) (playtime / 1000);
					int playedMs = (int) (played / 1000);

					sectionSeekBar.setMax(durationMs);
					sectionSeekBar.setProgress(playedMs);

					// TimeFormatter receives milliseconds here and in the other time texts below.
					durationText.setText(TimeFormatter.formatDuration(playtime / 1000, true));

					// Decided once per refresh from the duration, so the played time and the loop
					// A and B texts share one format.
					useAltTimeFormat = TimeFormatter.isOverHour(playtime / 1000);

					if (useAltTimeFormat) {
						playedDurationText.setText(TimeFormatter.formatHms(played / 1000));
					} else {
						playedDurationText.setText(TimeFormatter.formatDuration(played / 1000, true));
					}

					Logger.logInfo(TAG, "playtime getDuration long : " + playtime);
					Logger.logInfo(TAG, "playtime getPlayedDuration long : " + played);
					Logger.logInfo(TAG, "playtime getDuration int : " + durationMs);
					Logger.logInfo(TAG, "playtime getPlayedDuration int : " + playedMs);

					// Only a playing service restarts message 1. A refresh while paused or stopped
					// leaves polling off until a later refresh finds the service playing.
					if (audioService.isPlaying()) {
						playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_24dp));

						playbackHandler.sendEmptyMessage(1);

					} else {
						playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_black_24dp));
					}

					// getPlayMode() is read as the repeat type 0 to 3. Any other value
					// leaves the icon unchanged.
					repeatType = audioService.getPlayMode();

					switch (repeatType) {
					case 0:
						repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_no_grey_24dp));
						break;
					case 1:
						repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_all_orange_24dp));
						break;
					case 2:
						repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_orange_24dp));
						break;
					case 3:
						repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_onetime_orange_24dp));
						break;
					default:
						break;
					}

					// The shuffle icon follows isShuffle(), the same value the shuffle click
					// toggles.
					if (audioService.isShuffle()) {
						shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_on_orange_24dp));
					} else {
						shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_off_grey_24dp));
					}

					if (audioService.isBassBoostEnabled()) {
						bassBoostButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bass_on_orange_24x48dp));
					} else {
						bassBoostButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bass_off_grey_24x48dp));
					}

					pitchText.setVisibility(View.VISIBLE);
					// %+.0f prints a sign and no decimals. A pitch of 2.0 shows Key +2, -1.0 shows
					// Key -1, and 0.0 shows Key +0.
					pitchText.setText(String.format("Key %+.0f", Float.valueOf(audioService.getPitch())));

					tempoText.setVisibility(View.VISIBLE);
					// Two decimals: a tempo of 1.25 shows x1.25, and 0.5 shows x0.50.
					tempoText.setText(String.format("x%.2f", Float.valueOf(audioService.getTempo())));

					if (playingFileListView.getVisibility() == View.VISIBLE) {
						playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_orange_24dp));
					} else {
						playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_white_24dp));
					}

					// Reset to the previous-track icon first. The both-ends loop branch then swaps
					// in the skip-to-start icon, which matches the previous button seeking to A
					// while a loop is set.
					prevButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_skipprev_black_24dp));

					// There are three loop states here. When isLoopSet() is true, both ends are set.
					// Otherwise a positive getLoopStart() means only the start is set, and anything
					// else means there is no loop. The start is read from getLoopStart() and the
					// end from getLoopEnd(), both in µs.
					if (audioService.isLoopSet()) {

						// Both markers come from the service in µs and are divided by 1000 to
						// match the bar's ms scale.
						sectionSeekBar.setSectionStart((int) (audioService.getLoopStart() / 1000));
						sectionSeekBar.setSectionEnd((int) (audioService.getLoopEnd() / 1000));

						loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_loop_ab_orange_24dp));

						prevButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_skip_to_start_black_24dp));

						long loopStartTimeL = audioService.getLoopStart();
						long loopEndTimeL = audioService.getLoopEnd();

						if (useAltTimeFormat) {
							loopAText.setText(TimeFormatter.formatHms(loopStartTimeL / 1000));
							loopBText.setText(TimeFormatter.formatHms(loopEndTimeL / 1000));
						} else {
							loopAText.setText(TimeFormatter.formatDuration(loopStartTimeL / 1000, true));
							loopBText.setText(TimeFormatter.formatDuration(loopEndTimeL / 1000, true));
						}

						// The shift arrows are white only while looping and playing, which are
						// the same conditions under which a shift is written.
						if (audioService.isPlaying()) {
							loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_white_24dp));
							loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_white_24dp));
						} else {
							loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_grey_24dp));
							loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_grey_24dp));
						}

						// Black adjust arrows mark the one state in which loopAdjustListener acts.
						// The other two branches grey them out.
						loopAAdjustLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_black_24dp));
						loopAAdjustRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_black_24dp));

						loopBAdjustLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_black_24dp));
						loopBAdjustRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_black_24dp));

					} else if (audioService.getLoopStart() > 0) {

						sectionSeekBar.setSectionStart((int) (audioService.getLoopStart() / 1000));
						// With only A set, the B marker on the bar follows the played position.
						// The 200 ms poll keeps it moving between refreshes.
						sectionSeekBar.setSectionEnd(playedMs);

						loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_loop_a_orange_24dp));

						long loopStartTimeL = audioService.getLoopStart();

						if (useAltTimeFormat) {
							loopAText.setText(TimeFormatter.formatHms(loopStartTimeL / 1000));
						} else {
							loopAText.setText(TimeFormatter.formatDuration(loopStartTimeL / 1000, true));
						}

						loopBText.setText("B");

						loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_grey_24dp));
						loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_grey_24dp));

						loopAAdjustLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
						loopAAdjustRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));

						loopBAdjustLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
						loopBAdjustRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));

					} else {
						sectionSeekBar.setSectionStart(0);
						sectionSeekBar.setSectionEnd(0);

						loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_loop_off_grey_24dp));

						loopAText.setText("A");
						loopBText.setText("B");

						loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_grey_24dp));
						loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_grey_24dp));

						loopAAdjustLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
						loopAAdjustRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));

						loopBAdjustLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
						loopBAdjustRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));
					}

					// Only a song change refills the playlist and redraws the title and artwork.
					// Other actions leave them as they were.
					if (intent.getAction().equalsIgnoreCase("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed")) {
						Logger.logInfo(TAG, "INTENT_ACTION_REFRESH_BY_AUDIOSERVICE_SONG_CHANGED");

						playlist.clear();

						// An empty or null service playlist leaves the screen through
						// backToAudioList(), which also stops polling, and returns before the
						// favorites lookup below.
						if (audioService.getPlaylist() == null || audioService.getPlaylist().size() <= 0) {
							backToAudioList();
							return;
						}

						playlist.addAll(audioService.getPlaylist());

						adapter.notifyDataSetChanged();

						int position = audioService.getCurrentIndex();

						// The service's index is used directly on the refilled list, so it must be
						// below the service playlist's size.
						currentAudioFile = playlist.get(position);

						titleText.setText(currentAudioFile.getTitle());

						String imagePath;

						// A stored art path is used as it is. Otherwise the path is looked up by
						// album id and written back onto the item, so later refreshes skip the
						// query.
						if (currentAudioFile.getAlbumArtPath() != null && currentAudioFile.getAlbumArtPath().length() > 0) {

							imagePath = currentAudioFile.getAlbumArtPath();

							Logger.logDebug(TAG, "mCurrentAudioFile.getThumbPath().length() > 0");

						} else {

							Logger.logDebug(TAG, "mCurrentAudioFile.getThumbPath() == null");

							imagePath = AlbumArtLoader.queryAlbumArtPath(currentAudioFile.getAlbumId(), (Activity) AudioPlayerActivity.this.context);

							currentAudioFile.setAlbumArtPath(imagePath);
						}

						Logger.logDebug(TAG, "thumbPath : " + imagePath);

						// Artist and album are hidden first. Each is shown only when there is no
						// artwork and its value is non-empty.
						artistText.setVisibility(View.GONE);
						albumText.setVisibility(View.GONE);

						if (imagePath != null && imagePath.length() > 0) {
							ImageLoader.loadBitmap(imagePath, albumArtImage, context);

						} else {

							albumArtImage.setImageDrawable(getResources().getDrawable(R.drawable.img_default_album_artwork_336dp));

							if (currentAudioFile.getArtist() != null && currentAudioFile.getArtist().length() > 0) {
								artistText.setVisibility(View.VISIBLE);
								artistText.setText(currentAudioFile.getArtist());
							}

							if (currentAudioFile.getAlbum() != null && currentAudioFile.getAlbum().length() > 0) {
								albumText.setVisibility(View.VISIBLE);
								albumText.setText(currentAudioFile.getAlbum());
							}
						}
					}

					// Runs on each full refresh, not just on song changes, so the tag icon follows
					// what favorTagListener writes. The first row for the path gives the tag; no
					// row, or a failure, shows tag 0.
					try {
						ArrayList<AudioFileDetailsVo> list = new FavoriteDb(AudioPlayerActivity.this.context).query("path",
								currentAudioFile.getPath());
						if (list != null && list.size() > 0) {
							long tag = list.get(0).getTagNo();
							currentAudioFile.setTagNo(tag);

							refreshTagImg((int) tag);

						} else {
							currentAudioFile.setTagNo(0L);

							refreshTagImg(0);
						}

					} catch (Exception e) {
						Logger.logDebug(TAG, "Tag Setting Exception : " + e.toString());
						currentAudioFile.setTagNo(0L);

						refreshTagImg(0);
					}

					// Each full refresh closes the tag picker, including the refresh
					// favorTagListener sends after a pick.
					favorTagList.setVisibility(View.GONE);

				} catch (DeadObjectException e) {
					// A binder failure is logged and the rest of the redraw is skipped. The next
					// broadcast tries again.
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		}
	};

	/**
	 * Created on the main thread with the default constructor, so both messages run there and may
	 * touch views. Message 1 is the position poll, and message 2 is the repeating seek of a held
	 * skip button.
	 */
	private final Handler playbackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Starts at 0, so a rewind that would pass the start with no loop A lands at 0. For
			// example, a position of 2,000,000 µs minus 3,000,000 gives -1,000,000; neither branch
			// applies, so 0 is used.
			long destPosition = 0;

			switch (msg.what) {

			case 1:

				try {
					if (audioService != null) {
						long played;
						int durationMs;
						long playedMillis;
						// A failure reading positions is handled by sending resetPlayback() then
						// clearLoop() and broadcasting a plain refresh. Message 1 is not queued
						// again from this path.
						try {
							// Read inside its own try, so any exception, not only a binder error,
							// is handled by resetting playback and clearing the loop.
							long playtime = audioService.getDuration();

							played = audioService.getPosition();

							durationMs = (int) (playtime / 1000);
							playedMillis = played / 1000;

						} catch (Exception e) {

							Logger.logDebug(TAG, "mAudioService problem : " + e.toString());

							try {
								audioService.resetPlayback();

								audioService.clearLoop();
								sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
							} catch (DeadObjectException e1) {
								Logger.logDebug(getString(R.string.app_name), e1.getMessage());
							} catch (RemoteException e1) {
								Logger.logDebug(getString(R.string.app_name), e1.getMessage());
							} catch (Exception e1) {
								Logger.logDebug(getString(R.string.app_name), e1.getMessage());
							}
							break;
						}

						int playedMs = (int) playedMillis;

						if (audioService.isPlaying()) {

							// While the user drags, only the time text follows the bar, so the
							// poll does not pull the thumb back. getProgress() is in ms, the unit
							// TimeFormatter gets elsewhere.
							if (isSeekBarTracking) {

								if (useAltTimeFormat) {
									playedDurationText.setText(TimeFormatter.formatHms(sectionSeekBar.getProgress()));
								} else {
									playedDurationText.setText(TimeFormatter.formatDuration(sectionSeekBar.getProgress(), true));
								}

							} else {

								sectionSeekBar.setProgress(playedMs);

								if (useAltTimeFormat) {
									playedDurationText.setText(TimeFormatter.formatHms(played / 1000));
								} else {
									playedDurationText.setText(TimeFormatter.formatDuration(played / 1000, true));
								}
							}

							// while only point A is set, stretch the section up to the played position
							if (!audioService.isLoopSet() && audioService.getLoopStart() > 0 && audioService.getLoopEnd() <= 0) {
								sectionSeekBar.setSectionStart((int) (audioService.getLoopStart() / 1000));
								sectionSeekBar.setSectionEnd(playedMs);
							}

							// Polling continues every 200 ms only while isPlaying() holds.
							sendMessageDelayed(obtainMessage(1), 200);
							break;
						}

						// Once not playing, a played position at or past the total sends
						// resetPlayback() once and stops polling.
						if (playedMs >= durationMs) {

							// For a 185,000 ms track that has stopped at 185,000 ms, playback is
							// reset and any queued poll is removed.
							audioService.resetPlayback();

							removeMessages(1);

							Logger.showToast(context, "playedDuration >= duration", Toast.LENGTH_SHORT);
						}

						// Sent whether or not the end was reached. Its refresh removes message 1
						// and does not queue it again, because the service is not playing.
						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
					}
				} catch (RemoteException e) {
					Logger.logDebug(TAG, e.toString());
					e.printStackTrace();
				}

				break;

			case 2:

				try {

					// Holding is driven by the flags, not by the message contents. ACTION_UP
					// clears the flag and removes the pending message 2, so no further repeat
					// runs.
					if (isRewinding) {

						long targetPosition = audioService.getPosition() - seekIntervalMicro;

						Logger.logInfo(getString(R.string.app_name), "rew destPosition(" + String.valueOf(targetPosition) + ")");

						// A set loop A acts as a floor. With A at 10,000,000 µs and a target of
						// 8,000,000 µs, the seek goes to 10,000,000.
						if (audioService.getLoopStart() > 0 && targetPosition < audioService.getLoopStart()) {
							destPosition = audioService.getLoopStart();
						} else if (targetPosition > 0) {
							destPosition = targetPosition;
						}

						// The seek is sent only while isPlaying() holds. The message is queued
						// again either way.
						if (audioService.isPlaying()) {
							audioService.seekTo(destPosition);
							audioService.playAndNotify();
						}

						// Repeats every 300 ms for as long as the flag stays set.
						sendMessageDelayed(obtainMessage(2), 300);
						break;
					}

					if (isFastForwarding) {
						// Forward seeks have no upper clamp, so the target is passed to the
						// service even when it lies past the duration.
						long targetPosition = audioService.getPosition() + seekIntervalMicro;

						Logger.logInfo(getString(R.string.app_name), "ff destPosition(" + String.valueOf(targetPosition) + ")");

						if (audioService.isPlaying()) {
							audioService.seekTo(targetPosition);
							audioService.playAndNotify();
						}

						sendMessageDelayed(obtainMessage(2), 300);
						break;
					}

					if (isRewindingExp) {

						long targetPosition = audioService.getPosition() - seekAdditionalIntervalMicro;

						Logger.logInfo(getString(R.string.app_name), "rew exp destPosition(" + String.valueOf(targetPosition) + ")");

						if (audioService.getLoopStart() > 0 && targetPosition < audioService.getLoopStart()) {
							destPosition = audioService.getLoopStart();
						} else if (targetPosition > 0) {
							destPosition = targetPosition;
						}

						if (audioService.isPlaying()) {
							audioService.seekTo(destPosition);
							audioService.playAndNotify();
						}

						sendMessageDelayed(obtainMessage(2), 300);
						break;
					}

					if (isFastForwardingExp) {

						long targetPosition = audioService.getPosition() + seekAdditionalIntervalMicro;

						Logger.logInfo(getString(R.string.app_name), "ff exp destPosition(" + String.valueOf(targetPosition) + ")");

						if (audioService.isPlaying()) {
							audioService.seekTo(targetPosition);
							audioService.playAndNotify();
						}

						sendMessageDelayed(obtainMessage(2), 300);
					}

				} catch (RemoteException e) {
					Logger.logDebug(TAG, e.getMessage());
					e.printStackTrace();
				}

				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Attached to the album art through its touch listener. Only flings act.
	 */
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
			boolean handled;
			// A fling that moves more than 250 px vertically is not treated as a swipe and is
			// reported as unhandled.
			if (Math.abs(downEvent.getY() - upEvent.getY()) > 250.0f) {
				handled = false;
			} else {
				// A left swipe needs the finger to travel more than 120 px to the left at more
				// than 200 px/s. For example, down at x 500 and up at x 300 gives 200 px, which
				// plays the next track with the loop cleared.
				if (downEvent.getX() - upEvent.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
					Logger.logInfo(TAG, "Left Swipe");
					try {
						audioService.playNext();
						audioService.clearLoop();
						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}
				} else if (upEvent.getX() - downEvent.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
					// The right swipe uses the same thresholds mirrored. It goes to the previous
					// track from its start and keeps the playing state.
					Logger.logInfo(TAG, "Right Swipe");
					try {
						// The playing state is read before clearLoop() and the skip. playAndNotify() is
						// sent afterwards only when playback was running.
						boolean playing = audioService.isPlaying();
						audioService.clearLoop();
						audioService.seekTo(0L);
						audioService.playPrevious();
						if (playing) {
							audioService.playAndNotify();
						}
						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}
				}
				// Any fling within the vertical limit is reported as handled, even one too short
				// or too slow to skip.
				handled = true;
			}
			return handled;
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}

		@Override
		public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	};

	/**
	 * Expects msg.obj to be the title as a CharSequence and arg1 to be the media type. It starts
	 * an ad load when online and then decodes the file at sourceFilePath. A null obj throws on
	 * toString().
	 */
	Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			CharSequence title = (CharSequence) msg.obj;

			mediaType = msg.arg1;

			ensureNetworkAvailable();
			loadAudioFile(title.toString());
		}
	};

	/**
	 * Receives the message that the save button hands to SaveFileDialog. With a title, it records
	 * the media type and title and calls showInterstitialAd(). A message with no title does
	 * nothing.
	 */
	Handler saveDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			CharSequence title = (CharSequence) msg.obj;

			if (title != null) {

				mediaType = msg.arg1;

				AudioPlayerActivity.this.title = title.toString();

				// Saving does not start here; onAdLeftApplication() starts FileSaveService.
				showInterstitialAd();

			}
		}
	};

	/**
	 * Moves both loop ends by the shift interval, keeping the loop length when an end meets the
	 * start or the end of the track. The buttons act only while isLoopSet() is true.
	 */
	View.OnClickListener loopShiftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.loop_shift_left_imgbtn) {

				try {
					if (audioService != null && audioService.isLoopSet()) {

						try {
							// Re-read on each click. A value that does not parse keeps the
							// previous interval, because the exception is caught before the micro
							// value is recomputed.
							String seekInterval = prefs.getString("prefkey_setting_loop_shift_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_loop_shift_interval : " + seekInterval);
							loopShiftIntervalSec = Integer.valueOf(seekInterval);
							loopShiftIntervalMicro = 1000 * 1000 * loopShiftIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_loop_shift_interval " + e.toString());
						}
						long loopStartTimeL = audioService.getLoopStart();
						long loopEndTimeL = audioService.getLoopEnd();

						// Worked case: A is 2,000,000 µs, B is 10,000,000 µs and the interval is
						// 3,000,000 µs. A would become -1,000,000, so B becomes 10,000,000 -
						// 3,000,000 + 1,000,000 = 8,000,000 and A becomes 0. With A at 5,000,000
						// instead, both ends simply drop by 3,000,000.
						long newStartTimeL = loopStartTimeL - loopShiftIntervalMicro;

						if (newStartTimeL > 0) {
							loopEndTimeL -= loopShiftIntervalMicro;
						} else {
							// keep the loop length when point A hits the start
							loopEndTimeL = loopEndTimeL - loopShiftIntervalMicro + Math.abs(newStartTimeL);
							newStartTimeL = 0;
						}

						long playedDuration = audioService.getPosition();

						// A paused service is not changed at all, because the shift happens only
						// while playing. The broadcast below redraws in both cases.
						if (audioService.isPlaying()) {

							// setLoopEnd() takes the new end and setLoopStart() the new
							// start. The loop button and the adjust buttons use the same pairing.
							audioService.setLoopEnd(loopEndTimeL);

							// B is written before this check, so the seek compares against the new
							// end. A position at or past the new end jumps back to the new A.
							if (playedDuration >= loopEndTimeL) {
								audioService.seekTo(newStartTimeL);
							}

							audioService.setLoopStart(newStartTimeL);
							audioService.playAndNotify();
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
					}

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}

			} else if (v.getId() == R.id.loop_shift_right_imgbtn) {

				try {
					if (audioService != null && audioService.isLoopSet()) {
						Logger.logInfo(TAG, "mAudioService.isLooping()");

						try {
							String seekInterval = prefs.getString("prefkey_setting_loop_shift_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_loop_shift_interval : " + seekInterval);
							loopShiftIntervalSec = Integer.valueOf(seekInterval);
							loopShiftIntervalMicro = 1000 * 1000 * loopShiftIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_loop_shift_interval " + e.toString());
						}
						long loopStartTimeL = audioService.getLoopStart();
						long loopEndTimeL = audioService.getLoopEnd();

						// Worked case with a 180,000,000 µs track: A is 170,000,000, B is
						// 178,000,000 and the interval is 3,000,000. B would become 181,000,000,
						// so A becomes 173,000,000 - 2,000,000 = 171,000,000 and B becomes
						// 179,000,000. The loop keeps its 8 seconds and ends one second before the
						// track end.
						long newEndTimeL = loopShiftIntervalMicro + loopEndTimeL;
						long trackDuration = audioService.getDuration();

						if (newEndTimeL < trackDuration) {
							loopStartTimeL = loopShiftIntervalMicro + loopStartTimeL;
						} else {
							// keep the loop length when point B hits the end
							loopStartTimeL = loopShiftIntervalMicro + loopStartTimeL
									- Math.abs(newEndTimeL - trackDuration + 1000000L);
							newEndTimeL = trackDuration - 1000000L;
						}

						long playedDuration = audioService.getPosition();

						if (audioService.isPlaying()) {

							audioService.setLoopEnd(newEndTimeL);

							// After the move to the right, a position before the new A jumps
							// forward to it.
							if (playedDuration < loopStartTimeL) {
								audioService.seekTo(loopStartTimeL);
							}

							audioService.setLoopStart(loopStartTimeL);

							audioService.playAndNotify();
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
					}

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}

		}
	};

	/**
	 * Each button moves one loop end by the adjust interval, within clamps. Unlike the shift
	 * buttons, the new value is written whether or not isPlaying() holds, and playAndNotify() is sent
	 * only while it does.
	 */
	View.OnClickListener loopAdjustListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.loop_a_adjust_left_imgbtn) {

				try {
					if (audioService != null && audioService.isLoopSet()) {
						Logger.logInfo(TAG, "mAudioService.isLooping()");

						try {
							String seekInterval = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval : " + seekInterval);
							loopAdjustIntervalSec = Integer.valueOf(seekInterval);
							loopAdjustIntervalMicro = 1000 * 1000 * loopAdjustIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval " + e.toString());
						}
						long loopStartTimeL = audioService.getLoopStart();
						audioService.getLoopEnd();

						// A moves left by the interval and stops at 0. For example, A at 2,000,000
						// µs with a 3,000,000 µs step becomes 0.
						long newStartTimeL = loopStartTimeL - loopAdjustIntervalMicro;

						if (newStartTimeL <= 0) {
							newStartTimeL = 0;
						}

						long playedDuration = audioService.getPosition();

						// Both branches write A and seek into the loop when the position is before
						// it. Only the playAndNotify() call differs between them.
						if (audioService.isPlaying()) {
							audioService.setLoopStart(newStartTimeL);
							if (playedDuration < newStartTimeL) {
								audioService.seekTo(newStartTimeL);
							}
							audioService.playAndNotify();

						} else {
							audioService.setLoopStart(newStartTimeL);
							if (playedDuration < newStartTimeL) {
								audioService.seekTo(newStartTimeL);
							}
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
					}

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}

			} else if (v.getId() == R.id.loop_a_adjust_right_imgbtn) {

				try {
					if (audioService != null && audioService.isLoopSet()) {
						Logger.logInfo(TAG, "mAudioService.isLooping()");

						try {
							String seekInterval = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval : " + seekInterval);
							loopAdjustIntervalSec = Integer.valueOf(seekInterval);
							loopAdjustIntervalMicro = 1000 * 1000 * loopAdjustIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval " + e.toString());
						}
						long loopStartTimeL = audioService.getLoopStart();
						long loopEndTimeL = audioService.getLoopEnd();

						long newStartTimeL = loopAdjustIntervalMicro + loopStartTimeL;

						// A may not reach B. With A at 5,000,000, B at 7,000,000 and a 3,000,000
						// step, A would become 8,000,000, so it is clamped to 6,000,000, one
						// second before B.
						if (newStartTimeL >= loopEndTimeL) {
							newStartTimeL = loopEndTimeL - 1000000L;
						}

						long playedDuration = audioService.getPosition();

						if (audioService.isPlaying()) {
							audioService.setLoopStart(newStartTimeL);
							if (playedDuration < newStartTimeL) {
								audioService.seekTo(newStartTimeL);
							}
							audioService.playAndNotify();

						} else {
							audioService.setLoopStart(newStartTimeL);
							if (playedDuration < newStartTimeL) {
								audioService.seekTo(newStartTimeL);
							}
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
					}

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}

			} else if (v.getId() == R.id.loop_b_adjust_left_imgbtn) {

				try {
					if (audioService != null && audioService.isLoopSet()) {
						Logger.logInfo(TAG, "mAudioService.isLooping()");

						try {
							String seekInterval = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval : " + seekInterval);
							loopAdjustIntervalSec = Integer.valueOf(seekInterval);
							loopAdjustIntervalMicro = 1000 * 1000 * loopAdjustIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval " + e.toString());
						}
						long loopStartTimeL = audioService.getLoopStart();
						long loopEndTimeL = audioService.getLoopEnd();

						long newEndTimeL = loopEndTimeL - loopAdjustIntervalMicro;

						// B stays at least one second after A. With B at 7,000,000, A at 5,000,000
						// and a 3,000,000 step, B would become 4,000,000, so it is clamped to
						// 6,000,000.
						if (newEndTimeL <= loopStartTimeL) {
							newEndTimeL = loopStartTimeL + 1000000L;
						}

						// Moving B sends no seek; only the end value is written.
						if (audioService.isPlaying()) {
							audioService.setLoopEnd(newEndTimeL);
							audioService.playAndNotify();

						} else {
							audioService.setLoopEnd(newEndTimeL);
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
					}

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}

			} else if (v.getId() == R.id.loop_b_adjust_right_imgbtn) {

				try {
					if (audioService != null && audioService.isLoopSet()) {
						Logger.logInfo(TAG, "mAudioService.isLooping()");

						try {
							String seekInterval = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval : " + seekInterval);
							loopAdjustIntervalSec = Integer.valueOf(seekInterval);
							loopAdjustIntervalMicro = 1000 * 1000 * loopAdjustIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval " + e.toString());
						}
						audioService.getLoopStart();
						long loopEndTimeL = audioService.getLoopEnd();

						long newEndTimeL = loopAdjustIntervalMicro + loopEndTimeL;
						long trackDuration = audioService.getDuration();

						// B stops one second before the track end. In a 180,000,000 µs track,
						// 178,000,000 plus 3,000,000 becomes 179,000,000.
						if (newEndTimeL >= trackDuration) {
							newEndTimeL = trackDuration - 1000000L;
						}

						if (audioService.isPlaying()) {
							audioService.setLoopEnd(newEndTimeL);
							audioService.playAndNotify();

						} else {
							audioService.setLoopEnd(newEndTimeL);
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
					}

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}

		}
	};

	/**
	 * Each pick first deletes the path's favorite row through removeFavoriteTag() and then adds
	 * the chosen tag. The fifth button leaves the entry removed. The refresh broadcast then
	 * redraws the tag icon from the database.
	 */
	View.OnClickListener favorTagListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			removeFavoriteTag(currentAudioFile);

			switch (v.getId()) {

			case R.id.player_favor_tag_1:
				addFavoriteTag(currentAudioFile, 1L);
				break;
			case R.id.player_favor_tag_2:
				addFavoriteTag(currentAudioFile, 2L);
				break;
			case R.id.player_favor_tag_3:
				addFavoriteTag(currentAudioFile, 3L);
				break;
			case R.id.player_favor_tag_4:
				addFavoriteTag(currentAudioFile, 4L);
				break;
			case R.id.player_favor_tag_5:
				removeFavoriteTag(currentAudioFile);
				break;
			default:
				break;
			}

			favorTagList.setVisibility(View.GONE);

			sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

		}

	};

	/**
	 * Builds an output path for a saved section from the storage root, a folder picked by
	 * mediaType, a cleaned title and the extension. A numeric suffix is added when the name is
	 * taken. Returns null when no free name is found.
	 */
	private String buildOutputFilePath(CharSequence title, String extension) {

		String parentdir = Environment.getExternalStorageDirectory().getPath();

		// Makes sure exactly one slash comes before the folder is appended.
		if (!parentdir.endsWith("/"))
			parentdir += "/";

		String subdir;

		// The values 1 to 3 pick the system media folders. Any other value, including 0, uses the
		// fixed default folder name.
		switch (mediaType) {
		case 1:
			subdir = "media/audio/alarms/";
			break;
		case 2:
			subdir = "media/audio/notifications/";
			break;
		case 3:
			subdir = "media/audio/ringtones/";
			break;
		default:
			subdir = "TC\u590d\u8bfb\u64ad\u653e\u5668/";
			break;
		}

		String parentdirname = parentdir + subdir;

		// Make sure the directory exists
		File parentdirFile = new File(parentdirname);

		// If the folder can neither be created nor found, the storage root itself is used.
		parentdirFile.mkdirs();

		if (parentdirFile.isDirectory()) {
			parentdir = parentdirname;
		}

		String cleanTitle = "";

		// Letters, digits and dots are kept. Any space or whitespace character becomes a plain
		// space, a '/' becomes '_' so that the file stays in its folder, and every other
		// character is kept as it is.
		for (int i = 0; i < title.length(); i++) {
			if (Character.isLetterOrDigit(title.charAt(i))) {
				cleanTitle += title.charAt(i);
			} else if (Character.isSpaceChar(title.charAt(i))) {
				cleanTitle += " ";
			} else if (Character.isWhitespace(title.charAt(i))) {
				cleanTitle += " ";
			} else if (title.charAt(i) == '.') {
				cleanTitle += ".";
			} else if (title.charAt(i) == '/') {
				cleanTitle += "_";
			} else {
				cleanTitle += title.charAt(i);
			}
		}

		// Try to make the filename unique
		String path = null;
		// Tries title.wav, then title_1.wav up to title_99.wav. If all 100 names open for reading,
		// path stays null and saveLoop reports no_unique_filename.
		for (int i = 0; i < 100; i++) {
			String testPath;
			if (i > 0)
				testPath = parentdir + cleanTitle + "_" + i + extension;
			else
				testPath = parentdir + cleanTitle + extension;

			try {
				// Any failure to open the file counts as the name being free, not only a missing
				// file.
				RandomAccessFile f = new RandomAccessFile(new File(testPath), "r");
				f.close();
			} catch (Exception e) {
				// Good, the file didn't exist
				path = testPath;
				break;
			}
		}

		return path;
	}

	/**
	 * The full trace as text, used when showResultDialog logs an error.
	 */
	private String getStackTraceString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Saves the loop section as a WAV from the decoded audioProcessor, which must be set before
	 * this is called. It runs on the main thread after a successful load and reads the loop from
	 * the service. It shows a spinner and an ongoing notification, writes the file on saveThread,
	 * and then hands the new file to FileSaveService.
	 */
	private void saveLoop(final CharSequence sequence) {

		long loopStartTimeL, loopEndTimeL;

		try {
			loopStartTimeL = audioService.getLoopStart();
			loopEndTimeL = audioService.getLoopEnd();

			// With no loop end, the whole track is taken, from 0 to getDuration().
			if (loopEndTimeL <= 0) {
				loopStartTimeL = 0;
				loopEndTimeL = audioService.getDuration();
			}

		} catch (RemoteException e1) {
			// A binder failure while reading the loop shows a dialog with the exception text and
			// drops the decoded file.
			final Exception error = e1;
			Logger.logDebug(TAG, e1.toString());
			audioProcessor = null;
			final CharSequence message = e1.toString();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					showResultDialog(error, message);
				}
			};
			mainHandler.post(runnable);
			return;
		}

		// Needs a positive end after the start. Otherwise the loop_position_error dialog is shown.
		if (loopEndTimeL > 0 && loopStartTimeL < loopEndTimeL) {
			// The division is done in float, so the seconds keep their fraction: 12,700,000 µs
			// gives 12.7 s.
			final float startTime = loopStartTimeL / 1000000f;
			final float endTime = loopEndTimeL / 1000000f;

			// add 1/2 to force rounding up
			final int duration = (int) (endTime - startTime + 0.5);

			// This is the length in ms plus 500. A at 2,000,000 µs and B at 12,700,000 µs give
			// 10,700 + 500 = 11,200, while the rounded seconds above give (int)(10.7 + 0.5) = 11.
			final long durationL = (loopEndTimeL - loopStartTimeL) / 1000L + 500L;

			Logger.logInfo(TAG, "duration(sec) : " + String.valueOf(duration) + ", startTime : " + String.valueOf(startTime)
					+ ", endTime : " + String.valueOf(endTime));
			Logger.logInfo(TAG, "durationL : " + String.valueOf(durationL) + ", loopStartTimeL : " + String.valueOf(loopStartTimeL)
					+ ", loopEndTimeL : " + String.valueOf(loopEndTimeL));

			Toast.makeText(getApplicationContext(), "이미 작업이 진행중입니다.", Toast.LENGTH_SHORT).show();

			// Notification 1003 is the ongoing progress entry. Each exit of saveThread cancels it
			// before posting its result.
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			final Notification.Builder notificationBuilder = new Notification.Builder(this);

			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			notificationBuilder.setTicker(getString(R.string.save_start_message));
			notificationBuilder.setWhen(System.currentTimeMillis());
			notificationBuilder.setContentTitle(getResources().getString(R.string.progress_dialog_saving));
			notificationBuilder.setContentText(getString(R.string.save_start_message));
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setProgress(0, 0, true);
			notificationBuilder.setOngoing(true);

			// Not cancelable, so the spinner stays until saveThread dismisses it on success or
			// failure.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(R.string.progress_dialog_saving);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();

			saveThread = new Thread() {
				@Override
				public void run() {

					Exception error = null;

					// Posted from the worker thread, before the output path is chosen.
					notificationManager.notify(1003, notificationBuilder.build());

					final String outPath = buildOutputFilePath(sequence, ".wav");
					if (outPath == null) {
						audioProcessor = null;
						progressDialog.dismiss();
						notificationManager.cancel(1003);
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								showErrorResource(new Exception(), R.string.no_unique_filename);
								notifyErrorResource(new Exception(), R.string.no_unique_filename);
							}
						};
						mainHandler.post(runnable);
					} else {

						File outFile = new File(outPath);
						try {

							// saveSegment() takes the float second values computed above.
							audioProcessor.saveSegment(outFile, startTime, endTime);

						} catch (Exception e) {

							audioProcessor = null;

							progressDialog.dismiss();

							notificationManager.cancel(1003);

							// A failed write removes any partial file, so the name is free for the
							// next try.
							if (outFile.exists()) {
								outFile.delete();
							}

							errorMessage = e.toString();

							AudioPlayerActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Logger.logDebug(TAG, errorMessage);
								}
							});

							CharSequence text;
							// Only an exception whose message is exactly "No space left on device"
							// maps to no_space_error. Any other failure shows write_error.
							if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
								text = getResources().getText(R.string.no_space_error);
							} else {
								text = getResources().getText(R.string.write_error);
								error = e;
							}
							final Exception finalError = error;
							final CharSequence message = text;
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									showResultDialog(finalError, message);
									showResultNotification(finalError, message);
								}
							};
							mainHandler.post(runnable);
							return;
						}

						// On success the decoded audio is released, and FileSaveService receives
						// the written path, both duration forms, tempo and pitch.
						audioProcessor = null;
						progressDialog.dismiss();

						notificationManager.cancel(1003);

						Intent intent = new Intent(getApplicationContext(), FileSaveService.class);
						intent.setAction("com.zendera.tcaudioaa.service.action.filesaveservice");
						intent.putExtra("com.zendera.tcaudioaa.intent.key.title.charsequence", sequence);
						intent.putExtra("com.zendera.tcaudioaa.intent.key.filepath.string", outPath);
						intent.putExtra("com.zendera.tcaudioaa.intent.key.duration.sec.int", duration);
						intent.putExtra("com.zendera.tcaudioaa.intent.key.duration.long", durationL);
						intent.putExtra("com.zendera.tcaudioaa.intent.key.tempo.float", tempo);
						intent.putExtra("com.zendera.tcaudioaa.intent.key.pitch.float", pitch);

						startService(intent);
					}
				}
			};

			saveThread.start();
		} else {
			Logger.logDebug(TAG, "");
			audioProcessor = null;
			final CharSequence message = getString(R.string.loop_position_error);
			final Exception error = new Exception("Loop Position Error");
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					showResultDialog(error, message);
				}
			};
			mainHandler.post(runnable);
		}

	}

	private void showErrorResource(Exception e, int messageResId) {
		showResultDialog(e, getResources().getText(messageResId));
	}

	/**
	 * A non-null error picks the failure title and logs the full trace; null picks the success
	 * title. The OK button only closes the dialog, which cannot be dismissed any other way.
	 */
	private void showResultDialog(Exception error, CharSequence message) {
		CharSequence title;
		if (error != null) {
			Logger.logDebug(TAG, "Error: " + message);
			Log.e(TAG, getStackTraceString(error));
			title = getResources().getText(R.string.alert_title_failure);
		} else {
			Logger.logInfo(TAG, "Success: " + message);
			title = getResources().getText(R.string.alert_title_success);
		}

		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(false).show();
	}

	/**
	 * Blocks the calling thread until the worker ends. An interrupt ends the wait silently.
	 */
	private void waitForThread(Thread thread) {
		if (thread != null && thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private void notifyErrorResource(Exception e, int messageResId) {
		showResultNotification(e, getResources().getText(messageResId));
	}

	/**
	 * Uses id 1002 for failures, which are removed when tapped, and 1001 for success, which stays
	 * until cleared. A new result replaces the earlier one with the same id.
	 */
	private void showResultNotification(Exception error, CharSequence message) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(this);

		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setWhen(System.currentTimeMillis());

		if (error != null) {
			Logger.logDebug(TAG, "Error: " + message);
			CharSequence title = getResources().getText(R.string.alert_title_failure);

			builder.setTicker(title);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setAutoCancel(true);

			notificationManager.notify(1002, builder.build());

		} else {
			Logger.logInfo(TAG, "Success: " + message);
			CharSequence title = getResources().getText(R.string.alert_title_success);

			builder.setTicker(title);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setAutoCancel(false);

			notificationManager.notify(1001, builder.build());
		}

	}

	/**
	 * Decodes the file at sourceFilePath, which the save button sets, on loadThread behind a
	 * cancelable progress dialog. On success it posts showSaveConfirmDialog(); each failure posts
	 * an error dialog instead.
	 */
	private void loadAudioFile(String title) {

		this.title = title;

		sourceFile = new File(sourceFilePath);

		lastProgressTime = ImageLoader.nowMillis();

		// The flag holds true while loading should go on. The progress listener returns it on
		// every call, and only the dialog's cancel sets it false. The check after the load reads it again to
		// choose between the save prompt and the cancel toast.
		keepLoading = true;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.progress_dialog_preparing);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.logInfo(TAG, "mProgressDialog.onCancel()");
				keepLoading = false;
			}
		});
		progressDialog.show();

		final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
			@Override
			public boolean onProgress(double fractionComplete) {
				long now = ImageLoader.nowMillis();
				// Throttled to one update per 100 ms. With the dialog's default max of 100, a
				// fraction of 0.42 shows 42.
				if (now - lastProgressTime > 100) {
					progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
					lastProgressTime = now;
				}
				return keepLoading;
			}
		};

		// The decode and each dismissal run on this thread, while dialogs and toasts are posted to
		// the main thread.
		loadThread = new Thread() {
			@Override
			public void run() {
				try {
					audioProcessor = SoundFile.create(sourceFile.getAbsolutePath(), listener);

					// A null result names the extension in the error. song.MP3 splits into song
					// and mp3, giving bad_extension_error plus mp3; a name with no dot gives
					// no_extension_error.
					if (audioProcessor == null) {
						progressDialog.dismiss();
						String[] components = sourceFile.getName().toLowerCase().split("\\.");
						String err;
						if (components.length < 2) {
							err = getResources().getString(R.string.no_extension_error);
						} else {
							err = getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
						}
						final String finalErr = err;
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								showResultDialog(new Exception(), finalErr);
							}
						};
						mainHandler.post(runnable);
						return;
					}
				} catch (final OutOfMemoryError e) {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
					// It maps to out_of_memory_error, while file-not-found and other exceptions
					// map to read_error.
					audioProcessor = null;
					progressDialog.dismiss();
					e.printStackTrace();

					errorMessage = "OutOfMemoryError -> " + e.toString();

					final Exception exception = new Exception(e.toString());

					AudioPlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.logDebug(TAG, errorMessage);
						}
					});

					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							showErrorResource(exception, R.string.out_of_memory_error);
						}
					};

					mainHandler.post(runnable);
					return;
				} catch (final FileNotFoundException e) {
					audioProcessor = null;
					progressDialog.dismiss();
					e.printStackTrace();

					errorMessage = "FileNotFoundException -> " + e.toString();

					AudioPlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.logDebug(TAG, errorMessage);
						}
					});

					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							showResultDialog(e, getResources().getText(R.string.read_error));
						}
					};
					mainHandler.post(runnable);
					return;
				} catch (final Exception e) {
					audioProcessor = null;
					progressDialog.dismiss();
					e.printStackTrace();

					errorMessage = e.toString();

					AudioPlayerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.logDebug(TAG, errorMessage);
						}
					});

					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							showResultDialog(e, getResources().getText(R.string.read_error));
						}
					};
					mainHandler.post(runnable);
					return;
				}
				progressDialog.dismiss();

				// keepLoading is false only after the dialog is cancelled. A cancelled load
				// therefore discards the result even if decoding finished.
				if (keepLoading) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							showSaveConfirmDialog();
						}
					};
					mainHandler.post(runnable);

				} else {
					audioProcessor = null;
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AudioPlayerActivity.this, R.string.save_cancel_message, Toast.LENGTH_SHORT).show();
						}
					};
					mainHandler.post(runnable);
				}
			}
		};

		loadThread.start();
	}

	/**
	 * Returns true when a network is available, and in that case starts loading the interstitial
	 * if none is loaded yet. Offline it shows a toast and returns false, and the save button needs
	 * true to go on.
	 */
	private boolean ensureNetworkAvailable() {

		boolean result = false;

		// A new request is built on each call, with the emulator registered as a test device.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		if (!NetworkUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_connection_error_notice, Toast.LENGTH_SHORT).show();

		} else {
			if (interstitialAd != null && !interstitialAd.isLoaded()) {
				interstitialAd.loadAd(adRequest);
			}

			result = true;
		}

		return result;

	}

	/**
	 * Drops the decoded file and posts the cancel toast. The confirm dialog's Cancel button uses
	 * it.
	 */
	private void cancelSave() {

		audioProcessor = null;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AudioPlayerActivity.this, R.string.save_cancel_message, Toast.LENGTH_SHORT).show();
			}
		};

		mainHandler.post(runnable);
	}

	/**
	 * Clears the tag on the item first, then deletes the database row by path. Returns 0, or -1
	 * after a failure; an exception also shows a toast.
	 */
	int removeFavoriteTag(AudioFileDetailsVo vo) {
		int result = 0;
		try {
			try {
				vo.setTagNo(0L);
				new FavoriteDb(context).deleteByPath(vo);
				Logger.logInfo(TAG, getString(R.string.remove_done_from_favorites));
			} catch (Exception e) {
				Logger.logDebug(TAG, "remove tag Exception : " + e.toString());
				Toast.makeText(context, getString(R.string.fail_to_remove_from_favorites), Toast.LENGTH_SHORT).show();
				result = -1;
			}
		} catch (Throwable t) {
			result = -1;
		}
		return result;
	}

	/**
	 * Sets the tag on the item, then updates the path's row if one exists or inserts a new one.
	 * Returns -1 when the update touches no row or the insert returns a negative id.
	 */
	int addFavoriteTag(AudioFileDetailsVo vo, long tag) {
		int failure = -1;
		try {
			vo.setTagNo(tag);
			ArrayList<AudioFileDetailsVo> list = new FavoriteDb(context).query("path", vo.getPath());
			if (list != null && list.size() > 0) {
				if (1 > new FavoriteDb(context).updateTagNo(vo)) {
					Logger.logDebug(TAG, "DB Update Failed.");
					return failure;
				}
			} else if (0L > new FavoriteDb(context).insert(vo)) {
				Logger.logDebug(TAG, "DB Insert Failed.");
				return failure;
			}
			Logger.logInfo(TAG, "add tag tried : " + getString(R.string.success_to_add_favor_list));
		} catch (Exception e) {
			Logger.logDebug(TAG, "add tag Exception : " + e.toString());
			Toast.makeText(context, getString(R.string.fail_to_add_favor_list), Toast.LENGTH_SHORT).show();
		}
		return 0;
	}

	/**
	 * A centered short toast using the custom layout from createToastView().
	 */
	public Toast makeToast(Context context, String text) {

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(createToastView(text));
		return toast;
	}

	/**
	 * Binds every view field. This must run before setUpListeners(), which uses all of them.
	 */
	void bindViews() {

		logoImage = (ImageView) findViewById(R.id.player_logo_img);
		backButton = (ImageButton) findViewById(R.id.back_imgbtn);
		playlistButton = (ImageButton) findViewById(R.id.playlist_imgbtn);
		// optionMenuButton is an inherited field, bound here along with the others.
		optionMenuButton = (ImageButton) findViewById(R.id.player_option_menu_btn);
		playingFileListView = (ListView) findViewById(R.id.playing_file_listview);

		titleText = (TextView) findViewById(R.id.player_title_txt);
		// A TextView runs its marquee only while selected, so this lets a long title scroll.
		titleText.setSelected(true);
		pitchText = (TextView) findViewById(R.id.current_pitch_txt);
		tempoText = (TextView) findViewById(R.id.current_tempo_txt);
		loopAText = (TextView) findViewById(R.id.player_loop_a_txt);
		loopBText = (TextView) findViewById(R.id.player_loop_b_txt);
		loopAAdjustLeftButton = (ImageButton) findViewById(R.id.loop_a_adjust_left_imgbtn);
		loopAAdjustRightButton = (ImageButton) findViewById(R.id.loop_a_adjust_right_imgbtn);
		loopBAdjustLeftButton = (ImageButton) findViewById(R.id.loop_b_adjust_left_imgbtn);
		loopBAdjustRightButton = (ImageButton) findViewById(R.id.loop_b_adjust_right_imgbtn);
		loopShiftLeftButton = (ImageButton) findViewById(R.id.loop_shift_left_imgbtn);
		loopShiftRightButton = (ImageButton) findViewById(R.id.loop_shift_right_imgbtn);
		albumArtImage = (ImageView) findViewById(R.id.player_album_art_img);
		artistText = (TextView) findViewById(R.id.player_artist_txt);
		albumText = (TextView) findViewById(R.id.player_album_txt);
		favorTagButton = (ImageButton) findViewById(R.id.player_favor_tag_imgbtn);
		favorTagList = (RelativeLayout) findViewById(R.id.player_favor_tag_list_relative);
		favorTagCancelButton = (Button) findViewById(R.id.player_favor_tag_list_cancel_btn);
		favorTagButtons[0] = (ImageButton) findViewById(R.id.player_favor_tag_1);
		favorTagButtons[1] = (ImageButton) findViewById(R.id.player_favor_tag_2);
		favorTagButtons[2] = (ImageButton) findViewById(R.id.player_favor_tag_3);
		favorTagButtons[3] = (ImageButton) findViewById(R.id.player_favor_tag_4);
		favorTagButtons[4] = (ImageButton) findViewById(R.id.player_favor_tag_5);
		shuffleButton = (ImageButton) findViewById(R.id.shuffle_imgbtn);
		repeatButton = (ImageButton) findViewById(R.id.repeat_type_imgbtn);

		durationText = (TextView) findViewById(R.id.duration_time_txt);
		playedDurationText = (TextView) findViewById(R.id.played_duration_time_txt);

		sectionSeekBar = (MySectionSeekBar) findViewById(R.id.playback_sectionseekbar_black);

		speedDownButton = (ImageButton) findViewById(R.id.speeddown_imgbtn);
		speedUpButton = (ImageButton) findViewById(R.id.speedup_imgbtn);
		pitchDownButton = (ImageButton) findViewById(R.id.player_pitch_down_imgbtn);
		pitchUpButton = (ImageButton) findViewById(R.id.player_pitch_up_imgbtn);

		loopButton = (ImageButton) findViewById(R.id.loop_imgbtn);

		rewButton = (ImageButton) findViewById(R.id.rew_imgbtn);
		ffButton = (ImageButton) findViewById(R.id.ff_imgbtn);
		rewExpButton = (ImageButton) findViewById(R.id.rew_exp_imgbtn);
		ffExpButton = (ImageButton) findViewById(R.id.ff_exp_imgbtn);

		rewTextButton = (Button) findViewById(R.id.rew_btn);
		ffTextButton = (Button) findViewById(R.id.ff_btn);
		rewExpTextButton = (Button) findViewById(R.id.rew_exp_btn);
		ffExpTextButton = (Button) findViewById(R.id.ff_exp_btn);

		prevButton = (ImageButton) findViewById(R.id.prev_imgbtn);
		nextButton = (ImageButton) findViewById(R.id.next_imgbtn);
		playPauseButton = (ImageButton) findViewById(R.id.play_pause_imgbtn);
		stopButton = (ImageButton) findViewById(R.id.stop_imgbtn);
		bassBoostButton = (ImageButton) findViewById(R.id.bass_boost_imgbtn);
		volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);

		fileSaveButton = (ImageButton) findViewById(R.id.player_file_save_imgbtn);

	}

	/**
	 * Tags 1 to 4 pick their colored icons. Tag 0, tag 5 and any other value show the empty white
	 * tag.
	 */
	public void refreshTagImg(int tag) {
		Logger.logInfo(TAG, "refreshTagImg() : " + tag);
		switch (tag) {
		case 1:
			favorTagButton.setImageResource(R.drawable.ic_list_tag_agedred_inside_48dp);
			break;
		case 2:
			favorTagButton.setImageResource(R.drawable.ic_list_tag_agedblue_inside_48dp);
			break;
		case 3:
			favorTagButton.setImageResource(R.drawable.ic_list_tag_agedgreen_inside_48dp);
			break;
		case 4:
			favorTagButton.setImageResource(R.drawable.ic_list_tag_agedorange_inside_48dp);
			break;
		default:
			favorTagButton.setImageResource(R.drawable.ic_list_tag_white_48dp);
			break;
		}
		favorTagButton.invalidate();
	}

	/**
	 * Reuses the static toast after the first call, swapping in a new view for the message.
	 */
	void showToast(String message) {

		if (toast == null) {
			toast = makeToast(context, message);
		} else {
			toast.setView(createToastView(message));
		}

		toast.show();
	}

	/**
	 * Inflated without a parent, so the layout root's params are not applied. The text goes into
	 * toast_layout_1_text.
	 */
	public View createToastView(String text) {

		View view = getLayoutInflater().inflate(R.layout.toast_layout_1, null);
		((TextView) view.findViewById(R.id.toast_layout_1_text)).setText(text);
		return view;
	}

	/**
	 * Attaches the view listeners. It reads the fields set in bindViews() and the adapter made in
	 * onCreate, so it must run after both.
	 */
	void setUpListeners() {

		logoImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openFacebookPage();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToAudioList();
			}
		});

		optionMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		playlistButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggles the playlist. Showing it fades it in over 250 ms and scrolls to the
				// service's current index.
				if (playingFileListView.getVisibility() == View.VISIBLE) {

					playingFileListView.setVisibility(View.GONE);

					playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_white_24dp));

				} else {

					fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
					fadeAnimation.setDuration(250L);

					playingFileListView.setVisibility(View.VISIBLE);
					playingFileListView.setAnimation(fadeAnimation);
					playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_orange_24dp));

					try {
						// Wrapped in a catch-all, so a missing service only logs.
						playingFileListView.smoothScrollToPosition(audioService.getCurrentIndex());
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logDebug(TAG, e.toString());
					}
				}
			}
		});

		playingFileListView.setAdapter(adapter);

		playingFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// Loads the tapped row's index in the service, and a failure shows the
					// can't-play toast. The song-changed refresh runs either way.
					if (audioService.loadTrack(position)) {
						Logger.logInfo(TAG, "mAudioService.play() call");

						audioService.playAndNotify();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show();
					}

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		albumArtImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the artwork closes the tag picker and then toggles play and pause the
				// same way the play button does.
				favorTagList.setVisibility(View.GONE);

				try {
					if (audioService.isPlaying()) {
						audioService.pauseAndNotify();
					} else if (!audioService.playAndNotify()) {
						Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show();
					}

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		favorTagList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				favorTagList.setVisibility(View.GONE);
			}
		});

		albumArtImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches go to the gesture detector, so flings on the artwork switch tracks.
				return gestureDetector.onTouchEvent(event);
			}
		});

		favorTagButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (favorTagList.getVisibility() == View.VISIBLE) {

					favorTagList.setVisibility(View.GONE);
				} else {

					// Fades the tag picker in over 200 ms. A second press hides it without
					// animation.
					fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
					fadeAnimation.setDuration(200L);

					favorTagList.setVisibility(View.VISIBLE);
					favorTagList.setAnimation(fadeAnimation);
				}
			}
		});

		favorTagCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				favorTagList.setVisibility(View.GONE);
			}
		});

		for (int i = 0; i < 5; i++) {
			favorTagButtons[i].setOnClickListener(favorTagListener);
		}

		tempoText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(String.format("Click the (-)(+) button please."));
			}
		});

		// Toggles shuffle in the service and sets the icon at once. The shuffle.changed broadcast
		// then runs a full refresh, which reads isShuffle() again.
		shuffleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Logger.logInfo(TAG, "mOnShuffleClkLsnr()");

					Logger.logInfo(TAG, "Shuffle : " + audioService.isShuffle());

					if (audioService.isShuffle()) {
						audioService.setShuffle(false);
						shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_off_grey_24dp));
					} else {
						audioService.setShuffle(true);
						shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_on_orange_24dp));
					}

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.shuffle.changed"));

				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		});

		repeatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					int currentRepeatType = audioService.getPlayMode();
					// Writes the current mode plus one and reads it back. The switch in
					// playbackReceiver then shows whatever the service holds after the write, and
					// a stored value outside 0 to 3 leaves the icon unchanged.
					audioService.setPlayMode(currentRepeatType + 1);

					repeatType = audioService.getPlayMode();

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.repeattype.changed"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		sectionSeekBar.setOnMySectionSeekBarChangeListener(new MySectionSeekBar.OnMySectionSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(MySectionSeekBar seekBar) {
				Log.d(TAG, "onStartTrackingTouch");

				isSeekBarTracking = true;
			}

			@Override
			public void onProgressChanged(MySectionSeekBar seekBar, int progress, boolean fromUser) {
				Log.d(TAG, "onProgressChanged - progress : " + String.valueOf(progress) + ", " + String.valueOf(seekBar.getProgress()));

				// Only user drags seek. Progress is in ms and is multiplied by 1000 for the
				// service. With A at 20,000,000 µs, a drag to 15,000 ms is raised to 20,000 and
				// seeks to 20,000,000 µs.
				if (fromUser) {
					try {

						if (audioService.getLoopStart() > 0 && progress < audioService.getLoopStart() / 1000) {
							progress = (int) (audioService.getLoopStart() / 1000);
						}
						if (audioService.isPlaying()) {
							audioService.seekTo(progress * 1000L);
							audioService.playAndNotify();
						} else {
							audioService.seekTo(progress * 1000L);
						}

					} catch (RemoteException e) {
						e.printStackTrace();
						Logger.logDebug(TAG, "onProgressChanged() -> " + e.toString());
					}
				}
			}

			@Override
			public void onStopTrackingTouch(MySectionSeekBar seekBar) {
				Log.d(TAG, "onStopTrackingTouch");

				isSeekBarTracking = false;
			}
		});

		pitchDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// The service changes the pitch. The toast shows the new value, and the
					// refresh redraws pitchText.
					audioService.decreasePitch();

					showToast(String.format("key %+.0f", Float.valueOf(audioService.getPitch())));

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		pitchUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					audioService.increasePitch();

					showToast(String.format("key %+.0f", Float.valueOf(audioService.getPitch())));

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}

			}
		});

		speedDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// Follows the same pattern for tempo: a tempo of 0.9 shows x 0.90 in the
					// toast.
					audioService.decreaseTempo();

					showToast(String.format("x %.2f", Float.valueOf(audioService.getTempo())));

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}

			}
		});

		speedUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					audioService.increaseTempo();

					showToast(String.format("x %.2f", Float.valueOf(audioService.getTempo())));

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		loopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.loop_imgbtn) {

					try {
						if (audioService != null) {
							// With both ends set, a press clears the loop.
							if (audioService.isLoopSet()) {
								Logger.logInfo(TAG, "mAudioService.isLooping()");

								audioService.clearLoop();
							} else {
								// The bar's ms progress becomes µs, so 42,500 ms gives 42,500,000.
								long positionL = 1000L * sectionSeekBar.getProgress();

								// first press sets point A, second press sets point B
								if (audioService.getLoopStart() > 0) {
									// B is accepted only after A, so a press at or before A
									// changes nothing. A start of 0 counts as unset, so an A
									// placed at the very start is set again by the next press.
									if (audioService.getLoopStart() < positionL) {
										audioService.setLoopEnd(positionL);
									}
								} else {
									audioService.setLoopStart(positionL);
								}
							}

							sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
						}

					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());

					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}
				}
			}
		});

		loopShiftRightButton.setOnClickListener(loopShiftListener);
		loopShiftLeftButton.setOnClickListener(loopShiftListener);

		loopAAdjustLeftButton.setOnClickListener(loopAdjustListener);
		loopAAdjustRightButton.setOnClickListener(loopAdjustListener);
		loopBAdjustLeftButton.setOnClickListener(loopAdjustListener);
		loopBAdjustRightButton.setOnClickListener(loopAdjustListener);

		rewTextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Press and hold: ACTION_DOWN seeks once right away. After 1200 ms, message 2
				// repeats the seek every 300 ms until ACTION_UP or ACTION_CANCEL.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					try {
						try {
							// The interval is re-read on each press, so a changed setting takes
							// effect at once.
							String seekInterval = prefs.getString("prefkey_setting_seek_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_seek_interval : " + seekInterval);
							seekIntervalSec = Integer.valueOf(seekInterval);
							seekIntervalMicro = 1000 * 1000 * seekIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_seek_interval " + e.toString());
						}

						audioService.getPosition();

						long destPosition = audioService.getPosition() - seekIntervalMicro;

						// Clamped to loop A when one is set, and otherwise to 0.
						if (audioService.getLoopStart() > 0 && destPosition < audioService.getLoopStart()) {
							destPosition = audioService.getLoopStart();
						} else if (destPosition <= 0) {
							destPosition = 0;
						}

						if (audioService.isPlaying()) {
							audioService.seekTo(destPosition);
							audioService.playAndNotify();
						} else {
							audioService.seekTo(destPosition);
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());

					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					isRewinding = true;
					isFastForwarding = false;

					// The first repeat waits 1200 ms. A tap shorter than that sends ACTION_UP,
					// which removes the message before it runs.
					playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);

				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					isRewinding = false;

					playbackHandler.removeMessages(2);
				}

				// Returning false leaves the event to the button itself, so its pressed state
				// still shows.
				return false;
			}
		});

		ffTextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					try {
						try {
							String seekInterval = prefs.getString("prefkey_setting_seek_interval", "3");
							Logger.logDebug(TAG, "prefkey_setting_seek_interval : " + seekInterval);
							seekIntervalSec = Integer.valueOf(seekInterval);
							seekIntervalMicro = 1000 * 1000 * seekIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_seek_interval " + e.toString());
						}

						audioService.getPosition();

						// There is no clamp at the track end, as in the held repeat.
						long destPosition = audioService.getPosition() + seekIntervalMicro;

						if (audioService.isPlaying()) {
							audioService.seekTo(destPosition);
							audioService.playAndNotify();
						} else {
							audioService.seekTo(destPosition);
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());

					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					isFastForwarding = true;
					isRewinding = false;

					playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);

				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					isFastForwarding = false;

					playbackHandler.removeMessages(2);
				}

				return false;
			}
		});

		rewExpTextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					try {
						try {
							// The extended pair uses its own preference, with a default of 5
							// seconds.
							String seekInterval = prefs.getString("prefkey_setting_seek_additional_interval", "5");
							Logger.logDebug(TAG, "prefkey_setting_seek_additional_interval : " + seekInterval);
							seekAdditionalIntervalSec = Integer.valueOf(seekInterval);
							seekAdditionalIntervalMicro = 1000 * 1000 * seekAdditionalIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_seek_additional_interval " + e.toString());
						}

						audioService.getPosition();

						long destPosition = audioService.getPosition() - seekAdditionalIntervalMicro;

						if (audioService.getLoopStart() > 0 && destPosition < audioService.getLoopStart()) {
							destPosition = audioService.getLoopStart();
						} else if (destPosition <= 0) {
							destPosition = 0;
						}

						if (audioService.isPlaying()) {
							audioService.seekTo(destPosition);
							audioService.playAndNotify();
						} else {
							audioService.seekTo(destPosition);
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());

					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					isRewindingExp = true;
					isFastForwardingExp = false;

					playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);

				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					isRewindingExp = false;

					playbackHandler.removeMessages(2);
				}

				return false;
			}
		});

		ffExpTextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					try {
						try {
							String seekInterval = prefs.getString("prefkey_setting_seek_additional_interval", "5");
							Logger.logDebug(TAG, "prefkey_setting_seek_additional_interval : " + seekInterval);
							seekAdditionalIntervalSec = Integer.valueOf(seekInterval);
							seekAdditionalIntervalMicro = 1000 * 1000 * seekAdditionalIntervalSec;

						} catch (Exception e) {
							Logger.logDebug(TAG, "prefkey_setting_seek_additional_interval " + e.toString());
						}

						audioService.getPosition();

						long destPosition = audioService.getPosition() + seekAdditionalIntervalMicro;

						if (audioService.isPlaying()) {
							audioService.seekTo(destPosition);
							audioService.playAndNotify();
						} else {
							audioService.seekTo(destPosition);
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());

					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					isFastForwardingExp = true;
					isRewindingExp = false;

					playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);

				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					isFastForwardingExp = false;

					playbackHandler.removeMessages(2);
				}

				return false;
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.prev_imgbtn:

					try {
						Logger.logInfo(TAG, "mPrevSongBtn");

						// while looping, jump back to point A instead of the previous song
						if (audioService != null && audioService.isLoopSet()) {

							audioService.seekTo(audioService.getLoopStart());
							audioService.playAndNotify();

							sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
							break;
						}

						// Outside a loop it moves to the previous track and asks for a full
						// song-changed refresh.
						audioService.playPrevious();
						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));

					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());

					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					break;
				default:
					break;
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.next_imgbtn:

					try {
						Logger.logInfo(TAG, "mNextSongBtn");

						// Loop points are dropped after the track changes, so the refresh shows no
						// markers.
						audioService.playNext();

						audioService.clearLoop();

						sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));

					} catch (DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());

					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					break;
				default:
					break;
				}

			}
		});

		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// playAndNotify() returning false means playback could not start, and the
					// can't-play toast is shown.
					if (audioService.isPlaying()) {
						audioService.pauseAndNotify();
					} else if (!audioService.playAndNotify()) {
						Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show();
					}

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// Stop also drops both loop points, so a later play starts without a loop.
					audioService.resetPlayback();
					audioService.clearLoop();

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		bassBoostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// Flips the current bass state, and the refresh reads it back for the icon.
					audioService.setBassBoost(!audioService.isBassBoostEnabled());

					sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());

				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}

			}
		});

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The bar's range is the stream's max index, set in initVolumeControl(), so
				// progress maps one to one to a volume step. Flag 0 shows no system volume panel.
				// setProgress() from the volume keys also arrives here when it changes the value.
				if (audioManager != null)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		fileSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Allows one save at a time: a running FileSaveService blocks a new one.
					if (FileSaveService.isRunning()) {
						Toast.makeText(getApplicationContext(), R.string.work_in_progress_msg, Toast.LENGTH_SHORT).show();
					} else if (ensureNetworkAvailable()) {

						wasPlaying = audioService.isPlaying();
						pitch = audioService.getPitch();
						tempo = audioService.getTempo();
						String startTimeText = loopAText.getText().toString();
						String endTimeText = loopBText.getText().toString();

						sourceFilePath = currentAudioFile.getPath().replaceFirst("file://", "").replaceAll("%20", " ");

						MediaFileInfo mediaFileInfo = new MediaFileInfo(AudioPlayerActivity.this, sourceFilePath);

						fileBaseName = mediaFileInfo.baseName;
						fileExtension = mediaFileInfo.extension;

						Message message = Message.obtain(saveDialogHandler);

						// The dialog gets a Message bound to saveDialogHandler and the current
						// loop texts, which read A and B when no loop is set.
						new SaveFileDialog(AudioPlayerActivity.this, getResources(), fileBaseName,
								pitch, tempo, startTimeText, endTimeText, message).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

	}

	/**
	 * Shows the interstitial if it is loaded. Otherwise it reports a missing network, or starts a
	 * new load and asks the user to retry. No save starts from this method.
	 */
	void showInterstitialAd() {

		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
			Toast.makeText(this, R.string.file_save_notice_for_ad, Toast.LENGTH_LONG).show();

		} else {
			Logger.logInfo(TAG, "Interstitial Ad did not load");

			if (!NetworkUtil.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_connection_error_notice, Toast.LENGTH_LONG).show();

			} else if (interstitialAd != null && !interstitialAd.isLoaded()) {

				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
				interstitialAd.loadAd(adRequest);
				Toast.makeText(this, R.string.temporary_error_and_retry_notice, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the section to FileSaveService as its microsecond bounds and the source path. Without
	 * a loop end the whole track is sent, so a 180,000,000 µs track with no B carries 0 and
	 * 180,000,000.
	 */
	void startFileSaveService() {

		long loopStartTimeL, loopEndTimeL;

		try {
			loopStartTimeL = audioService.getLoopStart();
			loopEndTimeL = audioService.getLoopEnd();

			if (loopEndTimeL <= 0) {
				loopEndTimeL = audioService.getDuration();
				loopStartTimeL = 0;
			}

		} catch (RemoteException e1) {
			final Exception error = e1;
			Logger.logDebug(TAG, e1.toString());
			audioProcessor = null;
			final CharSequence message = e1.toString();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					showResultDialog(error, message);
				}
			};
			mainHandler.post(runnable);
			return;
		}

		// The same bound check as saveLoop(): a positive end after the start.
		if (loopEndTimeL > 0 && loopStartTimeL < loopEndTimeL) {

			Intent intent = new Intent(getApplicationContext(), FileSaveService.class);
			intent.setAction("com.zendera.tcaudioaa.service.action.filesaveservice");
			intent.putExtra("com.zendera.tcaudioaa.intent.key.title.charsequence", title);
			intent.putExtra("com.zendera.tcaudioaa.intent.key.tempo.float", tempo);
			intent.putExtra("com.zendera.tcaudioaa.intent.key.pitch.float", pitch);
			intent.putExtra("com.zendera.tcaudioaa.intent.key.loop.start.microsec.long", loopStartTimeL);
			intent.putExtra("com.zendera.tcaudioaa.intent.key.loop.end.microsec.long", loopEndTimeL);
			intent.putExtra("com.zendera.tcaudioaa.intent.key.src.filepath.string", sourceFilePath);

			startService(intent);

		} else {

			Logger.logDebug(TAG, "loop_position_error");
			audioProcessor = null;
			final CharSequence message = getString(R.string.loop_position_error);
			final Exception error = new Exception("Loop Position Error");
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					showResultDialog(error, message);
				}
			};
			mainHandler.post(runnable);
		}

	}

	/**
	 * Called after a successful load. With an ad ready, OK shows the ad and Cancel drops the load.
	 * Without one, the section is saved at once through saveLoop().
	 */
	void showSaveConfirmDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (interstitialAd != null && interstitialAd.isLoaded()) {
			String msgString = getString(R.string.file_save_notice_for_ad);

			builder.setPositiveButton(getString(R.string.ok_btn_name), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					interstitialAd.show();
				}
			});

			builder.setNegativeButton(getString(R.string.cancel_btn_name), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelSave();
				}
			});
			AlertDialog alert = builder.create();
			alert.setIcon(R.drawable.ic_launcher);
			alert.setTitle(R.string.file_save_title);
			alert.setMessage(msgString);
			alert.setCancelable(false);
			alert.show();

		} else {
			Logger.logInfo(TAG, "Interstitial Ad did not load");
			saveLoop(title);
		}
	}

	/**
	 * Runs on each resume, so the bar matches volume changes made while the screen was away.
	 */
	void initVolumeControl() {

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);

	}

	/**
	 * The labels show the raw preference strings, so the defaults give < 3, 3 >, < 5 and 5 >.
	 */
	void refreshSkipButtonTitles() {

		try {

			String seekInterval = prefs.getString("prefkey_setting_seek_interval", "3");

			String seekAdditionalInterval = prefs.getString("prefkey_setting_seek_additional_interval", "5");

			rewTextButton.setText("< " + seekInterval);
			ffTextButton.setText(seekInterval + " >");
			rewExpTextButton.setText("< " + seekAdditionalInterval);
			ffExpTextButton.setText(seekAdditionalInterval + " >");

		} catch (Exception e) {
			Logger.logDebug(TAG, "refreshSkipBtnTitle() Exception : " + e.toString());
		}

	}

	/**
	 * Stops the 200 ms poll before leaving, so it does not keep touching views.
	 */
	void backToAudioList() {

		Logger.logInfo(TAG, "backToAudioListActivity()");

		playbackHandler.removeMessages(1);

		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);

		context = this;
		intent = getIntent();
		fromWhere = intent.getStringExtra("com.zendera.tcaudioaa.intent.from.where");
		Logger.logInfo(TAG, "onCreate from : " + fromWhere);

		// Without mounted storage it shows a toast and calls forceFinish(). The setup below still
		// runs in this call.
		if (!StorageUtil.isExternalStorageMounted()) {
			Toast.makeText(context, "SD Card not found", Toast.LENGTH_LONG).show();
			forceFinish();
		}

		// The list and adapter must exist before setUpListeners(), which hands the adapter to
		// the list view.
		playlist = new ArrayList<>();
		adapter = new PlaylistAdapter(this, playlist);
		gestureDetector = new GestureDetector(context, gestureListener);

		// Views are found first; setUpListeners() then attaches listeners to those same fields.
		bindViews();
		setUpListeners();

		// The receiver listens for all five refresh actions. trackend and shuffle.changed have no
		// branch of their own and get the full redraw.
		IntentFilter playbackFilter = new IntentFilter();
		playbackFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService");
		playbackFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.trackend");
		playbackFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.repeattype.changed");
		playbackFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.shuffle.changed");
		playbackFilter.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed");
		registerReceiver(playbackReceiver, playbackFilter);

		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction("com.zendera.tcaudioaa.intent.action.refresh.filelist");
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		registerReceiver(mediaReceiver, mediaFilter);
		// The system's media broadcasts carry the volume's file URI.
		mediaFilter = new IntentFilter(mediaFilter);
		// An IntentFilter with a data scheme matches only intents that carry matching data, and
		// one without a scheme matches only intents with no data. The receiver is therefore
		// registered once each way.
		mediaFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, mediaFilter);

		Intent serviceIntent = new Intent(getApplicationContext(), AudioService.class);
		serviceIntent.setAction("com.zendera.tcaudioaa.service.action.audioservice");

		// Binding is tried only when startService() finds the service. A failed bind shows the
		// can't-play toast and closes the screen.
		if (startService(serviceIntent) != null) {
			Logger.logInfo(TAG, "Call bindService() for getting binder object.");
			if (!bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
				Logger.logDebug(TAG, "Fail to get binder object..");
				Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show();
				finish();
			}
		}

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(adUnitId);
		// This listener carries the save flow. Leaving the app through the ad starts
		// FileSaveService unless one is already running, and closing the ad drops the decoded
		// file.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				Logger.logInfo(TAG, "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Logger.logInfo(TAG, "onAdFailedToLoad");
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				Logger.logInfo(TAG, "onAdOpened");
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				Logger.logInfo(TAG, "onAdClosed");
				audioProcessor = null;
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				Logger.logInfo(TAG, "onAdLeftApplication");
				if (FileSaveService.isRunning()) {
					Toast.makeText(getApplicationContext(), R.string.work_in_progress_msg, Toast.LENGTH_SHORT).show();
				} else {
					startFileSaveService();
				}
			}
		});

		adView = (AdView) findViewById(R.id.player_adView);

		// Worker state starts empty, and mainHandler is created last.
		progressDialog = null;
		loadThread = null;
		saveThread = null;
		audioProcessor = null;
		mainHandler = new Handler();
	}

	/**
	 * Tells a running load to stop, then waits on the main thread for both workers before
	 * unbinding and unregistering. The receivers are set to null afterwards, so neither is
	 * unregistered twice.
	 */
	@Override
	protected void onDestroy() {
		Logger.logInfo(TAG, "onDestroy()");

		if (adView != null) {
			adView.destroy();
		}

		keepLoading = false;
		isDestroyed = false;
		waitForThread(loadThread);
		waitForThread(saveThread);
		loadThread = null;
		saveThread = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		audioProcessor = null;

		super.onDestroy();

		Logger.logInfo(TAG, "unbindService()");
		unbindService(serviceConnection);
		serviceBound = false;

		Logger.logInfo(TAG, "unregisterReceiver()");
		if (playbackReceiver != null) {
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * Volume keys move STREAM_MUSIC one step with no system panel and sync the bar, and back goes
	 * to the default handling. Other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = super.onKeyDown(keyCode, event);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setProgress(currentVolume);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setProgress(currentVolume);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Stores the new intent's origin. onResume() follows, and its song-changed broadcast lets
	 * playbackReceiver act on a newplay value.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		Logger.logInfo(TAG, "onNewIntent()");
		super.onNewIntent(newIntent);
		intent = newIntent;
		fromWhere = intent.getStringExtra("com.zendera.tcaudioaa.intent.from.where");
		Logger.logInfo(TAG, "onNewIntent from : " + fromWhere);
	}

	/**
	 * Stops polling and drops any pending newplay request while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		Logger.logInfo(TAG, "onPause()");
		fromWhere = null;
		playbackHandler.removeMessages(1);
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Each resume resyncs the volume and skip labels, reloads the banner and broadcasts
	 * song.changed. That refresh redraws everything and restarts polling when the service is
	 * playing.
	 */
	@Override
	protected void onResume() {
		Logger.logInfo(TAG, "onResume()");
		initVolumeControl();
		refreshSkipButtonTitles();
		super.onResume();

		if (adView != null) {
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			bannerListener = new BannerVisibilityListener(adView);
			adView.setAdListener(bannerListener);
			adView.loadAd(adRequest);
		}

		sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.song.changed"));
	}

	/**
	 * Builds the rows for the playlist field and shares that same list object. getItem() returns
	 * the position, not the item.
	 */
	class PlaylistAdapter extends BaseAdapter {
		private String TAG = PlaylistAdapter.class.getSimpleName();

		private Context context;
		private List<AudioFileDetailsVo> items;
		LayoutInflater inflater;

		public PlaylistAdapter(Context context, List<AudioFileDetailsVo> items) {
			this.context = context;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Recycled rows are reused, and each field below is set again on every call.
			if (v == null) {
				v = inflater.inflate(R.layout.listitemlayout_type2, parent, false);
			}

			ImageView imageView = (ImageView) v.findViewById(R.id.listitemlayout_type2_thumb_img);
			TextView titleTextView = (TextView) v.findViewById(R.id.listitemlayout_type2_title_txt);
			TextView subtitleTextView = (TextView) v.findViewById(R.id.listitemlayout_type2_subtitle_txt);
			ImageView isPlayingImageView = (ImageView) v.findViewById(R.id.listitemlayout_type2_playing_img);

			imageView.setAdjustViewBounds(false);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			try {
				titleTextView.setText(items.get(position).toString());

				if (items.get(position).getSubtitle() != null && !items.get(position).getSubtitle().equalsIgnoreCase("")) {

					subtitleTextView.setText(items.get(position).getSubtitle());

					subtitleTextView.setVisibility(View.VISIBLE);

				} else {
					subtitleTextView.setVisibility(View.GONE);
				}

				// The playing marker compares the row with the service's current index. A null
				// service throws here, and the catch leaves the rest of the row unset.
				if (position == audioService.getCurrentIndex()) {
					isPlayingImageView.setVisibility(View.VISIBLE);
				} else {
					isPlayingImageView.setVisibility(View.GONE);
				}

				String imagePath;

				// Uses the same art path caching as the player: a looked-up path is stored on the
				// item for later calls.
				if (items.get(position).getAlbumArtPath() != null && items.get(position).getAlbumArtPath().length() > 0) {

					imagePath = items.get(position).getAlbumArtPath();

				} else {

					imagePath = AlbumArtLoader.queryAlbumArtPath(items.get(position).getAlbumId(), (Activity) context);

					items.get(position).setAlbumArtPath(imagePath);
				}

				ImageLoader.loadBitmap(imagePath, imageView, context);

			} catch (Exception e) {
				Logger.logDebug(TAG, "getView() Exception : " + e.toString());
			}

			return v;
		}
	}

}
