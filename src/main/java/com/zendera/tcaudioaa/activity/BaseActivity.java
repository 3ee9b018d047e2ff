/*
 * Shared base for the app's screens. onCreate registers two receivers, one for three kill actions
 * and one for the keep-screen-on setting, and prepares an interstitial ad; onDestroy unregisters
 * both receivers. Quitting goes from the menu through a confirm dialog to the interstitial and
 * then to an appAllKill broadcast, which KillReceiver turns into finish plus killing the process.
 * The static keepScreenOn flag is written by onCreate and the settings receiver and read in
 * onResume, which also requests a fresh ad each time. Subclasses inherit prefs, audioService and
 * serviceBound; this class never sets the last two.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zendera.tcaudioaa.IAudioService;
import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.common.BannerVisibilityListener;
import com.zendera.tcaudioaa.util.Logger;
import com.zendera.tcaudioaa.test.AudioPlayerTestActivity;

/**
 * Base of the app's screens. It shows the options menu, loads an interstitial ad on every
 * resume, and ends the whole process when a kill broadcast arrives.
 */
public class BaseActivity extends Activity {
    /**
     * This is static so that the screen-on receiver and onResume share one value. It starts from
     * the stored preference and a settings broadcast can replace it, but the window only changes
     * on the next onResume.
     */
    public static boolean keepScreenOn = true;
    /**
     * Default shared preferences, set in onCreate; a subclass reads null here until super.onCreate
     * has run.
     */
    public SharedPreferences prefs;
    public BannerVisibilityListener bannerListener;
	protected ImageButton optionMenuButton;
	/**
	 * Never assigned in this class. A subclass stores the connected service here, and
	 * isServiceBound checks it together with serviceBound.
	 */
	protected IAudioService audioService = null;
	/**
	 * Kept so that onDestroy unregisters the same instance that onCreate registered.
	 */
	protected KillReceiver killReceiver;
	protected boolean serviceBound = false;
	public AdView adView;


	private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitialAd;
	private static final String TAG = BaseActivity.class.getSimpleName();


