/*
 * Robolectric tests cover AudioPlayerTestActivity, the test player reached from the main screen's
 * menu, and SettingTestActivity's preference summaries. Most tests call openWhilePlaying, which
 * plays a.wav from a one-file Lessons folder and then opens the test player through an
 * ActivityController. The test can then move that player through pause, stop, destroy and restart.
 * The player drives the AudioService that Phone keeps, so assertions read playing state and
 * position from Phone.audioService() after Phone.idle or Phone.waitFor has let posted work run.
 */
package com.zendera.tcaudioaa.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.activity.MainActivity;
import com.zendera.tcaudioaa.activity.NowPlayingTest;
import com.zendera.tcaudioaa.customview.MySectionSeekBar;
import com.zendera.tcaudioaa.service.AudioService;
import com.zendera.tcaudioaa.service.AudioServiceTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test player opened from the main menu, and the test settings' summaries. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testMenuItemOpensPlainPlayerOverTheService() throws Exception {
        File folder = tmp.newFolder("Lessons");
        Wav.write(folder, "a.wav", 3, 8000);
        AudioServiceTest.reset();
        Phone.boot(folder);
        Activity main = Phone.start(new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), MainActivity.class));
        assertTrue(shadowOf(main).clickMenuItem(R.id.testactivity_menu_item));
        Activity empty = Phone.startNext();  // nothing played yet: it opens with nothing to show
        assertEquals("", ((TextView) empty.findViewById(R.id.player_title_txt)).getText().toString());
        empty.finish();

        // Playing a.wav from the main screen gives the test player a current track, and startNext
        // opens the player screen that the tap requested.
        NowPlayingTest.tapFirstFile(main);
        Phone.startNext();
        AudioService service = Phone.audioService();
        assertTrue(shadowOf(main).clickMenuItem(R.id.testactivity_menu_item));
        Activity test = Phone.startNext();
        assertTrue(test instanceof AudioPlayerTestActivity);
        assertEquals("a.wav", ((TextView) test.findViewById(R.id.player_title_txt)).getText().toString());
        Button playPause = test.findViewById(R.id.play_pause_btn);
        // The button label follows the service: it reads pause while playing and play while
        // paused, and each click toggles the service within one idle.
        assertEquals("pause", playPause.getText().toString());
        playPause.performClick();
        Phone.idle();
        assertFalse(service.isPlaying());
        assertEquals("play", playPause.getText().toString());
        playPause.performClick();
        Phone.idle();
        assertTrue(service.isPlaying());
    }

    /** Plays a.wav of a one-file folder from the main screen, then opens the test player from its menu. */
    private ActivityController<AudioPlayerTestActivity> openWhilePlaying() throws Exception {
        return openWhilePlaying(3, 8000);
    }

    private ActivityController<AudioPlayerTestActivity> openWhilePlaying(double seconds, int sampleRate) throws Exception {
        File folder = tmp.newFolder("Lessons");
        Wav.write(folder, "a.wav", seconds, sampleRate);
        Activity main = NowPlayingTest.tapFirstFile(folder);
        Phone.startNext();
        assertTrue(shadowOf(main).clickMenuItem(R.id.testactivity_menu_item));
        // The started intent is built into a controller here instead of through Phone.start, so
        // the caller keeps a lifecycle handle that Phone.start does not return.
        ActivityController<AudioPlayerTestActivity> test = Robolectric.buildActivity(
                AudioPlayerTestActivity.class, shadowOf(Phone.app()).getNextStartedActivity()).setup();
        Phone.idle();
        return test;
    }

    @Test
    public void closingWhilePlayingLeavesNoTickQueued() throws Exception {
        ActivityController<AudioPlayerTestActivity> test = openWhilePlaying();
        // The activity's private handler is read by reflection, and message 1 is the tick it keeps
        // queued while the track plays.
        Handler handler = ReflectionHelpers.getField(test.get(), "handler");
        assertTrue(handler.hasMessages(1));
        test.pause().stop().destroy();
        // After pause, stop and destroy, no tick may remain queued, or it would run against a
        // destroyed screen.
        assertFalse(handler.hasMessages(1));
    }

    @Test
    public void longTrackShowsItsLengthAndSeeksByTheBar() throws Exception {
        // Forty minutes at 1000 Hz is 2,400,000 samples, a long track kept small, and being under
        // an hour its length shows as minutes and seconds.
        ActivityController<AudioPlayerTestActivity> test = openWhilePlaying(40 * 60, 1000);
        assertEquals("40:00", ((TextView) test.get().findViewById(R.id.duration_time_txt)).getText().toString());
        MySectionSeekBar bar = test.get().findViewById(R.id.playback_sectionseekbar_black);
        bar.setProgress(bar.getMax() * 3 / 4);  // the thumb dragged to three quarters and let go
        // Only the release sends the seek. Three quarters of 2400 s is 1800 s, so getPosition
        // divided by 1,000,000 to get seconds must read 30 minutes.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(30 * 60, Phone.audioService().getPosition() / 1000000);
    }

    @Test
    public void playlistRowShowsItsAlbumArt() throws Exception {
        File art = tmp.newFile("art.png");
        // The image is 3 by 2, so a loaded bitmap of width 3 can only be this art.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", art);
        ActivityController<AudioPlayerTestActivity> test = openWhilePlaying();
        ContentValues album = new ContentValues();
        album.put(MediaStore.Audio.Albums._ID, 0);
        album.put(MediaStore.Audio.Albums.ALBUM_ART, art.getPath());
        Phone.app().getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
        test.get().findViewById(R.id.playlist_btn).performClick();
        ListView rows = test.get().findViewById(R.id.playing_file_listview);
        // Row 0 is built straight from the adapter, and its art arrives later, so waitFor polls
        // for up to five seconds.
        ImageView thumb = rows.getAdapter().getView(0, null, rows).findViewById(R.id.listitemlayout_type2_thumb_img);
        assertTrue(Phone.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 3, 5000));
    }

    @Test
    public void playlistEmptiedByTheServiceLeavesNoRows() throws Exception {
        ActivityController<AudioPlayerTestActivity> test = openWhilePlaying();
        test.get().findViewById(R.id.playlist_btn).performClick();
        ListView rows = test.get().findViewById(R.id.playing_file_listview);
        assertEquals(1, rows.getCount());
        // away from the screen, the file is deleted and the file list refreshed
        test.pause().stop();
        assertTrue(new File(tmp.getRoot(), "Lessons/a.wav").delete());
        Phone.app().sendBroadcast(new Intent("com.zendera.tcaudioaa.intent.action.refresh.filelist"));
        Phone.idle();
        // Returning to the screen lets it take up the emptied list. The forced layout makes the
        // ListView recount, since getCount changes only after a layout pass handles the data
        // change.
        test.restart().start().resume();
        Phone.idle();
        rows.requestLayout();
        rows.layout(0, 0, rows.getWidth(), rows.getHeight());
        assertEquals(0, rows.getCount());
    }

    @Test
    public void settingTestScreenBindsSummaries() throws Exception {
        Phone.boot(null);
        // commit writes synchronously, so the name is stored before the screen binds its
        // summaries.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("userName", "Kim").commit();
        PreferenceActivity settings = (PreferenceActivity) Phone.start(
                new Intent(Phone.app(), SettingTestActivity.class));
        Preference userName = settings.findPreference("userName");
        assertEquals("Kim", userName.getSummary().toString());
        // userNameOpen has no stored value, so its summary is an empty string.
        assertEquals("", settings.findPreference("userNameOpen").getSummary().toString());
        // a name typed in its edit dialog becomes the summary
        ListView rows = settings.getListView();
        // List position 2 is the userName row, and clicking it opens its edit dialog.
        rows.performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Lee");
        // The positive button saves the text, and the saved value replaces the summary once the
        // looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("Lee", userName.getSummary().toString());
    }
}
