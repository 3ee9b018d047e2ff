/*
 * Drives a playback service through the IAudioService binder and redraws the player screen from
 * the state that service reports. Most controls call the service and then send a refresh
 * broadcast. statusReceiver catches that broadcast, reads position, duration, play mode, shuffle,
 * bass boost, loop section, playlist and current track, and redraws the widgets and the shared
 * fileList behind the playlist adapter. A Handler polls progress every 200 ms while playing and
 * repeats rewind or fast-forward while a button is held. Favorite tags go to FavoriteDb, keyed by
 * file path. onCreate registers the receiver before binding, and onServiceConnected stores the
 * handle before it broadcasts, so the first refresh can already reach the service.
 */
package com.zendera.tcaudioaa.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.activity.BaseActivity;
import com.zendera.tcaudioaa.customview.MySectionSeekBar;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.service.AudioService;
import com.zendera.tcaudioaa.util.AlbumArtLoader;
import com.zendera.tcaudioaa.util.ImageLoader;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.util.StorageUtil;
import com.zendera.tcaudioaa.util.TimeFormatter;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen whose widgets reflect the service only after a refresh broadcast has been handled;
 * the listeners themselves rarely touch the views beyond hiding popups or setting a toggle.
 */
public class AudioPlayerTestActivity extends BaseActivity {

    /**
     * Tag for Logger and Log calls; PlaylistAdapter declares its own tag under the same name,
     * which shadows this one inside the adapter.
     */
    private static String LOG_TAG = AudioPlayerTestActivity.class.getSimpleName();

    /**
     * The same list object is handed to PlaylistAdapter in onCreate, so the receiver refills it in
     * place with clear() and addAll() rather than replacing it, and then calls
     * notifyDataSetChanged().
     */
    private ArrayList<AudioFileDetailsVo> fileList;
    private PlaylistAdapter adapter;
    /**
     * Set by the refresh to the playlist entry at the service's current index; the favorite tag
     * buttons pass this object to addFavoriteTag and removeFavoriteTag.
     */
    private AudioFileDetailsVo currentFile;

    private MySectionSeekBar playbackSeekBar;
    private ListView playlistView;
    private Button backBtn, playlistBtn;
    private Button prevBtn, rewBtn, playPauseBtn, stopBtn, ffBtn, nextBtn;
    private TextView titleText;
    private Button speedDownBtn, speedUpBtn, loopBtn;
    private Button repeatTypeBtn;
    private TextView durationText, playedDurationText;

    private ToggleButton bassBoostToggle;

    private SeekBar volumeSeekBar;
    private ImageView albumArtImg;
    private ImageButton favorTagImgBtn;
    private LinearLayout favorTagList;
    private Button favorTagCancelBtn;
    private ImageButton favorTagButtons[] = new ImageButton[5];
    private ToggleButton shuffleToggle;

    /**
     * Last play mode read from the service: 0, 1 or 2 map to the three repeat labels, and other
     * values leave the label unchanged.
     */
    private int repeatType = 0;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch of the playback bar; while set,
     * the progress tick shows the dragged position instead of moving the thumb.
     */
    private boolean isSeeking = false;
    /**
     * Direction flags for the held-button repeat in handler message 2; a touch down sets one and
     * clears the other, so at most one direction repeats.
     */
    boolean isRewinding, isFastForwarding;

    // seek step used while rewinding or fast-forwarding
    public static int defaultSeekStepMicros = 3000000;
    /**
     * The instance copy is taken from the static value when the activity is created. The
     * held-button repeat in the handler uses this copy, while the first jump on touch reads
     * defaultSeekStepMicros directly.
     */
    public final int seekStepMicros = defaultSeekStepMicros;
    public final int seekIntervalMillis = 300;

    // for favorite popup text
    public Toast currentToast = null;

    private Context context;
    private Intent intent;

    /**
     * Origin extra from the launching intent; it is cleared after the first refresh that reads it
     * and again in onPause, so the "newplay" start happens once per delivery.
     */
    private String fromWhere;

    private AudioManager audioManager;
    /**
     * Music stream volume in the AudioManager's own steps, from 0 to maxVolume; it is read back
     * after each volume key so the seek bar matches the system value.
     */
    private int currentVolume;
    private int maxVolume;

    /**
     * Replaced with a new AlphaAnimation each time the playlist or the tag popup is shown; only
     * the latest instance is held.
     */
    public Animation fadeAnimation;

    /**
     * Sets the tag on vo first, so the row written by either branch carries it. When the path
     * already has a row, updateTagNo changes it; otherwise a new row is inserted. Returns -1 when
     * the update touches fewer than one row or the insert gives a negative id, and 0 in every
     * other case, including after an exception has been caught and shown as a toast. Example: tag
     * 2 on a path that already has a row gives updateTagNo(vo) and, on a count of 1, a return of
     * 0.
     */
    int addFavoriteTag(AudioFileDetailsVo vo, long tagno) {
        int result = -1;
        try {
            vo.setTagNo(tagno);

            // A query that returns one or more rows counts as an existing favorite; null or empty
            // counts as absent.
            ArrayList<AudioFileDetailsVo> fileList = FavoriteDb.getInstance(context).query("path",
                    vo.getPath());

            if (fileList != null && fileList.size() > 0) {
                long count = FavoriteDb.getInstance(context).updateTagNo(vo);
                if (count < 1) {
                    Logger.logDebug(LOG_TAG, "DB Update Failed.");
                    return result;
                }
            } else {
                long tempId = FavoriteDb.getInstance(context).insert(vo);
                if (tempId < 0) {
                    Logger.logDebug(LOG_TAG, "DB Insert Failed.");
                    return result;
                }
            }

            Logger.logInfo(LOG_TAG, "add tag tried : " + getString(R.string.success_to_add_favor_list));

        } catch (Exception e) {
            Logger.logDebug(LOG_TAG, "add tag Exception : " + e.toString());
            Toast.makeText(context, getString(R.string.fail_to_add_favor_list), Toast.LENGTH_SHORT).show();
        }
        return 0;
    }

