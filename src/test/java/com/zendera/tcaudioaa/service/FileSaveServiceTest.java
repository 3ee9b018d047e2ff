/*
 * Tests FileSaveService directly with start intents built by save. It checks that a backwards
 * loop, an unsupported extension, a too-small output and a non-music save type each end in the
 * failure note, 1002. It checks that a second start while a save runs only toasts, even after the
 * progress note is dismissed. It also checks that a failure leaves an earlier saved file in place.
 * noteText waits on notification ids, and rows counts media store rows. Boot registers the source,
 * so a successful save brings the count to 2.
 */
package com.zendera.tcaudioaa.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import phone.Phone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileSaveService's failure paths, one save at a time, and its registration rules. */
@RunWith(RobolectricTestRunner.class)
public class FileSaveServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The busy flag is static: each test starts and leaves it cleared. */
    @Before
    @After
    public void notRunning() {
        // Reset by reflection. A flag left set would turn every later start into a busy toast.
        ReflectionHelpers.setStaticField(FileSaveService.class, "s_isRunning", false);
    }

    /**
     * Fixes tempo at 1.0 and pitch at 0. The loop bounds are in microseconds, and the title
     * becomes the output file name.
     */
    private static Intent save(File source, String title, long startUs, long endUs) {
        String key = "com.zendera.tcaudioaa.intent.key.";
        return new Intent(Phone.app(), FileSaveService.class)
                .setAction("com.zendera.tcaudioaa.service.action.filesaveservice")
                .putExtra(key + "title.charsequence", title)
                .putExtra(key + "tempo.float", 1.0f)
                .putExtra(key + "pitch.float", 0.0f)
                .putExtra(key + "loop.start.microsec.long", startUs)
                .putExtra(key + "loop.end.microsec.long", endUs)
                .putExtra(key + "src.filepath.string", source.getPath());
    }

    private static NotificationManager notes() {
        return (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for notification id and returns its text. */
    private static String noteText(int id) {
        // Waits up to 20 s of real time, because saving works off the test thread, then returns
        // the note's EXTRA_TEXT.
        assertTrue("notification " + id, Phone.waitFor(() -> shadowOf(notes()).getNotification(id) != null, 20000));
        return shadowOf(notes()).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * A null selection counts every audio row, including the source registered at boot.
     */
    private static int rows(String selection) {
        try (Cursor c = Phone.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void badLoopOrUnsupportedSourceEndsInTheFailureNotification() throws Exception {
        File song = Wav.write(tmp.newFolder("in"), "song.wav", 3, 8000);
        Phone.boot(song.getParentFile());

        // The end comes before the start, so the save fails with the loop-position message and
        // clears the busy flag.
        Phone.app().startService(save(song, "backwards", 2000000L, 1000000L));
        Phone.runServices();
        assertEquals(Phone.app().getString(R.string.loop_position_error), noteText(1002));
        assertFalse(FileSaveService.isRunning());

        // Clears the first failure so that noteText waits for the new one instead of finding the
        // old.
        notes().cancelAll();
        File flac = new File(song.getParentFile(), "song.flac");
        assertTrue(song.renameTo(flac));
        // Built through a controller so the test can check that the service stopped itself. The
        // renamed .flac source is refused with the extension appended to the message.
        ServiceController<FileSaveService> service =
                Robolectric.buildService(FileSaveService.class, save(flac, "flac", 0L, 1000000L)).create();
        service.startCommand(0, 1);
        assertEquals(Phone.app().getString(R.string.bad_extension_error) + " flac", noteText(1002));
        // The failed decode stops the service and is not toasted as a cancel.
        assertTrue(Phone.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5000));
        assertFalse(ShadowToast.showedToast(Phone.app().getString(R.string.save_cancel_message)));
        assertFalse(FileSaveService.isRunning());
        assertNull(shadowOf(notes()).getNotification(1001));
        // Only the source row remains, so nothing was registered.
        assertEquals(1, rows(null));
    }

    @Test
    public void secondStartWhileSavingOnlyToasts() throws Exception {
        File song = Wav.write(tmp.newFolder("in"), "song.wav", 3, 8000);
        Phone.boot(song.getParentFile());

        // Both starts are queued before either runs. The second finds the first working and only
        // toasts.
        Phone.app().startService(save(song, "first", 1000000L, 2000000L));
        Phone.app().startService(save(song, "second", 0L, 3000000L));
        Phone.runServices();
        assertTrue(ShadowToast.showedToast(Phone.app().getString(R.string.work_in_progress_msg)));

        assertEquals("first", noteText(1001));
        assertFalse(FileSaveService.isRunning());
        assertEquals(1, rows("_data LIKE '%/first.m4a'"));
        // The source row plus first.m4a; no second file was saved.
        assertEquals(2, rows(null));
    }

    @Test
    public void dismissingTheProgressNoteWhileWritingDoesNotLetASecondSaveIn() throws Exception {
        File song = Wav.write(tmp.newFolder("in"), "song.wav", 3, 8000);
        Phone.boot(song.getParentFile());
        // A controller gives access to the service's private processThread and isWorking fields.
        ServiceController<FileSaveService> service =
                Robolectric.buildService(FileSaveService.class, save(song, "first", 1000000L, 2000000L)).create();
        service.startCommand(0, 1);

        // The segment is cut and the writer queued; the user then clears the progress note.
        ((Thread) ReflectionHelpers.getField(service.get(), "processThread")).join();
        while (shadowOf(notes()).getNotification(1003) == null) {
            Thread.sleep(10);
        }
        // Sending the progress note's delete intent acts as the user swiping it away.
        shadowOf(notes()).getNotification(1003).deleteIntent.send();
        // Runs main-looper tasks one at a time until isWorking reads false. The second start after
        // that must still only toast.
        while (ReflectionHelpers.<Boolean>getField(service.get(), "isWorking")) {
            shadowOf(getMainLooper()).runOneTask();
        }
        service.withIntent(save(song, "second", 0L, 3000000L)).startCommand(0, 2);
        assertTrue(ShadowToast.showedToast(Phone.app().getString(R.string.work_in_progress_msg)));

        assertEquals("first", noteText(1001));
        assertEquals(1, rows("_data LIKE '%/first.m4a'"));
        assertEquals(2, rows(null));
    }

    @Test
    public void failureBeforeTheOutputPathKeepsTheLastSavedFile() throws Exception {
        File song = Wav.write(tmp.newFolder("in"), "song.wav", 3, 8000);
        Phone.boot(song.getParentFile());
        // A successful save comes first, so there is a kept.m4a for the later failure to leave
        // alone.
        Phone.app().startService(save(song, "kept", 1000000L, 2000000L));
        Phone.runServices();
        assertEquals("kept", noteText(1001));

        Phone.app().startService(save(song, "backwards", 2000000L, 1000000L));
        Phone.runServices();
        assertEquals(Phone.app().getString(R.string.loop_position_error), noteText(1002));
        // kept.m4a is still in the app's output folder under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TC\u590d\u8bfb\u64ad\u653e\u5668/kept.m4a").exists());
    }

    @Test
    public void tooSmallOutputAndNonMusicTypesAreReportedAsFailures() throws Exception {
        // tiny.wav is sampled at 100 Hz, so its output is too small; song.wav is a normal 8000 Hz
        // source.
        File tiny = Wav.write(tmp.newFolder("in"), "tiny.wav", 3, 100);
        File song = Wav.write(tiny.getParentFile(), "song.wav", 3, 8000);
        Phone.boot(tiny.getParentFile());

        // 1 s at 100 Hz gives a 244-byte file: deleted, never registered.
        Phone.app().startService(save(tiny, "tiny", 1000000L, 2000000L));
        Phone.runServices();
        // A too-small output gives both the write-error note and the too-small toast, and the file
        // is neither kept nor registered.
        assertEquals(Phone.app().getString(R.string.write_error), noteText(1002));
        assertTrue(ShadowToast.showedToast(Phone.app().getString(R.string.too_small_error)));
        assertEquals(0, rows("_data LIKE '%/tiny.m4a'"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TC\u590d\u8bfb\u64ad\u653e\u5668/tiny.m4a").exists());

        // Save type 2 (notification) is registered as such but reported as a failure.
        notes().cancelAll();
        ServiceController<FileSaveService> service =
                Robolectric.buildService(FileSaveService.class, save(song, "chime", 1000000L, 2000000L)).create();
        // saveType is set by reflection before startCommand, so the run uses it.
        ReflectionHelpers.setField(service.get(), "saveType", 2);
        service.startCommand(0, 1);
        assertEquals(Phone.app().getString(R.string.write_error), noteText(1002));
        assertNull(shadowOf(notes()).getNotification(1001));
        // The row is flagged as a notification sound and not music, even though the save is
        // reported as a failure and no done note appears.
        assertEquals(1, rows("_data LIKE '%/chime.m4a' AND is_notification = 1 AND is_music = 0"));
    }
}
