/*
 * Tests the now-playing bar on the main screen and the service's foreground notification while a
 * file plays. The static tapFirstFile helpers are shared with PlayerControlsTest: they reset the
 * service, boot with a folder, open the main screen and tap the first file. The player activity is
 * then the next one to start. The @Before method writes two 3-second WAVs, so "next" and
 * "previous" have a track to move to. Notification buttons are exercised by inflating its
 * RemoteViews and clicking the resulting views.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.service.AudioService;
import com.zendera.tcaudioaa.service.AudioServiceTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beside PlayTest: the main screen's now-playing bar and the service's notification. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity main;
    private AudioService service;

    /** Boots with folder, opens the main screen and taps the folder's first file; the player is next to start. */
    public static Activity tapFirstFile(File folder) throws Exception {
        // Clears the audio service's state left over from earlier tests before booting.
        AudioServiceTest.reset();
        Phone.boot(folder);
        return tapFirstFile(Phone.start(new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), MainActivity.class)));
    }

    /** Taps the first file of the main screen's only folder; the player is next to start. */
    public static Activity tapFirstFile(Activity main) {
        ListView folders = main.findViewById(R.id.main_folder_listview);
        // The folder list fills asynchronously, so the test waits up to 5 s for the single folder
        // row.
        assertTrue(Phone.waitFor(() -> folders.getCount() == 1, 5000));
        folders.performItemClick(null, 0, 0);
        ((ListView) main.findViewById(R.id.main_file_listview)).performItemClick(null, 1, 1);
        return main;
    }

    @Before
    public void playFirstFile() throws Exception {
        File folder = tmp.newFolder("Lessons");
        Wav.write(folder, "a.wav", 3, 8000);
        Wav.write(folder, "b.wav", 3, 8000);
        main = tapFirstFile(folder);
        // Starting the player brings up the service, which is then playing the first file.
        Phone.startNext();
        service = Phone.audioService();
        assertTrue(service.isPlaying());
    }

    @Test
    public void nowPlayingBarShowsTrackAndPlaysPauses() {
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_playing_info_ll).getVisibility());
        assertEquals("a.wav", ((TextView) main.findViewById(R.id.main_title_txt)).getText().toString());
        assertEquals("Lessons", ((TextView) main.findViewById(R.id.main_folderpath_txt)).getText().toString());
        View playPause = main.findViewById(R.id.main_play_pause_img_btn);
        // Each click needs its own idle so that the service applies the pause or resume before the
        // check.
        playPause.performClick();
        Phone.idle();
        assertFalse(service.isPlaying());
        playPause.performClick();
        Phone.idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationShowsTitleAndItsButtonsAct() {
        assertEquals("a.wav", notificationTitle());
        clickNotification(R.id.noti_layout_next_imgbtn);
        // Next moves from a.wav to b.wav and keeps playing.
        assertEquals("b.wav", notificationTitle());
        assertTrue(service.isPlaying());
        clickNotification(R.id.noti_layout_prev_imgbtn);
        assertEquals("a.wav", notificationTitle());
        clickNotification(R.id.noti_layout_play_pause_imgbtn);
        assertFalse(service.isPlaying());
        clickNotification(R.id.noti_layout_play_pause_imgbtn);
        assertTrue(service.isPlaying());
        // kill ends the service, the screens and the process
        clickNotification(R.id.noti_layout_allkill_imgbtn);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The foreground notification's layout as the status bar shows it. */
    private View notification() {
        // Inflates the last foreground notification's RemoteViews against the app context, so its
        // buttons have their click handlers attached.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(Phone.app(), null);
    }

    private String notificationTitle() {
        return ((TextView) notification().findViewById(R.id.noti_layout_title_txt)).getText().toString();
    }

    /** A tap on a button of the notification sends its PendingIntent. */
    private void clickNotification(int button) {
        // performClick returns true only if a click handler is set; idle then delivers the
        // resulting intent to the service.
        assertTrue(notification().findViewById(button).performClick());
        Phone.idle();
    }
}
