/*
 * Tests the path from a file tap on the main screen to playback in the player. A temporary folder
 * gets two WAVs, and the folder list is awaited and tapped. The file list is checked, and a file
 * row is tapped. Then the player's title and the service's state are read.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tappedFilePlaysInThePlayer() throws Exception {
        File folder = tmp.newFolder("Lessons");
        // The files are written out of name order, so seeing a.wav at row 1 shows the list is
        // ordered by name.
        Wav.write(folder, "b.wav", 2, 8000);
        Wav.write(folder, "a.wav", 3, 8000);
        Phone.boot(folder);
        Activity main = Phone.start(new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), MainActivity.class));
        ListView folders = main.findViewById(R.id.main_folder_listview);
        assertTrue(Phone.waitFor(() -> folders.getCount() == 1, 5000));
        folders.performItemClick(null, 0, 0);
        ListView files = main.findViewById(R.id.main_file_listview);
        // Two files give three rows, so row 1 is the first file.
        assertEquals(3, files.getCount());

        files.performItemClick(null, 1, 1);
        Activity player = Phone.startNext();
        assertTrue(player instanceof AudioPlayerActivity);
        // Lets the player bind and update its title before it is read.
        Phone.idle();
        assertEquals("a.wav", ((TextView) player.findViewById(R.id.player_title_txt)).getText().toString());
        assertTrue(Phone.audioService().isPlaying());
        // Duration is in microseconds: 3 s × 1,000,000 = 3,000,000.
        assertEquals(3000000L, Phone.audioService().getDuration());
    }
}
