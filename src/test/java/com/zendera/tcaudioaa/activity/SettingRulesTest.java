/*
 * Checks settings rules beyond tapping. Values stored before boot must show as entry summaries,
 * and a sleep-timer target already in the past must read as Off. The settings broadcasts must
 * accept only exact values, and boxes stored unchecked must turn on when clicked. Preferences are
 * written before Phone.boot, so the service and the screen read them at start; the singletons are
 * reset first so that PreferenceStore writes into this test's application.
 */
package com.zendera.tcaudioaa.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.zendera.tcaudioaa.common.PreferenceStore;
import com.zendera.tcaudioaa.service.AudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {

    /**
     * The app's default preferences, the store that the preference screen reads and writes.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        SettingActivityTest.resetSingletons();
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    private static String summary(SettingActivity settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    @Test
    public void summariesShowEntriesAndAnElapsedTimerIsOff() throws Exception {
        // Only these four keys are preset. The loop shift and additional seek rows show their
        // defaults, 3 sec and 5 sec.
        prefs.edit().putString("prefkey_setting_loop_adjust_interval", "10")
                .putString("prefkey_setting_seek_interval", "1")
                .putString("prefkey_setting_tempo_interval", "10")
                .putString("prefkey_setting_sleep_timer", "30").commit();
        // The target is one minute in the past. Although "30" is stored, the timer must read as
        // Off and its value must become "0".
        PreferenceStore.getInstance(Phone.app()).putLong("key_sleep_timer_target_millis",
                System.currentTimeMillis() - 60000L);
        Phone.boot(null);
        SettingActivity settings = (SettingActivity) Phone.start(new Intent(Phone.app(), SettingActivity.class));

        assertEquals("10 sec", summary(settings, "prefkey_setting_loop_adjust_interval"));
        assertEquals("3 sec", summary(settings, "prefkey_setting_loop_shift_interval"));
        assertEquals("1 sec", summary(settings, "prefkey_setting_seek_interval"));
        assertEquals("5 sec", summary(settings, "prefkey_setting_seek_additional_interval"));
        assertEquals("10 %", summary(settings, "prefkey_setting_tempo_interval"));
        assertEquals("Off", summary(settings, "prefkey_setting_sleep_timer"));
        assertEquals("0", ((ListPreference) settings.findPreference("prefkey_setting_sleep_timer")).getValue());
    }

    /**
     * Builds the settings action from its suffix. A null value leaves the extra out, so the
     * receiver sees it missing; idle lets the receiver run before the assertions.
     */
    private static void send(String what, String key, String value) {
        Intent intent = new Intent("com.zendera.tcaudioaa.intent.from.setting." + what);
        if (value != null) {
            intent.putExtra("com.zendera.tcaudioaa.intent.key." + key, value);
        }
        Phone.app().sendBroadcast(intent);
        Phone.idle();
    }

    @Test
    public void onlyOnKeepsPitchAndTempoAndOnlyFiveOrTenIsATempoStep() {
        Phone.boot(null);
        // Only the exact "on" keeps. "off", a missing extra and "yes" all clear. Repeating "on"
        // after null shows that each broadcast sets the value again rather than leaving it stuck.
        Object[][] cases = {{"off", false}, {"on", true}, {null, false}, {"on", true}, {"yes", false}};
        for (Object[] c : cases) {
            send("pitch.keeping", "pitch.keeping", (String) c[0]);
            send("tempo.keeping", "tempo.keeping", (String) c[0]);
            assertEquals(String.valueOf(c[0]), c[1], AudioService.pitchKeeping);
            assertEquals(String.valueOf(c[0]), c[1], AudioService.tempoKeeping);
        }
        // "7" and a missing extra both fall back to "5". "10" after "7" shows that a valid step is
        // taken again.
        String[][] steps = {{"10", "10"}, {"7", "5"}, {"10", "10"}, {null, "5"}};
        for (String[] step : steps) {
            send("tempo.interval", "tempo.interval", step[0]);
            assertEquals(step[1], AudioService.tempoInterval);
        }
    }

    @Test
    public void uncheckedBoxesTurnOnWhenClicked() throws Exception {
        // Both boxes are stored unchecked before boot, so the screen and the statics start off.
        prefs.edit().putBoolean("prefkey_setting_check_smartpause", false)
                .putBoolean("prefkey_setting_check_screenon", false).commit();
        Phone.boot(null);
        SettingActivity settings = SettingActivityTest.openSettings();
        assertEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(false, AudioService.smartPauseEnabled);
        assertEquals(false, BaseActivity.keepScreenOn);

        SettingActivityTest.click(settings, "prefkey_setting_check_smartpause");
        SettingActivityTest.click(settings, "prefkey_setting_check_screenon");

        assertTrue(((CheckBoxPreference) settings.findPreference("prefkey_setting_check_smartpause")).isChecked());
        assertTrue(prefs.getBoolean("prefkey_setting_check_smartpause", false));
        assertTrue(AudioService.smartPauseEnabled);
        assertTrue(prefs.getBoolean("prefkey_setting_check_screenon", false));
        assertTrue(BaseActivity.keepScreenOn);
        assertNotEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
