/*
 * Robolectric tests drive AudioService and the app with system broadcasts: a headset unplug under
 * the smart-pause setting, phone-state changes around a call, and storage loss or the app's own
 * kill action. The playing and broadcast helpers both end by draining the main looper through
 * Phone.idle. That way the service's receivers and posted work have run before each assertion
 * reads isPlaying or the kill and toast records.
 */
package com.zendera.tcaudioaa.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.Wav;
import com.zendera.tcaudioaa.activity.MainActivity;
import com.zendera.tcaudioaa.activity.NowPlayingTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Headset plug, calls and storage/kill broadcasts reach AudioService and the app. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Boots with one file and plays it from the main screen, as a user does; returns the player. */
    private Activity playing() throws Exception {
        // Wav.write takes the length in seconds and then the sample rate, and tapFirstFile is
        // given the file's parent folder rather than the file.
        NowPlayingTest.tapFirstFile(Wav.write(tmp.newFolder("Lessons"), "tune.wav", 10, 8000).getParentFile());
        // The tap only asks for the player screen, so startNext starts it, and the idle lets
        // playback begin before the check.
        Activity player = Phone.startNext();
        Phone.idle();
        assertTrue(Phone.audioService().isPlaying());
        return player;
    }

    private static void broadcast(Intent intent) {
        Phone.app().sendBroadcast(intent);
        // Draining the looper right after sending makes delivery synchronous for the test, so
        // receivers have acted before the next line runs.
        Phone.idle();
    }

    /**
     * Builds the broadcast whose boolean extra turns smart pause on or off, without opening any
     * settings screen.
     */
    private static Intent smartPause(boolean on) {
        return new Intent("com.zendera.tcaudioaa.intent.from.setting.smartpause.checking")
                .putExtra("com.zendera.tcaudioaa.intent.key.smartpause.checking", on);
    }

    @Test
    public void headsetPlugPausesOnlyWithSmartPauseOn() throws Exception {
        playing();
        broadcast(smartPause(false));
        // A headset-plug state of 0 means unplugged, and with smart pause off it must leave
        // playback running.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(Phone.audioService().isPlaying());

        broadcast(smartPause(true));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(Phone.audioService().isPlaying());
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void ringingPausesAndIdleResumesOnlyWhatTheCallPaused() throws Exception {
        Activity player = playing();
        // Ringing pauses playback, and the later idle state resumes it because the pause came from
        // the call.
        broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(Phone.audioService().isPlaying());
        broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(Phone.audioService().isPlaying());

        player.findViewById(R.id.play_pause_imgbtn).performClick();  // the user pauses
        Phone.idle();
        // This time the pause came from the user, so a ring followed by idle must leave playback
        // paused.
        broadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(Phone.audioService().isPlaying());
    }

    /** The system's media broadcasts carry the volume's file URI; the app's own appAllKill has none. */
    @Test
    public void mediaUnmountRemovalAndAppAllKillEndTheAppAndTheService() throws Exception {
        Uri volume = Uri.fromFile(Environment.getExternalStorageDirectory());
        for (Intent intent : new Intent[] {new Intent(Intent.ACTION_MEDIA_UNMOUNTED, volume),
                new Intent(Intent.ACTION_MEDIA_REMOVED, volume), new Intent("com.zendera.tcaudioaa.intent.action.appAllKill")}) {
            // Each intent gets a fresh boot and main screen, because the previous intent left the
            // service stopped and the activity finishing.
            Phone.boot(null);
            Activity main = Phone.start(new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), MainActivity.class));
            // Clears the kill and toast records so the assertions see only this intent's effects.
            ShadowProcess.clearKilledProcesses();
            ShadowToast.reset();
            broadcast(intent);
            String action = intent.getAction();
            assertTrue(action, shadowOf(Phone.audioService()).isStoppedBySelf());
            assertTrue(action, ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(action, main.isFinishing());
            // The no_sdcard_alert toast is expected only for the intents with a data URI, the two
            // media broadcasts, and not for appAllKill.
            assertEquals(action, intent.getData() != null, ShadowToast.showedToast(main.getString(R.string.no_sdcard_alert)));
        }
    }
}
