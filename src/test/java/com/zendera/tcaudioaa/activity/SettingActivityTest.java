/*
 * Drives SettingActivity through its preference list the way a user would. The static helpers
 * clear the preference and favourites singletons, open Settings from the main menu, tap a
 * preference's row and pick an entry in its list dialog; SettingRulesTest reuses them. The tests
 * check that changes reach AudioService's statics, BaseActivity and the window flags. They also
 * check the stored preferences, the sleep-timer alarm and summary, the confirm-then-delete flow of
 * tag removal, and the view intents of the link rows.
 */
package com.zendera.tcaudioaa.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.common.PreferenceStore;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.service.AudioService;
import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Action of the broadcast that the sleep timer's alarm sends.
     */
    static final String KILL = "com.zendera.tcaudioaa.intent.action.appAllKill";

    /** Fresh singletons: they keep the first test's context otherwise. */
    static void resetSingletons() throws Exception {
        // Each test runs on a new application, but these static instance fields outlive it.
        // Nulling them makes the next getInstance build on the current context.
        for (Class<?> type : new Class<?>[] {PreferenceStore.class, FavoriteDb.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Main screen, then Settings from its menu. */
    static SettingActivity openSettings() throws Exception {
        MainActivity main = (MainActivity) Phone.start(
                new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), MainActivity.class));
        shadowOf(main).clickMenuItem(R.id.settings_menu_item);
        return (SettingActivity) Phone.startNext();
    }

    /** Taps the preference's row on the settings list. */
    static void click(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // PreferenceActivity's list items are the Preference objects themselves, so identity
            // finds the row. The click passes a null view with the position as both position and
            // id, and idle lets the click's handlers run.
            if (rows.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
                Phone.idle();
                return;
            }
        }
        // Reached only when no row holds the preference, for example a key missing from this
        // screen.
        fail("no row " + key);
    }

    /** Taps the list preference's row, then entry index in its dialog. */
    static void pick(PreferenceActivity settings, String key, int index) {
        click(settings, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // index is the position in the preference's entries. Idle lets the choice be stored and
        // sent on.
        dialog.getListView().performItemClick(null, index, index);
        Phone.idle();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Reset comes before boot so that boot's singletons use this test's application.
        // boot(null) points at no music folder.
        resetSingletons();
        Phone.boot(null);
    }

    @Test
    public void changesReachServiceAndScreens() throws Exception {
        SettingActivity settings = openSettings();
        // Entry 1 of the tempo step is "10", as the assertions below show. Each checkbox starts
        // checked, so one click turns it off.
        pick(settings, "prefkey_setting_tempo_interval", 1);
        click(settings, "prefkey_setting_keep_pitch_setup");
        click(settings, "prefkey_setting_keep_tempo_setup");
        click(settings, "prefkey_setting_check_smartpause");
        click(settings, "prefkey_setting_check_screenon");

        // The step reaches AudioService as the string "10", and the summary shows it as "10 %".
        assertEquals("10", AudioService.tempoInterval);
        assertEquals("10 %", settings.findPreference("prefkey_setting_tempo_interval").getSummary().toString());
        assertFalse(AudioService.pitchKeeping);
        assertFalse(AudioService.tempoKeeping);
        assertFalse(AudioService.smartPauseEnabled);
        assertFalse(((CheckBoxPreference) settings.findPreference("prefkey_setting_check_smartpause")).isChecked());
        assertFalse(BaseActivity.keepScreenOn);
        // Turning screen-on off also clears FLAG_KEEP_SCREEN_ON on the settings window itself.
        assertEquals(0, settings.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        android.content.SharedPreferences prefs = settings.getPreferenceManager().getSharedPreferences();
        assertEquals("10", prefs.getString("prefkey_setting_tempo_interval", null));
        assertFalse(prefs.getBoolean("prefkey_setting_keep_pitch_setup", true));
        assertFalse(prefs.getBoolean("prefkey_setting_check_screenon", true));
    }

    @Test
    public void sleepTimerSetsAndClearsTheQuitAlarm() throws Exception {
        SettingActivity settings = openSettings();
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // Taken before the pick, so the alarm must fall between before + 30 min and now + 30 min.
        long before = System.currentTimeMillis();
        pick(settings, "prefkey_setting_sleep_timer", 3); // 30 min

        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 30 * 60000L);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 30 * 60000L);
        assertEquals(KILL, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(831230, shadowOf(alarm.operation).getRequestCode());
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        String summary = settings.findPreference("prefkey_setting_sleep_timer").getSummary().toString();
        // The summary starts with year.month.day without padding, with the month corrected from
        // Calendar's zero base, and then the zero-padded time. It ends with the app_will_turn_off
        // text.
        assertTrue(summary, summary.startsWith(at.get(Calendar.YEAR) + "." + (at.get(Calendar.MONTH) + 1) + "."
                + at.get(Calendar.DAY_OF_MONTH) + String.format(" %02d:%02d ", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))));
        assertTrue(summary.endsWith(settings.getString(R.string.app_will_turn_off)));

        pick(settings, "prefkey_setting_sleep_timer", 0); // Off
        // Picking Off cancels the alarm, so none is left scheduled.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("Off", settings.findPreference("prefkey_setting_sleep_timer").getSummary().toString());
    }

    @Test
    public void removeAllTagsLinksAndVersion() throws Exception {
        String path = Wav.write(tmp.newFolder("Lessons"), "a.wav", 1, 8000).getPath();
        // One favourite row exists before Settings opens, so removal has something to delete.
        FavoriteDb.getInstance(Phone.app()).insert(new AudioFileDetailsVo("a.wav", path, "", 10,
                "", "", "", 0, "0:01", "artist", "album", "", 0, 2));
        SettingActivity settings = openSettings();
        // The version row shows the build's version name, "1.0" here.
        assertEquals("1.0", settings.findPreference("prefkey_setting_app_version").getSummary().toString());

        click(settings, "prefkey_setting_remove_all_tag");
        // The click only opens a confirm dialog. Nothing is deleted until its positive button is
        // pressed.
        assertEquals(1, FavoriteDb.getInstance(Phone.app()).getAll().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(FavoriteDb.getInstance(Phone.app()).getAll().isEmpty());

        String[][] links = {
                {"prefkey_setting_about_app", "http://soundlab.example/p/about.html"},
                {"prefkey_setting_opensource", "http://soundlab.example/p/open-source.html"},
                {"prefkey_setting_specialthanks", "https://www.facebook.com/sample.band/"}};
        // Each link row must start an ACTION_VIEW activity on its URI. getNextStartedActivity
        // consumes the intent, so every row is checked against its own.
        for (String[] link : links) {
            click(settings, link[0]);
            Intent view = shadowOf(Phone.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link[1]), view.getData());
        }
    }
}
