/*
 * Drives the launched MainActivity through its views under Robolectric. The tests cover folder and
 * file browsing, the list/grid toggle, refresh and the empty state, search, favourite tags and
 * sort order, share and delete from the long-press popup, and opening by a view intent or a
 * saved-file intent. Test files are real WAVs written by Wav into a temporary folder, and most
 * tests also insert matching MediaStore rows. Background results are awaited with Phone.waitFor
 * and a 5-second limit, and a second launch checks which choices persist.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.TcAudioApplication;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.common.PreferenceStore;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.scanner.MediaScanThread;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Carrying both annotations makes JUnit run this reset before each test and again after it.
     */
    @Before
    @After
    public void forgetPreferenceStore() {
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
    }

    /**
     * Starts whichever activity the manifest lists as the launcher, as a tap on the home screen
     * would.
     */
    private static Activity launch() throws Exception {
        return Phone.start(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));
    }

    /**
     * Inserts one audio row with the path, display name, title, artist and album, marked as music
     * with is_music 1.
     */
    private static void addRow(File file, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName());
        values.put("artist", artist);
        values.put("album", album);
        values.put("is_music", 1);
        Phone.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Builds every row with the adapter's getView and reads its title text, so titles are read
     * even for rows the list has not laid out.
     */
    private static List<String> titles(AdapterView<ListAdapter> list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.listitemlayout_type1_title_txt)).getText().toString());
        }
        return titles;
    }

    /** Long press on a laid-out row, as a finger does. */
    private static void longPress(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
    }

    /**
     * Waits until the folder list holds the expected count, taps the given folder and returns the
     * file list view.
     */
    private static ListView openFolder(Activity main, int count, int position) {
        ListView folders = main.findViewById(R.id.main_folder_listview);
        assertTrue(Phone.waitFor(() -> folders.getCount() == count, 5000));
        folders.performItemClick(null, position, position);
        return main.findViewById(R.id.main_file_listview);
    }

    /**
     * Clicks the right-side image of a freshly built row view for that position; the tests then
     * pick a tag button.
     */
    private static void tagIcon(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.listitemlayout_type1_rightside_img).performClick();
    }

    @Test
    public void launchBrowseToggleRefreshAndEmpty() throws Exception {
        File root = tmp.newFolder("music");
        Phone.boot(null);
        // b.wav goes in before a.wav, and Lessons before Drills, so the sorted lists below show
        // that the app orders names itself rather than keeping insertion order.
        addRow(Wav.write(new File(root, "Lessons"), "b.wav", 1, 8000), "", "");
        addRow(Wav.write(new File(root, "Lessons"), "a.wav", 1, 8000), "", "");
        addRow(Wav.write(new File(root, "Drills"), "c.wav", 1, 8000), "", "");
        Activity main = launch();
        assertTrue(main.getApplication() instanceof TcAudioApplication);
        // Launching must leave exactly one bound service connection.
        assertEquals(1, shadowOf(Phone.app()).getBoundServiceConnections().size());

        ListView folders = main.findViewById(R.id.main_folder_listview);
        // Folder position 1 is Lessons, because the folder list sorts to Drills, Lessons.
        ListView files = openFolder(main, 2, 1);
        assertEquals(Arrays.asList("Drills", "Lessons"), titles(folders));
        assertEquals(View.VISIBLE, files.getVisibility());
        // The file list starts with a ".." row, followed by the folder's files by name.
        assertEquals(Arrays.asList("..", "a.wav", "b.wav"), titles(files));
        // Tapping ".." goes back: the folder list shows again and the file list is gone.
        files.performItemClick(null, 0, 0);
        assertTrue(Phone.waitFor(() -> folders.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.GONE, files.getVisibility());
        folders.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("..", "c.wav"), titles(files));
        // The back key does the same from the file list.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Phone.waitFor(() -> folders.getVisibility() == View.VISIBLE, 5000));

        // The toggle checkbox swaps the folder list for the folder grid.
        main.findViewById(R.id.main_view_toggle_chkbox).performClick();
        AdapterView<ListAdapter> grid = main.findViewById(R.id.main_folder_gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, folders.getVisibility());

        addRow(Wav.write(new File(root, "New"), "d.wav", 1, 8000), "x", "y");
        shadowOf(main).clickMenuItem(R.id.refresh_menu_item);
        // Once a new folder's row is added, refresh must show three folders in the grid.
        assertTrue(Phone.waitFor(() -> grid.getCount() == 3, 5000));

        // With every MediaStore audio row deleted, a refresh must show the no-data text.
        Phone.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        shadowOf(main).clickMenuItem(R.id.refresh_menu_item);
        assertTrue(Phone.waitFor(() -> main.findViewById(R.id.main_nodata_txt).getVisibility() == View.VISIBLE, 5000));

        // A new launch opens in grid mode, so the toggle choice is stored.
        Activity next = launch();
        assertEquals(View.VISIBLE, next.findViewById(R.id.main_folder_gridview).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.main_folder_listview).getVisibility());
    }

    @Test
    public void searchMatchesPathArtistAndAlbum() throws Exception {
        File songs = tmp.newFolder("Songs");
        Phone.boot(null);
        // z.wav has a null artist and album, so only its name may appear among the suggestions.
        addRow(Wav.write(tmp.newFolder("Other"), "z.wav", 1, 8000), null, null);
        addRow(Wav.write(songs, "x.wav", 1, 8000), "Miles", "Kind of Blue");
        addRow(Wav.write(songs, "y.wav", 1, 8000), "Nina", "Jazz Hits");
        Activity main = launch();
        main.findViewById(R.id.main_tab_search_btn).performClick();
        AutoCompleteTextView field = main.findViewById(R.id.auto_complete_txtview);
        assertTrue(Phone.waitFor(() -> field.getAdapter() != null, 5000));
        HashSet<String> suggestions = new HashSet<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            suggestions.add(field.getAdapter().getItem(i).toString());
        }
        // Suggestions are the file names plus the non-null artists and albums. They are compared
        // as a set, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("z.wav", "x.wav", "y.wav", "Miles", "Kind of Blue", "Nina", "Jazz Hits")),
                suggestions);

        ListView results = main.findViewById(R.id.search_result_listview);
        // The enter key runs a search; "Mi" matches only x.wav, through its artist.
        field.setText("Mi");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("x.wav"), titles(results));
        assertEquals(View.VISIBLE, results.getVisibility());
        // The search button runs one too; "Jazz" matches y.wav through its album.
        field.setText("Jazz");
        main.findViewById(R.id.search_start_btn).performClick();
        assertEquals(Arrays.asList("y.wav"), titles(results));
        // "Songs" matches both files through their folder path.
        field.setText("Songs");
        main.findViewById(R.id.search_start_btn).performClick();
        assertEquals(Arrays.asList("x.wav", "y.wav"), titles(results));
        // A one-letter query must give no results, even though "S" appears in the path.
        field.setText("S");
        main.findViewById(R.id.search_start_btn).performClick();
        assertEquals(0, results.getCount());

        // The delete button empties the query field.
        main.findViewById(R.id.search_del_btn).performClick();
        assertEquals("", field.getText().toString());
    }

    @Test
    public void favouritesTagSortAndDropGoneFiles() throws Exception {
        File folder = tmp.newFolder("Lessons");
        Wav.write(folder, "a.wav", 1, 8000);
        File b = Wav.write(folder, "b.wav", 1, 8000);
        File c = Wav.write(folder, "c.wav", 1, 8000);
        // Unlike the tests above, no MediaStore rows are added here; the folder goes to Phone.boot
        // instead.
        Phone.boot(folder);
        Activity main = launch();
        ListView files = openFolder(main, 1, 0);
        // Row 0 is "..", so rows 1, 2 and 3 are a.wav, b.wav and c.wav; b.wav gets tag 1 through
        // its icon.
        tagIcon(files, 2);
        main.findViewById(R.id.main_popup_favor_tag_1).performClick();
        View popup = main.findViewById(R.id.main_popup_favor_tag_list_linear);
        // A long press on a.wav opens the tag popup with the pressed file's name as title, and
        // choosing a tag hides the popup again.
        longPress(files, 1);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("a.wav", ((TextView) main.findViewById(R.id.main_popup_title_txt)).getText().toString());
        main.findViewById(R.id.main_popup_favor_tag_1).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        // c.wav gets tag 2, and the database must hold that tag.
        tagIcon(files, 3);
        main.findViewById(R.id.main_popup_favor_tag_2).performClick();
        assertEquals(2L, new FavoriteDb(main).query("path", c.getPath()).get(0).getTagNo());

        main.findViewById(R.id.main_tab_favor_btn).performClick();
        ListView favourites = main.findViewById(R.id.main_favor_listview);
        // The favourites tab first shows the tag-1 files, a.wav and b.wav, by name.
        assertTrue(Phone.waitFor(() -> titles(favourites).equals(Arrays.asList("a.wav", "b.wav")), 5000));
        // The sort button reverses that order.
        main.findViewById(R.id.main_sort_order_imgbtn).performClick();
        assertTrue(Phone.waitFor(() -> titles(favourites).equals(Arrays.asList("b.wav", "a.wav")), 5000));
        // The tag-2 button filters the list down to c.wav alone.
        main.findViewById(R.id.main_favor_tag_2).performClick();
        assertTrue(Phone.waitFor(() -> titles(favourites).equals(Arrays.asList("c.wav")), 5000));
        longPress(favourites, 0);
        // Choosing tag 5 from the popup removes c.wav from the list and its row from the database.
        main.findViewById(R.id.main_popup_favor_tag_5).performClick();
        assertTrue(Phone.waitFor(() -> favourites.getCount() == 0, 5000));
        assertEquals(0, new FavoriteDb(main).query("path", c.getPath()).size());

        Activity next = launch();
        next.findViewById(R.id.main_tab_favor_btn).performClick();
        ListView nextFavourites = next.findViewById(R.id.main_favor_listview);
        // A relaunch keeps the reversed order, so the sort choice is stored.
        assertTrue(Phone.waitFor(() -> titles(nextFavourites).equals(Arrays.asList("b.wav", "a.wav")), 5000));
        // b.wav is deleted from disk; reloading tag 1 must drop it from the list and from the
        // database, leaving only a.wav.
        assertTrue(b.delete());
        next.findViewById(R.id.main_favor_tag_1).performClick();
        assertTrue(Phone.waitFor(() -> titles(nextFavourites).equals(Arrays.asList("a.wav")), 5000));
        List<AudioFileDetailsVo> stored = new FavoriteDb(next).getAll();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).getPath().endsWith("a.wav"));
    }

    @Test
    public void shareAndDeleteFromThePopup() throws Exception {
        File folder = tmp.newFolder("Lessons");
        File a = Wav.write(folder, "a.wav", 1, 8000);
        File b = Wav.write(folder, "b.wav", 1, 8000);
        Phone.boot(folder);
        Activity main = launch();
        ListView files = openFolder(main, 1, 0);

        longPress(files, 1);
        main.findViewById(R.id.main_popup_file_share_imgbtn).performClick();
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting b.wav first asks in a dialog titled with the file name. Confirming removes the
        // file, its MediaStore row and its list row.
        longPress(files, 2);
        main.findViewById(R.id.main_popup_file_delete_imgbtn).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("b.wav", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertFalse(b.exists());
        try (Cursor rows = Phone.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_data=?", new String[] {b.getAbsolutePath()}, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(Arrays.asList("..", "a.wav"), titles(files));

        // With a.wav already gone from disk, confirming its delete must show the delete_failed
        // message and leave the list unchanged.
        assertTrue(a.delete());
        longPress(files, 1);
        main.findViewById(R.id.main_popup_file_delete_imgbtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(main.getString(R.string.delete_failed), shadowOf(error).getMessage().toString());
        assertEquals(Arrays.asList("..", "a.wav"), titles(files));
    }

    @Test
    public void viewIntentPlaysAndSaveIntentOpensFolder() throws Exception {
        File root = tmp.newFolder("music");
        // a.wav lasts 3 seconds and b.wav 2, so the duration check below tells which file was
        // loaded.
        File a = Wav.write(new File(root, "Lessons"), "a.wav", 3, 8000);
        File b = Wav.write(new File(root, "Lessons"), "b.wav", 2, 8000);
        File saved = Wav.write(new File(root, "Saved"), "loop.wav", 1, 8000);
        Phone.boot(null);
        for (File file : new File[] {a, b, saved}) {
            addRow(file, "", "");
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(b), "audio/*");
        // The view intent must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(),
                Phone.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // A cold start in the order that lost the file: the folders load before the service connects.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).create();
        // Joins any running MediaScanThread for up to 5 seconds each before the rest of the
        // lifecycle runs.
        for (Thread scan : Thread.getAllStackTraces().keySet()) {
            if (scan instanceof MediaScanThread) {
                scan.join(5000);
            }
        }
        controller.start().postCreate(null).resume().visible();
        MainActivity main = controller.get();
        ListView files = main.findViewById(R.id.main_file_listview);
        assertTrue(Phone.waitFor(() -> files.getVisibility() == View.VISIBLE, 5000));
        // The view intent opens b.wav's folder in the file list.
        assertEquals(Arrays.asList("..", "a.wav", "b.wav"), titles(files));
        // It must also start the player, showing b.wav and already playing.
        Activity player = Phone.startNext();
        assertTrue(player instanceof AudioPlayerActivity);
        Phone.idle();
        assertEquals("b.wav", ((TextView) player.findViewById(R.id.player_title_txt)).getText().toString());
        assertTrue(Phone.audioService().isPlaying());
        // The expected 2,000,000 is b.wav's 2 seconds (16000 frames at 8000 Hz) in microseconds;
        // the 3-second a.wav would give 3,000,000.
        assertEquals(2000000L, Phone.audioService().getDuration());

        // After the stop, a new intent from the file save path carrying a saved file's path must
        // switch the file list to that file's folder, showing ".." and loop.wav.
        controller.pause().stop();
        controller.newIntent(new Intent(Phone.app(), MainActivity.class)
                .putExtra("com.zendera.tcaudioaa.intent.from.where", "com.zendera.tcaudioaa.intent.from.FileSaveService")
                .putExtra("com.zendera.tcaudioaa.intent.key.saved.filepath.string", saved.getPath())).restart().resume();
        assertTrue(Phone.waitFor(() -> titles(files).equals(Arrays.asList("..", "loop.wav")), 5000));
        assertEquals(View.VISIBLE, files.getVisibility());
    }
}