    /**
     * Clears the in-memory tag to 0 and deletes the favorite row by path. An Exception shows a
     * failure toast and gives -1. Any other Throwable reaching the outer catch also gives -1,
     * without a toast. Otherwise the result is 0.
     */
    int removeFavoriteTag(AudioFileDetailsVo vo) {
        int result = 0;

        try {
            try {

                // The tag number is reset before the delete, so currentFile shows no tag even if
                // the delete then throws.
                vo.setTagNo(0L);

                FavoriteDb.getInstance(context).deleteByPath(vo);

                Logger.logInfo(LOG_TAG, getString(R.string.remove_done_from_favorites));

            } catch (Exception e) {
                Logger.logDebug(LOG_TAG, "remove tag Exception : " + e.toString());
                Toast.makeText(context, getString(R.string.fail_to_remove_from_favorites), Toast.LENGTH_SHORT).show();

                result = -1;
            }
        } catch (Throwable t) {
            result = -1;
        }

        return result;
    }

    /**
     * Adapter over the activity's fileList; it draws each row with a title, an optional subtitle,
     * an album thumbnail and a playing marker. getItem returns the position, not the file entry,
     * so callers must index the list themselves.
     */
    class PlaylistAdapter extends BaseAdapter {

        private String LOG_TAG = PlaylistAdapter.class.getSimpleName();

        private Context context;
        /**
         * Same list instance as the activity's fileList, so changes made by the refresh are seen
         * here after notifyDataSetChanged().
         */
        private List<AudioFileDetailsVo> items;
        LayoutInflater inflater;

        public PlaylistAdapter(Context context, List<AudioFileDetailsVo> items) {

            this.context = context;
            this.items = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.items.size();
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

            // Recycled rows are reused as they are and only inflated when none is given; every
            // field below is set on each call, so no stale state from a previous row remains
            // visible.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitemlayout_type2, parent, false);
            }


            ImageView thumbImg = (ImageView) convertView.findViewById(R.id.listitemlayout_type2_thumb_img);
            TextView titleText = (TextView) convertView.findViewById(R.id.listitemlayout_type2_title_txt);
            TextView subtitleText = (TextView) convertView.findViewById(R.id.listitemlayout_type2_subtitle_txt);

            ImageView playingImg = (ImageView) convertView.findViewById(R.id.listitemlayout_type2_playing_img);

            thumbImg.setAdjustViewBounds(false);
            thumbImg.setScaleType(ImageView.ScaleType.FIT_XY);

            try {
                // The title is the entry's toString(). A subtitle that is null or equal to ""
                // hides the subtitle view, so rows without one take up no extra space.
                titleText.setText(this.items.get(position).toString());

                if (this.items.get(position).getSubtitle() == null
                        || this.items.get(position).getSubtitle().toString().equalsIgnoreCase("")) {
                    subtitleText.setVisibility(View.GONE);
                } else {
                    subtitleText.setText(this.items.get(position).getSubtitle().toString());
                    subtitleText.setVisibility(View.VISIBLE);
                }

                String image_uri = null;

                // Each visible row asks the service for its current index, so the playing marker
                // follows the service even before the list is refilled. This relies on the list
                // order matching the service's playlist, which the refresh copies in order.
                if (position == audioService.getCurrentIndex()) {
                    playingImg.setVisibility(View.VISIBLE);
                } else {
                    playingImg.setVisibility(View.GONE);
                }

                // check album art
                if (this.items.get(position).getAlbumArtPath() == null
                        || this.items.get(position).getAlbumArtPath()
                        .length() <= 0) {
                    // The first lookup of album art stores the found path back into the entry, so
                    // later redraws of the same row skip the query; a null or empty stored path
                    // triggers the query again.
                    image_uri = AlbumArtLoader.queryAlbumArtPath(this.items.get(position).getAlbumId(),
                            (Activity) this.context);

                    this.items.get(position).setAlbumArtPath(image_uri);
                } else {
                    image_uri = this.items.get(position).getAlbumArtPath();
                }

                ImageLoader.loadBitmap(image_uri, thumbImg, this.context);

            } catch (Exception e) {
                Logger.logDebug(LOG_TAG, "리스트뷰 생성 에러 : " + e.toString());
            }

