/*
 * Robolectric tests of the main screen's menu, its back-key quit dialog, the about screen's
 * WebView and the ad banner. Each test starts with setUp, which boots the Phone test harness with
 * no folder and starts MainActivity. Clicks go through the activity's shadow, and then Phone.idle
 * runs whatever the click posted. Results are read from shadows: broadcasts, started intents,
 * process kill and the audio service's stop flag.
 */
package com.zendera.tcaudioaa.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.zendera.tcaudioaa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's menu: quit, about, share app; and its banner. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Boots with no music folder, unlike the player tests, which pass the folder they create.
        Phone.boot(null);
        main = (MainActivity) Phone.start(new Intent(Intent.ACTION_MAIN).setClass(Phone.app(), MainActivity.class));
    }

    @Test
    public void quitAsksShowsTheAdAndEndsTheApp() {
        shadowOf(main).clickMenuItem(R.id.allkill_menu_item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_quit_notice), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work of the positive button, so the interstitial, the broadcasts and the
        // shutdown all happen before the assertions.
        Phone.idle();

        // The interstitial was shown: leaving it and closing it each send appAllKill (one without an ad).
        assertEquals(2, shadowOf(Phone.app()).getBroadcastIntents().stream()
                .filter(i -> SettingActivityTest.KILL.equals(i.getAction())).count());
        // Quitting must do three things: finish the activity, kill the process and stop the audio
        // service by itself.
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(Phone.audioService()).isStoppedBySelf());
    }

    @Test
    public void backAtTheTopAsksAndCancelKeepsTheApp() {
        // Only the key down is sent, and that alone is enough to open the quit dialog on the main
        // screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();

        // The negative button dismisses the dialog and leaves the activity and the process alive.
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aboutOpensTheWebsiteAndBackWalksItsHistory() throws Exception {
        shadowOf(main).clickMenuItem(R.id.about_menu_item);
        OfficialWebsiteActivity about = (OfficialWebsiteActivity) Phone.startNext();
        WebView web = about.findViewById(R.id.officialwebsite_webview);
        assertEquals("http://soundlab.example/p/player.html", shadowOf(web).getLastLoadedUrl());
        // Gives the shadow WebView a two-entry history, so that it has a page to go back to.
        shadowOf(web).pushEntryToHistory("http://soundlab.example/p/player.html");
        shadowOf(web).pushEntryToHistory("http://soundlab.example/p/next.html");

        // onKeyDown returns true because the WebView consumed the back key by going back once, so
        // the about activity is not finished.
        assertTrue(about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(about.isFinishing());
    }

    @Test
    public void shareAppOpensAChooserWithTheLink() {
        shadowOf(main).clickMenuItem(R.id.app_share_menu_item);
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.app_share_txt_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://audio-lab.example/p/player.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bannerShowsWhenLoadedAndHidesOnFailureOrClose() {
        AdView banner = main.findViewById(R.id.main_adView);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the pause and resume cycle leaves the banner GONE; the test
        // relies on resume reading connectivity again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.onPause();
        main.onResume();
        assertEquals(View.GONE, banner.getVisibility());

        // Restores the network saved above, so the next resume shows the banner.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.onPause();
        main.onResume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // bannerListener is reached directly as a field, and calling onAdClosed on it simulates
        // the user closing the ad.
        main.bannerListener.onAdClosed();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
