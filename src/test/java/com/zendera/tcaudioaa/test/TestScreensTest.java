package com.zendera.tcaudioaa.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.activity.MainActivity;
import com.zendera.tcaudioaa.activity.NowPlayingTest;
import com.zendera.tcaudioaa.service.AudioService;
import com.zendera.tcaudioaa.service.AudioServiceTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the test player opened from the main menu, and the test settings' summaries. */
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

        NowPlayingTest.tapFirstFile(main);
        Phone.startNext();
        AudioService service = Phone.audioService();
        assertTrue(shadowOf(main).clickMenuItem(R.id.testactivity_menu_item));
        Activity test = Phone.startNext();
        assertTrue(test instanceof AudioPlayerTestActivity);
        assertEquals("a.wav", ((TextView) test.findViewById(R.id.player_title_txt)).getText().toString());
        Button playPause = test.findViewById(R.id.play_pause_btn);
        assertEquals("pause", playPause.getText().toString());
        playPause.performClick();
        Phone.idle();
        assertFalse(service.isPlaying());
        assertEquals("play", playPause.getText().toString());
        playPause.performClick();
        Phone.idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void settingTestScreenBindsSummaries() throws Exception {
        Phone.boot(null);
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("userName", "Kim").commit();
        PreferenceActivity settings = (PreferenceActivity) Phone.start(
                new Intent(Phone.app(), SettingTestActivity.class));
        Preference userName = settings.findPreference("userName");
        assertEquals("Kim", userName.getSummary().toString());
        assertEquals("", settings.findPreference("userNameOpen").getSummary().toString());
        // a name typed in its edit dialog becomes the summary
        ListView rows = settings.getListView();
        rows.performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Lee");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("Lee", userName.getSummary().toString());
    }
}