	/**
	 * Each call builds a new request that marks the emulator as a test device. The request loads
	 * into the single interstitial made in onCreate, so this relies on onCreate having set
	 * interstitialAd first.
	 */
	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Quitting always ends in an appAllKill broadcast. It is sent here directly when no ad is
	 * loaded, or from onAdClosed or onAdLeftApplication once the ad has been shown.
	 */
	private void showInterstitial() {
		// isLoaded is false while a request is still in flight or after a failed load, so quitting
		// then ends the app at once with no ad shown.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			Logger.logInfo(TAG, "Interstitial Ad did not load");
			sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.appAllKill"));
		}
	}

	/**
	 * Only the positive button leads anywhere, to showInterstitial. The negative button's empty
	 * listener just lets the dialog close and the app keep running.
	 */
	void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.app_quit_notice);
		builder.setPositiveButton(getString(R.string.ok_btn_name), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			showInterstitial();
			}});
		builder.setNegativeButton(getString(R.string.cancel_btn_name), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		AlertDialog alert = builder.create();
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(getString(R.string.app_name));
		alert.show();
	}

	/**
	 * Opens a fixed web page in whichever app handles ACTION_VIEW for it.
	 */
	void openFacebookPage() {
		Intent browse = new Intent(Intent.ACTION_VIEW);
		browse.setData(Uri.parse("https://www.facebook.com/audio-player-page/"));
		startActivity( browse );
	}

	/**
	 * finish() alone would leave the process and its static state alive. Killing our own pid ends
	 * it straight after.
	 */
	protected void forceFinish()
	{
		Logger.logInfo(TAG, "forcedFinish()");
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Runs the same two steps as forceFinish and differs only in its log line; KillReceiver calls
	 * it for appAllKill.
	 */
	protected void shutdown() {
		Logger.logInfo(TAG, "shutdown()");
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * True only once serviceBound is set and audioService holds a service. They start as false and null.
	 */
	protected boolean isServiceBound()
	{
		return serviceBound && audioService != null;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zendera.tcaudioaa.intent.action.killByError");
		intentFilter.addAction("com.zendera.tcaudioaa.intent.action.forceKill");
		intentFilter.addAction("com.zendera.tcaudioaa.intent.action.appAllKill");
		// KillReceiver is an inner class, so each screen registers its own instance. Any of the
		// three kill broadcasts therefore reaches every screen that has been created and not yet
		// destroyed.
		killReceiver = new KillReceiver();
		registerReceiver(killReceiver, intentFilter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zendera.tcaudioaa.intent.from.setting.screenon.checking");
		registerReceiver(this.screenOnReceiver, filter);
		// The preference is read once here. Later changes arrive only through the screen-on
		// broadcast.
		keepScreenOn = prefs.getBoolean("prefkey_setting_check_screenon", true);


		//ads
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		// One interstitial per activity instance. loadAd in onResume and showInterstitial both
		// depend on this field being set here.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(adUnitId);
		// Leaving the ad either way, closed or left for another app, broadcasts appAllKill and so
		// ends the process. Load failures are only logged.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				Logger.logInfo(TAG, "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Logger.logInfo(TAG, "onAdFailedToLoad");
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				Logger.logInfo(TAG, "onAdOpened");
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				Logger.logInfo(TAG, "onAdClosed");
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.appAllKill"));
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				Logger.logInfo(TAG, "onAdLeftApplication");
				sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.appAllKill"));
			}
		});
		//end ads
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every subclass gets the same menu_main items, which onOptionsItemSelected below handles.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}



	@Override
	protected void onDestroy() {
		
		Logger.logInfo(TAG, "onDestroy()");
		
		// The field is nulled after unregistering so that a repeated onDestroy does not unregister
		// twice, which would throw IllegalArgumentException.
		if (killReceiver!=null) {
			unregisterReceiver(killReceiver);
			killReceiver=null;
		}
		if (screenOnReceiver!=null) {
			unregisterReceiver(screenOnReceiver);
			screenOnReceiver=null;
		}
		super.onDestroy();
	}

	/**
	 * killByError and forceKill take the same path. Once any one screen kills the process, the
	 * rest of the app ends with it.
	 */
	class KillReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());
			// Broadcasts that arrive while the activity is already finishing are dropped.
			if (!BaseActivity.this.isFinishing() && context != null && intent != null) {
				if ("com.zendera.tcaudioaa.intent.action.killByError".equals(intent.getAction())) {
					BaseActivity.this.forceFinish();
				} else if ("com.zendera.tcaudioaa.intent.action.forceKill".equals(intent.getAction())) {
					BaseActivity.this.forceFinish();
				} else if ("com.zendera.tcaudioaa.intent.action.appAllKill".equals(intent.getAction())) {
					BaseActivity.this.shutdown();
				}
			}
		}
	}//killreceiver

	/**
	 * Built as a field initializer, so it already exists when onCreate registers it. onDestroy
	 * nulls it after unregistering.
	 */
	BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null && intent != null) {
				Logger.logInfo(TAG, "onReceive : " + intent.getAction());
				if ("com.zendera.tcaudioaa.intent.from.setting.screenon.checking".equals(intent.getAction())) {
					// A missing extra defaults to true, the same default as the stored preference.
					keepScreenOn = intent.getBooleanExtra("com.zendera.tcaudioaa.intent.key.screenon.checking", true);
					Logger.logInfo(TAG, "keep screen on check: "+ keepScreenOn);
				}
			}
		}
	};

	/**
	 * Items handled here return true. Any other id, including ones a subclass adds, falls through
	 * to the framework's default.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.about_menu_item) {
			startActivity(new Intent(this, OfficialWebsiteActivity.class));
			return true;
		} else if (id == R.id.refresh_menu_item) {
			 
	      	 // These are two separate broadcasts, one for the file list and one for the favourites
	      	 // list.
	      	 sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refresh.filelist"));
	      	 sendBroadcast(new Intent().setAction("com.zendera.tcaudioaa.intent.action.refresh.favorlist"));
			return true;

		} else if (id == R.id.settings_menu_item) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		} else if (id == R.id.allkill_menu_item) {
			showQuitDialog();
			return true;
		} else if (id == R.id.testactivity_menu_item) {
			startActivity(new Intent(this, AudioPlayerTestActivity.class));
			return true;
		}else if (id == R.id.app_share_menu_item) {

			// Any failure while building or launching the chooser is logged, and the item still
			// counts as handled.
			try {
				String text = getResources().getString(R.string.app_share_txt_name);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, text);
				intent.putExtra(Intent.EXTRA_TEXT, "http://audio-lab.example/p/player.html");
				startActivity(Intent.createChooser(intent, getString(R.string.app_share_txt_name)));
			} catch (Exception e) {
				Logger.logDebug(TAG, "app_share_menu_item onOptionsItemSelected() -> " + e.toString());
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh ad request goes out on every resume, so an interstitial is likely loaded by the
		// time the user quits.
		loadAd();
		// The window flag is set or cleared only here, so a changed setting takes effect the next
		// time this activity resumes.
		if (BaseActivity.keepScreenOn == true) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * The size bits compare as ordered constants: xlarge (4) is greater than large (3). Only
	 * xlarge screens take the first branch; smaller ones open the menu unchanged.
	 */
	@Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // On screens larger than "large", temporarily report a large layout while the menu opens
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
             > Configuration.SCREENLAYOUT_SIZE_LARGE){
        	// The shared Configuration object is restored right after the call, so the large
        	// layout is reported only while the menu opens.
        	int originalScreenLayout = config.screenLayout;
            // This replaces every bit of screenLayout, not only the size bits, until the saved
            // value is put back.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
}