            return convertView;
        }

    }

    /**
     * Goes through onBackPressed, so any back handling further up the class hierarchy applies just
     * as it does for the hardware back key.
     */
    void backToAudioList() {
        Logger.logInfo(LOG_TAG, "backToAudioListActivity()");
        onBackPressed();
    }

    /**
     * Sets up views and listeners, registers the status receiver, then starts and binds the audio
     * service. The receiver is registered before binding, so the broadcast sent from
     * onServiceConnected is already caught.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_player_test);

        context = this;

        intent = getIntent();

        fromWhere = intent.getStringExtra("com.zendera.tcaudioaa.intent.from.where");

        Logger.logInfo(LOG_TAG, "onCreate from : " + fromWhere);

        // Without mounted external storage a long toast is shown and forceFinish() is called.
        if (!StorageUtil.isExternalStorageMounted()) {
            Toast.makeText(context, "SD Card not found", Toast.LENGTH_LONG).show();
            forceFinish();
        }

        fileList = new ArrayList<AudioFileDetailsVo>();

        adapter = new PlaylistAdapter(this, fileList);

        bindViews();
        setUpListeners();

        // receiver
        IntentFilter intentFilterForStatus = new IntentFilter();
        // All four actions arrive at the same receiver; only the repeat-type action takes its own
        // branch, and the others run the full refresh when the service is bound.
        intentFilterForStatus.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService");
        intentFilterForStatus.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.trackend");
        intentFilterForStatus.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.repeattype.changed");
        intentFilterForStatus.addAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.shuffle.changed");

        registerReceiver(statusReceiver, intentFilterForStatus);

        Intent audioIntent = new Intent(getApplicationContext(), AudioService.class);
        audioIntent.setAction("com.zendera.tcaudioaa.service.action.audioservice");

        // startService returns null when no matching service is found, and in that case no binding
        // is attempted and the screen never gets a service handle. Starting the service before
        // binding keeps it running after this activity unbinds.
        if (startService(audioIntent) != null) {
            Logger.logInfo(LOG_TAG, "bindService()");
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Handles every refresh broadcast. A repeat-type change only relabels the repeat button and
     * shows a toast, and does not run the full refresh. Any other action leads to the full refresh
     * below, which works only when bound.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (context == null || intent == null) {
                return;
            }

            if ("com.zendera.tcaudioaa.intent.action.refreshByAudioService.trackend".equals(intent.getAction())) {
            }

            // Reads the repeatType field rather than asking the service; the repeat button's click
            // handler stores getPlayMode() in that field before it sends this broadcast, so the
            // label matches the new mode.
            if ("com.zendera.tcaudioaa.intent.action.refreshByAudioService.repeattype.changed".equals(intent.getAction())) {
                switch (repeatType) {
                    case 0:
                        repeatTypeBtn.setText("REPEAT OFF");
                        Logger.showToast(AudioPlayerTestActivity.this.context, "REPEAT OFF", Toast.LENGTH_SHORT);
                        break;
                    case 1:
                        repeatTypeBtn.setText("REPEAT ALL");
                        Logger.showToast(AudioPlayerTestActivity.this.context, "REPEAT ALL", Toast.LENGTH_SHORT);
                        break;
                    case 2:
                        repeatTypeBtn.setText("REPEAT ONE");
                        Logger.showToast(AudioPlayerTestActivity.this.context, "REPEAT ONE", Toast.LENGTH_SHORT);
                        break;
                }
            } else {
                if ("com.zendera.tcaudioaa.intent.action.refreshByAudioService.shuffle.changed".equals(intent.getAction())) {
                    Logger.showToast(AudioPlayerTestActivity.this.context, "SHUFFLE_CHANGED", Toast.LENGTH_SHORT);
                    if (shuffleToggle.isChecked()) {
                    }
                }

                // Everything below runs only when isServiceBound() is true. Without it, a refresh
                // broadcast changes nothing beyond the repeat and shuffle toasts above.
                if (isServiceBound()) {
                    try {
                        // Defaults used until the service values are read; playIndex is replaced
                        // by getCurrentIndex() before it is used.
                        int playIndex = -1;
                        int playedDuration = 0;
                        int duration = 0;

                        Logger.showToast(AudioPlayerTestActivity.this.context, "getPlayIndex() : " + audioService.getCurrentIndex(), Toast.LENGTH_SHORT);
                        Logger.logInfo(LOG_TAG, "getPlayIndex() : " + audioService.getCurrentIndex());

                        // Only when the activity was opened with the "newplay" origin and loadTrack
                        // accepts the current index is playAndNotify() called here. Any other refresh
                        // leaves playback as it is.
                        if (fromWhere != null
                                && fromWhere.equalsIgnoreCase("com.zendera.tcaudioaa.intent.from.AudioListActivity.newplay")
                                && audioService.loadTrack(audioService.getCurrentIndex())) {
                            Logger.logInfo(LOG_TAG, "mAudioService.play() call");

                            audioService.playAndNotify();

                        }

                        // Cleared even when the "newplay" condition was false, so a later refresh
                        // never restarts the track from the same intent.
                        fromWhere = null; // init

                        // Any pending tick is dropped before one is possibly sent again below, so
                        // repeated refreshes never run two 200 ms tick chains at the same time.
                        handler.removeMessages(1);

                        // Retrieve current time values. The service's positions are in
                        // microseconds; the seek bar and the time texts use milliseconds, so a
                        // track longer than 35 minutes still fits in an int.
                        duration = (int) (audioService.getDuration() / 1000);
                        playedDuration = (int) (audioService.getPosition() / 1000);

                        // Set seekBar max and progress
                        playbackSeekBar.setMax(duration);
                        playbackSeekBar.setProgress(playedDuration);

                        // Display the time values
                        durationText.setText(TimeFormatter.formatDuration(duration, true));
                        playedDurationText.setText(TimeFormatter.formatDuration(playedDuration, true));

                        // Update playPauseBtn, starting the progress updates if playing
                        if (audioService.isPlaying()) {
                            playPauseBtn.setText("pause");
                            // Starts the tick chain at once; handler message 1 reschedules itself
                            // while the service keeps playing and stops on its own otherwise.
                            handler.sendEmptyMessage(1);
                        } else {
                            playPauseBtn.setText("play");
                        }

                        // The field is refreshed from the service so the repeat-type branch, on
                        // the next change broadcast, labels the current mode.
                        repeatType = audioService.getPlayMode();
                        switch (repeatType) {
                            case 0:
                                repeatTypeBtn.setText("REPEAT OFF");
                                break;
                            case 1:
                                repeatTypeBtn.setText("REPEAT ALL");
                                break;
                            case 2:
                                repeatTypeBtn.setText("REPEAT ONE");
                                break;
                        }

                        // The toggles are set from the service on every refresh, overriding
                        // whatever state a click left them in.
                        if (audioService.isShuffle()) {
                            shuffleToggle.setChecked(true);
                        } else {
                            shuffleToggle.setChecked(false);
                        }

                        if (audioService.isBassBoostEnabled()) {
                            bassBoostToggle.setChecked(true);
                        } else {
                            bassBoostToggle.setChecked(false);
                        }

                        // The loop marker has three states. With isLoopSet() true, both ends come
                        // from getLoopStart() and getLoopEnd(). With only getLoopStart() > 0, the
                        // end follows the played position. Otherwise the section is cleared. The
                        // loop button label shows which state is active: "A~B", "A~" or "A".
                        if (audioService.isLoopSet()) {
                            playbackSeekBar.setSectionStart((int) (audioService.getLoopStart() / 1000));
                            playbackSeekBar.setSectionEnd((int) (audioService.getLoopEnd() / 1000));

                            loopBtn.setTextColor(getResources().getColor(R.color.DarkOrange));
                            loopBtn.setText("A~B");
                        } else if (audioService.getLoopStart() > 0) {
                            playbackSeekBar.setSectionStart((int) (audioService.getLoopStart() / 1000));
                            playbackSeekBar.setSectionEnd(playedDuration);

                            loopBtn.setTextColor(getResources().getColor(R.color.DarkOrange));
                            loopBtn.setText("A~");
                        } else {
                            playbackSeekBar.setSectionStart(0);
                            playbackSeekBar.setSectionEnd(0);

                            loopBtn.setTextColor(getResources().getColor(R.color.Black));
                            loopBtn.setText("A");
                        }

                        // notice list status change
                        fileList.clear();

                        // The service's playlist is copied into the shared list in its order,
                        // which keeps list positions equal to the service's indexes used by
                        // getView and by item clicks.
                        if (audioService.getPlaylist() != null && audioService.getPlaylist().size() > 0) {
                            fileList.addAll(audioService.getPlaylist());
                            adapter.notifyDataSetChanged();
                        } else {
                            // A null or empty playlist from the service leaves nothing to show.
                            adapter.notifyDataSetChanged();
                            return;
                        }

                        // update current item's infos
                        playIndex = audioService.getCurrentIndex();

                        // The row at the service's current index becomes currentFile, whose title,
                        // album art and favorite tag are shown below.
                        currentFile = fileList.get(playIndex);

                        titleText.setText(currentFile.getTitle());

                        String image_uri = null;

                        if (currentFile.getAlbumArtPath() == null
                                || currentFile.getAlbumArtPath().length() <= 0) {
                            image_uri = AlbumArtLoader.queryAlbumArtPath(currentFile.getAlbumId(),
                                    (Activity) AudioPlayerTestActivity.this.context);

                            currentFile.setAlbumArtPath(image_uri);
                        } else {
                            image_uri = currentFile.getAlbumArtPath();
                        }

                        ImageLoader.loadBitmap(image_uri, albumArtImg, context);

                        // process favorite tag
                        try {
                            // Reads the stored tag by path and copies it onto currentFile, so the
                            // tag button color follows the database rather than the in-memory
                            // entry. Example: a row with tag 3 sets tagNo 3 and the blue
                            // background; no row, or a failed query, gives tag 0 and the default
                            // background.
                            ArrayList<AudioFileDetailsVo> fileList = FavoriteDb.getInstance(AudioPlayerTestActivity.this.context).query(
                                    "path", currentFile.getPath());

                            if (fileList != null && fileList.size() > 0) {

                                long tagid = fileList.get(0).getTagNo();
                                currentFile.setTagNo(tagid);

                                refreshFavorTagImage((int) tagid);
                            } else {

                                currentFile.setTagNo(0L);

                                refreshFavorTagImage(0);
                            }

                        } catch (Exception e) {

                            Logger.logDebug(LOG_TAG, "Tag Setting Exception : " + e.toString());
                            currentFile.setTagNo(0L);

                            refreshFavorTagImage(0);
                        }

                        // close favorite list
                        favorTagList.setVisibility(View.GONE);

                    } catch (DeadObjectException e) {

                        // Remote failures are only logged; widgets already updated in this refresh
                        // keep their new values and the rest keep their old ones.
                        Logger.logDebug(getString(R.string.app_name), e.getMessage());

                    } catch (RemoteException e) {

                        Logger.logDebug(getString(R.string.app_name), e.getMessage());
                    }
                }
            }
        }
    };

    // what 1: progress updates, what 2: repeated seeking while rew/ff is held
    private final Handler handler = new Handler() {
        // Message 1 is the progress tick, message 2 the held rewind or fast-forward repeat. Both
        // read the audioService handle directly.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        // Retrieve current time and update seekBar, in milliseconds
                        int duration = (int) (audioService.getDuration() / 1000);
                        // Both values are converted from the service's microseconds to
                        // milliseconds to match the playback bar. Example: a position of
                        // 83,500,000 µs becomes 83500 ms on the bar.
                        int playedDuration = (int) (audioService.getPosition() / 1000);

                        if (audioService.isPlaying()) {

                            // While the user drags, only the time text follows the thumb; the
                            // thumb is not moved to the service position, so it is not pulled away
                            // from the finger.
                            if (isSeeking) {
                                playedDurationText.setText(TimeFormatter.formatDuration(
                                        playbackSeekBar.getProgress(), true));
                            } else {
                                playbackSeekBar.setProgress(playedDuration);
                                playedDurationText.setText(TimeFormatter.formatDuration(playedDuration, true));
                            }

                            // Only in the "A~" state, with a start above 0 and no end yet, does
                            // the drawn section end follow playback; a full section stays fixed
                            // here.
                            if (!audioService.isLoopSet() && audioService.getLoopStart() > 0
                                    && audioService.getLoopEnd() <= 0) {
                                playbackSeekBar.setSectionStart((int) (audioService.getLoopStart() / 1000));
                                playbackSeekBar.setSectionEnd(playedDuration);
                            }

                            // Call this method again shortly
                            sendMessageDelayed(obtainMessage(1), 200);

                        } else {

                            // When not playing and the played time has reached the length, the
                            // track counts as ended: resetPlayback() is called and ticks stop. Either way
                            // a refresh broadcast follows so the buttons catch up with the
                            // service.
                            if (playedDuration >= duration) {

                                // reached end of song
                                audioService.resetPlayback();
                                // Stops further ticks after resetPlayback(); the refresh sent next
                                // will not restart them because the service is no longer playing.
                                removeMessages(1);

                                Logger.showToast(context, "playedDuration >= duration", Toast.LENGTH_SHORT);
                            }

                            // Without this broadcast the play/pause label and times would stay as
                            // they were when playback stopped outside this screen.
                            sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
                        }

                    } catch (RemoteException e) {
                        Logger.logDebug(LOG_TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    try {

                        // ReW
                        if (isRewinding) {
                            // Steps from the current service position by the instance step,
                            // without clamping to zero or to the loop start. Example: 10,000,000
                            // µs minus 3,000,000 gives a target of 7,000,000 µs.
                            long position = audioService.getPosition() - seekStepMicros;
                            Logger.logInfo(
                                    getString(R.string.app_name),
                                    "rew destPosition("
                                            + String.valueOf(position)
                                            + ")");

                            // While paused no seek happens, but the message keeps rescheduling for
                            // as long as the button is held.
                            if (audioService.isPlaying()) {
                                audioService.seekTo(position);
                                audioService.playAndNotify();
                            }

                            // Rescheduled every 300 ms until the touch listener clears the flag
                            // and removes message 2; if neither flag is set when a message
                            // arrives, nothing is sent again and the chain ends.
                            sendMessageDelayed(
                                    obtainMessage(2),
                                    seekIntervalMillis);
                        } else if (isFastForwarding) {
                            long position = audioService.getPosition() + seekStepMicros;
                            Logger.logInfo(
                                    getString(R.string.app_name),
                                    "ff destPosition("
                                            + String.valueOf(position)
                                            + ")");

                            if (audioService.isPlaying()) {
                                audioService.seekTo(position);
                                audioService.playAndNotify();
                            }

                            sendMessageDelayed(
                                    obtainMessage(2),
                                    seekIntervalMillis);
                        }

                    } catch (RemoteException e) {
                        Logger.logDebug(LOG_TAG, e.getMessage());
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
     * Shared by the five tag buttons: ids 1 to 4 store that tag number for currentFile and id 5
     * removes the favorite.
     */
    View.OnClickListener favorTagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.player_favor_tag_1:
                    addFavoriteTag(currentFile, 1);
                    break;
                case R.id.player_favor_tag_2:
                    addFavoriteTag(currentFile, 2);
                    break;
                case R.id.player_favor_tag_3:
                    addFavoriteTag(currentFile, 3);
                    break;
                case R.id.player_favor_tag_4:
                    addFavoriteTag(currentFile, 4);
                    break;
                case R.id.player_favor_tag_5:
                    removeFavoriteTag(currentFile);
                    break;

                default:
                    break;
            }

            // The popup is closed and a refresh is sent, and that refresh reads the tag back from
            // FavoriteDb and recolors the tag button.
            favorTagList.setVisibility(View.GONE);

            sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
        }
    };

    @Override
    protected void onDestroy() {
        Logger.logInfo(LOG_TAG, "onDestroy()");

        // Drops queued progress ticks and held-seek repeats, which would otherwise keep
        // rescheduling and calling the service after the screen is gone.
        handler.removeCallbacksAndMessages(null);

        // Unbinding comes after the handler is cleared, and serviceBound is set to false by hand
        // because onServiceDisconnected is not called for an unbind the activity makes itself.
        Logger.logInfo(LOG_TAG, "unbindService()");
        unbindService(serviceConnection);
        serviceBound = false;


        Logger.logInfo(LOG_TAG, "unregisterReceiver()");
        // Unregisters the receiver that onCreate registered, so refresh broadcasts sent later no
        // longer reach this instance.
        unregisterReceiver(statusReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.logInfo(LOG_TAG, "onPause()");
        // Drops the origin before the screen leaves the foreground, so returning to it does not
        // play the "newplay" track again; onNewIntent can set a fresh value before onResume.
        fromWhere = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logInfo(LOG_TAG, "onResume()");
        // Recreates the AudioManager reference and re-reads the music volume, since it may have
        // changed while the screen was away.
        initVolumeControl();
        super.onResume();

        // Redraws from the service each time the screen comes back; while still unbound this
        // refresh changes nothing but toasts, and the broadcast from onServiceConnected does the
        // first full refresh.
        sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
    }

    /**
     * Volume keys are handled here and return true, so the system does not adjust the volume a
     * second time. Back is passed to the superclass, and any other key returns false without
     * calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            default:
                handled = false;
                break;

            case KeyEvent.KEYCODE_BACK:
                handled = super.onKeyDown(keyCode, event);
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                // The flags value 0 changes the music stream without showing the system volume UI;
                // the new level is then read back and shown on the bar.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);

                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeSeekBar.setProgress(currentVolume);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeSeekBar.setProgress(currentVolume);
                break;
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logInfo(LOG_TAG, "onNewIntent()");

        super.onNewIntent(intent);

        // Replaces the stored intent, so the origin read below comes from the new delivery and is
        // used by the refresh that onResume sends next.
        this.intent = intent;

        fromWhere = this.intent.getStringExtra("com.zendera.tcaudioaa.intent.from.where");

        Logger.logInfo(LOG_TAG, "onNewIntent from : " + fromWhere);
    }

    /**
     * Builds a short centered toast whose view comes from createToastView; it does not show it.
     */
    public Toast makeToast(Context context, String text) {
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0); // Toast가 나타날 위치 지정(가운데)
        toast.setDuration(Toast.LENGTH_SHORT);
        View toastView = createToastView(text);

        toast.setView(toastView);
        return toast;
    }

    /**
     * Inflates the custom toast layout with no parent and fills its text view; each call creates a
     * new view.
     */
    public View createToastView(String text) {
        View toastView = getLayoutInflater().inflate(R.layout.toast_layout_1, null);
        TextView toastTextView = (TextView) toastView.findViewById(R.id.toast_layout_1_text);
        toastTextView.setText(text);
        return toastView;
    }

    /**
     * Keeps one Toast and only swaps its view for later messages, so repeated tempo presses reuse
     * a single toast instead of creating new ones.
     */
    void showToast(String msg) {
        if (currentToast == null) {
            currentToast = makeToast(this.context, msg);
        } else {
            currentToast.setView(createToastView(msg));
        }
        currentToast.show();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logInfo(LOG_TAG, "onServiceConnected() with " + name.getShortClassName());

            // The service handle and the serviceBound flag are set before the broadcast, so the refresh
            // it triggers can reach the service.
            audioService = IAudioService.Stub.asInterface(service);
            serviceBound = true;

            sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the handle and the flag, so later refresh broadcasts skip the service block
            // until a new connection.
            Logger.logInfo(LOG_TAG, "onServiceDisconnected() with " + name.getShortClassName());

            audioService = null;
            serviceBound = false;
        }
    };

    /**
     * Looks up every widget from the layout; setUpListeners depends on these fields, so this must
     * run first, as onCreate does.
     */
    void bindViews() {
        // Initialize widgets
        backBtn = (Button) findViewById(R.id.back_btn);
        playlistBtn = (Button) findViewById(R.id.playlist_btn);

        optionMenuButton = (ImageButton) findViewById(R.id.player_option_menu_btn);
        playlistView = (ListView) findViewById(R.id.playing_file_listview);
        titleText = (TextView) findViewById(R.id.player_title_txt);
        // A selected TextView lets a marquee ellipsize scroll, if the layout sets one.
        titleText.setSelected(true);

        albumArtImg = (ImageView) findViewById(R.id.player_album_art_img);
        // for favorite
        favorTagImgBtn = (ImageButton) findViewById(R.id.player_favor_tag_imgbtn);
        favorTagList = (LinearLayout) findViewById(R.id.player_favor_tag_list_linear);
        favorTagCancelBtn = (Button) findViewById(R.id.player_favor_tag_list_cancel_btn);
        // Array slots 0 to 4 hold tag buttons 1 to 5; the listener tells them apart by view id,
        // not by array index.
        favorTagButtons[0] = (ImageButton) findViewById(R.id.player_favor_tag_1);
        favorTagButtons[1] = (ImageButton) findViewById(R.id.player_favor_tag_2);
        favorTagButtons[2] = (ImageButton) findViewById(R.id.player_favor_tag_3);
        favorTagButtons[3] = (ImageButton) findViewById(R.id.player_favor_tag_4);
        favorTagButtons[4] = (ImageButton) findViewById(R.id.player_favor_tag_5);

        shuffleToggle = (ToggleButton) findViewById(R.id.shuffle_toggle);

        repeatTypeBtn = (Button) findViewById(R.id.repeat_type_btn);
        durationText = (TextView) findViewById(R.id.duration_time_txt);
        playedDurationText = (TextView) findViewById(R.id.played_duration_time_txt);
        playbackSeekBar = (MySectionSeekBar) findViewById(R.id.playback_sectionseekbar_black);
        speedDownBtn = (Button) findViewById(R.id.speeddown_btn);
        speedUpBtn = (Button) findViewById(R.id.speedup_btn);
        loopBtn = (Button) findViewById(R.id.loop_btn);
        rewBtn = (Button) findViewById(R.id.rew_btn);
        ffBtn = (Button) findViewById(R.id.ff_btn);
        prevBtn = (Button) findViewById(R.id.prev_btn);
        nextBtn = (Button) findViewById(R.id.next_btn);
        playPauseBtn = (Button) findViewById(R.id.play_pause_btn);
        stopBtn = (Button) findViewById(R.id.stop_btn);

        bassBoostToggle = (ToggleButton) findViewById(R.id.bass_boost_toggle);

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
    }

    /**
     * Colors the tag button from a tag number: 1 to 4 get their own colors, and any other value,
     * including 0 for no tag and 5, gets the default.
     */
    public void refreshFavorTagImage(int tagno) {

        Logger.logInfo(LOG_TAG, "refreshTagImg() : " + tagno);

        switch (tagno) {
            case 1:
                favorTagImgBtn.setBackgroundColor(Color.parseColor("#aaff0000")); // red
                break;

            case 2:
                favorTagImgBtn.setBackgroundColor(Color.parseColor("#aa00ff00")); // green
                break;

            case 3:
                favorTagImgBtn.setBackgroundColor(Color.parseColor("#aa0000ff")); // blue
                break;

            case 4:
                favorTagImgBtn.setBackgroundColor(Color.parseColor("#aaffff00")); // yellow
                break;

            default:
                favorTagImgBtn.setBackgroundColor(Color.parseColor("#aaffffff"));
                break;
        }

        favorTagImgBtn.invalidate();
    }

    /**
     * Wires every control. Most service calls are followed by a refresh broadcast, and the
     * receiver redraws from the service rather than from the click.
     */
    void setUpListeners() {

        // Button click
        backBtn.setOnClickListener(new View.OnClickListener() {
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

        playlistBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggle
                if (playlistView.getVisibility() == View.VISIBLE) {
                    playlistView.setVisibility(View.GONE);
                } else {

                    // A fresh fade animation runs for 250 ms each time the list is shown; hiding
                    // it has no animation.
                    fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeAnimation.setDuration(250);

                    playlistView.setVisibility(View.VISIBLE);
                    playlistView.setAnimation(fadeAnimation);
                }
            }
        });

        playlistView.setAdapter(adapter);
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The clicked position is passed as the service's track index; this holds
                    // because the list is filled from getPlaylist() in order. Playback starts only
                    // when loadTrack accepts the index.
                    if (audioService.loadTrack(position)) {
                        Logger.logInfo(LOG_TAG, "mAudioService.play() call");

                        audioService.playAndNotify();
                    }

                    sendBroadcast(new Intent()
                            .setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        albumArtImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favorTagList.setVisibility(View.GONE);
            }
        });

        // Shows or hides the tag popup with a 200 ms fade in; the album art and the cancel button
        // also hide it.
        favorTagImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggle
                if (favorTagList.getVisibility() == View.VISIBLE) {
                    favorTagList.setVisibility(View.GONE);
                } else {
                    fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeAnimation.setDuration(200);

                    favorTagList.setVisibility(View.VISIBLE);
                    favorTagList.setAnimation(fadeAnimation);
                }
            }
        });

        favorTagCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favorTagList.setVisibility(View.GONE);
            }
        });

        // Loops over all five slots, so bindViews must have found every tag button.
        for (int i = 0; i < favorTagButtons.length; i++) {
            favorTagButtons[i].setOnClickListener(favorTagClickListener);
        }

        shuffleToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Logger.logInfo(LOG_TAG, "mOnShuffleClkLsnr()");

                    Logger.logInfo(LOG_TAG, "Shuffle : " + audioService.isShuffle());

                    // The shuffle state is read through isShuffle() and written through
                    // setShuffle(). The toggle is set from the new state instead of relying on its
                    // own click toggle, and the refresh mirrors the same call.
                    if (audioService.isShuffle()) {
                        audioService.setShuffle(false);
                        shuffleToggle.setChecked(false);
                    } else {
                        audioService.setShuffle(true);
                        shuffleToggle.setChecked(true);
                    }

                    sendBroadcast(new Intent()
                            .setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.shuffle.changed"));

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        repeatTypeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The next mode is current plus one, and the value actually stored is read
                    // back, so repeatType holds what the service accepted. Example: mode 1
                    // requests 2, and the label becomes "REPEAT ONE" if the service reports 2.
                    int currentPlayMode = audioService.getPlayMode();
                    audioService.setPlayMode(currentPlayMode + 1);

                    repeatType = audioService.getPlayMode();

                    // repeat type changed
                    sendBroadcast(new Intent()
                            .setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService.repeattype.changed"));

                } catch (DeadObjectException e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());

                } catch (RemoteException e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());
                }
            }
        });

        // Dragging seeks the service on every progress change, not only on release, and the
        // tracking callbacks toggle isSeeking for the tick handler.
        playbackSeekBar.setOnMySectionSeekBarChangeListener(new MySectionSeekBar.OnMySectionSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(MySectionSeekBar seekBar) {
                Log.d(LOG_TAG, "onStartTrackingTouch");
                isSeeking = true;
            }

            @Override
            public void onProgressChanged(MySectionSeekBar seekBar, int progress,
                                          boolean fromUser) {
                Log.d(LOG_TAG, "onProgressChanged - progress : "
                        + String.valueOf(progress) + ", " + seekBar.getProgress());
                // Programmatic setProgress calls from the refresh or the tick arrive with fromUser
                // false and do not seek, so redraws never send the service backwards.
                if (fromUser) {

                    try {

                        // A user drag that lands before the loop start is moved to the start. This
                        // only applies when a start is set, that is, when getLoopStart() > 0. The
                        // bar is in milliseconds and the service in microseconds.
                        if (audioService.getLoopStart() > 0
                                && progress < audioService.getLoopStart() / 1000) {
                            progress = (int) (audioService.getLoopStart() / 1000);
                        }

                        // The bar value in milliseconds is turned into microseconds with a long
                        // multiply. Example: with a loop start of 12,000,000 µs a drag to 8000 ms
                        // is raised to 12000, and the seek goes to 12,000,000 µs. Playing keeps
                        // playing, and paused only moves the position.
                        if (audioService.isPlaying()) {
                            audioService.seekTo(progress * 1000L);
                            audioService.playAndNotify();
                        } else {
                            audioService.seekTo(progress * 1000L);
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Logger.logDebug(LOG_TAG, "onProgressChanged() -> " + e.toString());
                    }
                }

            }

            @Override
            public void onStopTrackingTouch(MySectionSeekBar seekBar) {
                Log.d(LOG_TAG, "onStopTrackingTouch");
                isSeeking = false;
            }
        });

        // Lowers the tempo and shows the new value with one decimal, such as "x 1.5", in the
        // reused toast; no refresh is sent because no widget shows the tempo.
        speedDownBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    audioService.decreaseTempo();
                    showToast(String.format("x %.1f", audioService.getTempo()));

                } catch (DeadObjectException e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());

                } catch (RemoteException e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());

                } catch (Exception e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());
                }
            }
        });

        speedUpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    audioService.increaseTempo();
                    showToast(String.format("x %.1f", audioService.getTempo()));

                } catch (DeadObjectException e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());

                } catch (RemoteException e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());

                } catch (Exception e) {

                    Logger.logDebug(
                            getString(R.string.app_name),
                            e.getMessage());
                }
            }
        });

        loopBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the loop button uses this listener, so the switch has a single real case.
                switch (v.getId()) {
                    case R.id.loop_btn:

                        try {
                            // Each press moves to the next loop state. From a full section,
                            // clearLoop() clears it. With only a start set, the current played
                            // position is passed to setLoopEnd. With nothing set, the played
                            // position is passed to setLoopStart. The broadcast then redraws
                            // the section and the label.
                            if (audioService.isLoopSet()) {
                                // reset
                                Logger.logInfo(LOG_TAG, "mAudioService.isLooping()");

                                audioService.clearLoop();
                            } else if (audioService.getLoopStart() > 0) {
                                // set end
                                Logger.logInfo(LOG_TAG, "mAudioService.getLoopStart() > 0");

                                audioService.setLoopEnd(audioService.getPosition());
                            } else {
                                // set start
                                Logger.logInfo(LOG_TAG, "mAudioService.setLoopStart(mAudioService.getPlayedDuration())");

                                audioService.setLoopStart(audioService.getPosition());
                            }

                            sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

                        } catch (DeadObjectException e) {

                            Logger.logDebug(
                                    getString(R.string.app_name),
                                    e.getMessage());

                        } catch (RemoteException e) {

                            Logger.logDebug(
                                    getString(R.string.app_name),
                                    e.getMessage());

                        } catch (Exception e) {

                            Logger.logDebug(
                                    getString(R.string.app_name),
                                    e.getMessage());
                        }

                        break;

                    default:
                        break;
                }
            }
        });

        // longClick
        rewBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                long position;

                // A touch down makes one jump right away and arms the held repeat; up or cancel
                // clears the flag and removes the pending message. Returning false leaves the
                // touch unconsumed, so the button's normal pressed handling still runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    try {
                        // rew
                        audioService.getPosition();

                        position = audioService.getPosition() - defaultSeekStepMicros;

                        // A start of 0 counts as unset. Example: at 13,000,000 µs with a loop
                        // start of 12,000,000 the target 10,000,000 is raised to 12,000,000.
                        if (audioService.getLoopStart() > 0
                                && position < audioService.getLoopStart()) {
                            position = audioService.getLoopStart();
                        }

                        if (audioService.isPlaying()) {
                            audioService.seekTo(position);
                            audioService.playAndNotify();
                        } else {
                            audioService.seekTo(position);
                        }

                        sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

                    } catch (DeadObjectException e) {

                        Logger.logDebug(
                                getString(R.string.app_name),
                                e.getMessage());

                    } catch (RemoteException e) {

                        Logger.logDebug(
                                getString(R.string.app_name),
                                e.getMessage());

                    } catch (Exception e) {

                        Logger.logDebug(
                                getString(R.string.app_name),
                                e.getMessage());
                    }

                    isRewinding = true;
                    isFastForwarding = false;
                    // The first jump happens at once on press. Repeated jumps begin only after the
                    // button has been held for 1200 ms, then continue every seekIntervalMillis
                    // until ACTION_UP or ACTION_CANCEL removes message 2.
                    handler.sendMessageDelayed(handler.obtainMessage(2),
                            1200);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Removing message 2 stops both a repeat not yet started after 1200 ms and one
                    // already rescheduling every 300 ms.
                    isRewinding = false;
                    handler.removeMessages(2);
                }
                return false;
            }
        });

        ffBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                long position;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    try {
                        // ff
                        audioService.getPosition();

                        // Adds the static step to the current position with no upper clamp; seekTo
                        // receives the sum as computed.
                        position = audioService.getPosition() + defaultSeekStepMicros;

                        if (audioService.isPlaying()) {
                            audioService.seekTo(position);
                            audioService.playAndNotify();
                        } else {
                            audioService.seekTo(position);
                        }

                        sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

                    } catch (DeadObjectException e) {

                        Logger.logDebug(
                                getString(R.string.app_name),
                                e.getMessage());

                    } catch (RemoteException e) {

                        Logger.logDebug(
                                getString(R.string.app_name),
                                e.getMessage());

                    } catch (Exception e) {

                        Logger.logDebug(
                                getString(R.string.app_name),
                                e.getMessage());
                    }

                    isFastForwarding = true;
                    isRewinding = false;
                    // Same 1200 ms hold delay as rewind; message 2 then reads isFastForwarding,
                    // since isRewinding was just cleared.
                    handler.sendMessageDelayed(handler.obtainMessage(2),
                            1200);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isFastForwarding = false;
                    handler.removeMessages(2);
                }
                return false;
            }
        });

        // Previous either restarts the loop section or changes track, depending on isLoopSet(); a
        // start with no end does not count as set.
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.prev_btn:
                        try {
                            Logger.logInfo(LOG_TAG, "mPrevSongBtn");

                            // With a full loop section set, this returns to getLoopStart(), the
                            // value drawn as the section start, instead of changing track.
                            if (audioService.isLoopSet()) {
                                audioService.seekTo(audioService.getLoopStart());
                                audioService.playAndNotify(); // play
                            } else {
                                audioService.playPrevious();
                            }

                            sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

                        } catch (DeadObjectException e) {

                            Logger.logDebug(
                                    getString(R.string.app_name),
                                    e.getMessage());

                        } catch (RemoteException e) {

                            Logger.logDebug(
                                    getString(R.string.app_name),
                                    e.getMessage());
                        }

                        break;

                    default:
                        break;
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.next_btn:
                        try {
                            Logger.logInfo(LOG_TAG, "mNextSongBtn");

                            // The loop is cleared after moving to the next track, so the refresh
                            // shows no section for the new track.
                            audioService.playNext();
                            audioService.clearLoop();

                            sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refreshByAudioService"));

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

        playPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (audioService.isPlaying()) {
                        // A playing service is stopped; in any other state playAndNotify() is called.
                        // The refresh then relabels the button from the new state.
                        audioService.pauseAndNotify();
                    } else {
                        audioService.playAndNotify();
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

        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Resets playback and clears any loop; the refresh then labels the button
                    // "play" if the service no longer reports playing.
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

        bassBoostToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Flips the state the refresh reads through isBassBoostEnabled(). The toggle
                    // is then redrawn by the broadcast below.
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

        // The bar works in music-stream steps from 0 to the max set in initVolumeControl.
        // Programmatic setProgress calls also reach onProgressChanged and set the stream to the
        // value it already has.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Volume changes use flags 0, so no system volume UI appears while the bar is
                // dragged.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
    }

    /**
     * Called from onResume. It creates the AudioManager reference that onKeyDown and the volume
     * bar listener use, and sizes the bar to the stream's range.
     */
    void initVolumeControl() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The max is set before the progress, so a current volume above the previous max is not
        // clamped by the old range.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
    }

}
