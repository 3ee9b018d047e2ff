/*
 * Drives the player from file list to saved file: it opens a 6 s, 8000 Hz WAV, raises the tempo to
 * 2.0 and marks an A-B loop between whole seconds. It then saves the loop through the save dialog
 * and follows the FileSaveService run through its progress and done notifications. Finally it
 * checks the media store row, the written length and first sample against A and B, and the file
 * list that the done notification opens. The results of every step feed the next one, so the steps
 * must run in this order.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.service.AudioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.RandomAccessFile;
import java.time.Duration;

import phone.Phone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's save button saves the A-B loop at the set tempo as a new registered file. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoopTest {

    /**
     * Holds the source WAV, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Tempo, pitch and the save flag are static: each test starts and leaves them at rest. */
    @Before
    @After
    public void resetStatics() {
        AudioService.tempo = 1.0f;
        AudioService.pitch = 0.0f;
        // The flag is reset by reflection because it has no setter. If a save left it set, the
        // next test's save would start in the busy state.
        ReflectionHelpers.setStaticField(com.zendera.tcaudioaa.service.FileSaveService.class, "s_isRunning", false);
    }

    @Test
    public void loopSavedAtDoubleTempoIsRegisteredAndHalfAsLong() throws Exception {
        // Writes song.wav (6 s at 8000 Hz) into a Lessons folder and taps it in the file list.
        // Phone.startNext then returns the player activity that the tap launched.
        NowPlayingTest.tapFirstFile(Wav.write(tmp.newFolder("Lessons"), "song.wav", 6, 8000).getParentFile());
        Activity player = Phone.startNext();
        Phone.idle();

        // With the default 5 % step, twenty taps give 1.0 + 20 × 0.05 = 2.0, which the next
        // assertion confirms.
        for (int i = 0; i < 20; i++) {
            player.findViewById(R.id.speedup_imgbtn).performClick();
        }
        assertEquals(2.0f, AudioService.tempo, 0.001f);
        // At tempo 2 the track moves 2 s per 1 s: A and B fall between whole seconds (about 2.2 s and 4.6 s).
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1177));
        // The first tap sets A and the second, after a further 1110 ms, sets B. The uneven delays
        // keep both marks off whole seconds.
        player.findViewById(R.id.loop_imgbtn).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1110));
        player.findViewById(R.id.loop_imgbtn).performClick();
        Phone.idle();
        long a = Phone.audioService().getLoopStart();
        long b = Phone.audioService().getLoopEnd();
        // Loop bounds are in microseconds. Both must have a fractional-second part, and B must
        // fall in a later whole second than A, so the frame checks below cannot pass by landing on
        // round values.
        assertTrue(a + " " + b, a % 1000000L > 0 && b % 1000000L > 0 && b / 1000000L > a / 1000000L);

        player.findViewById(R.id.player_file_save_imgbtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The suggested name is the title, the pitch key and the tempo with two decimals.
        assertEquals("song Key+0 x2.00", ((EditText) dialog.findViewById(R.id.filename)).getText().toString());
        dialog.findViewById(R.id.save).performClick();
        Phone.idle();
        // Runs the FileSaveService that the dialog's save button started.
        Phone.runServices();

        ShadowNotificationManager notes = shadowOf((NotificationManager)
                Phone.app().getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 5000;  // the save waits on the main looper to finish
        // Polls on the wall clock because the save works off the test thread. Notification 1003 is
        // the progress note.
        while (notes.getNotification(1003) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull("progress shown", notes.getNotification(1003));
        // 1001 is the done note. The progress note must then be gone.
        assertTrue(Phone.waitFor(() -> notes.getNotification(1001) != null, 20000));
        assertTrue(Phone.waitFor(() -> notes.getNotification(1003) == null, 5000));

        Notification done = notes.getNotification(1001);
        // The done note's content intent carries the saved file's path as an extra.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        String saved = open.getStringExtra("com.zendera.tcaudioaa.intent.key.saved.filepath.string");
        assertTrue(saved, saved.endsWith("/song Key+0 x2.00.m4a"));
        // Exactly one media store row must have the saved path as its _data.
        try (Cursor row = Phone.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"title"}, "_data = ?", new String[] {saved}, null)) {
            assertEquals(1, row.getCount());
        }
        // The file is read as a canonical WAV header. Offset 40 holds the little-endian data size,
        // so reverseBytes is needed, and dividing by 2 bytes gives the frame count. The next read
        // is the first sample, at offset 44.
        try (RandomAccessFile wav = new RandomAccessFile(saved, "r")) {
            wav.seek(40);
            int frames = Integer.reverseBytes(wav.readInt()) / 2;
            // Example: with A = 2,354,000 µs and B = 4,574,000 µs, the loop is 2.22 s of source,
            // or 17,760 frames at 8000 Hz. Halving it for tempo 2 expects 8880 frames, within 1.
            assertEquals((b - a) * 8000 / 1e6 / 2, frames, 1);  // the loop's frames at tempo 2.0
            // its first frame is the source's frame at A
            int first = (int) (8000 * (a / 1000000f));
            // The expected value recomputes the source's sine, with amplitude 8000 and 440 Hz at
            // an 8000 Hz rate, at frame index first.
            assertEquals((short) (8000 * Math.sin(2 * Math.PI * 440 * first / 8000)), Short.reverseBytes(wav.readShort()));
        }

        // Opening the done note's intent shows the main file list.
        Activity opened = Phone.start(open);
        ListView files = opened.findViewById(R.id.main_file_listview);
        // Two rows: the source and the saved file. The saved file's title is in row 1.
        assertTrue(Phone.waitFor(() -> files.isShown() && files.getCount() == 2, 10000));
        TextView row = files.getAdapter().getView(1, null, files).findViewById(R.id.listitemlayout_type1_title_txt);
        assertEquals("song Key+0 x2.00", row.getText().toString());
    }
}
