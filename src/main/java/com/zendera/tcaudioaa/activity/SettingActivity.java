/*
 * Settings screen built from an XML preference resource: change listeners refresh each entry's
 * summary and broadcast tempo interval, pitch and tempo keeping, smart pause and screen-on changes
 * as intents for the rest of the app. The sleep-timer list schedules a wall-clock alarm
 * broadcasting the app-kill action and saves its target time in PreferenceStore, which its
 * listener and updateSummaries read back for display. A static keepScreenOn flag, seeded from
 * preferences in onCreate and changed by the screen-on listener and this activity's own receiver,
 * decides the window's keep-screen-on flag. onCreate sets context first and registers the receiver
 * that onDestroy unregisters.
 */
package com.zendera.tcaudioaa.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.common.PreferenceStore;
import com.zendera.tcaudioaa.favorites.FavoriteDb;
import com.zendera.tcaudioaa.util.Logger;

import java.util.Calendar;

public class SettingActivity extends PreferenceActivity
        implements Preference.OnPreferenceClickListener {

    private final static String TAG = SettingActivity.class.getSimpleName();

    /**
     * Static, so the value outlives this activity instance; onCreate reloads it from the stored
     * checkbox, and both the screen-on listener and screenOnReceiver overwrite it before onResume
     * or the receiver applies it to the window.
     */
    private static boolean keepScreenOn = true;

    /**
     * Extra values sent in the pitch-keeping and tempo-keeping broadcasts: the switch's true maps
     * to "on", anything else to "off".
     */
    public static String pitchKeepingOn = "on";
    public static String pitchKeepingOff = "off";
    public static String tempoKeepingOn = "on";
    public static String tempoKeepingOff = "off";

    private SharedPreferences prefs;

    private CheckBoxPreference screenOnPref;
    private CheckBoxPreference smartPausePref;

    private ListPreference loopAdjustPref;
    private ListPreference loopShiftPref;
    private ListPreference seekIntervalPref;
    private ListPreference seekAdditionalPref;
    private ListPreference tempoIntervalPref;
    private ListPreference sleepTimerPref;

    private SwitchPreference pitchKeepPref;
    private SwitchPreference tempoKeepPref;

    private Context context;

    /**
     * Listens for the same screen-on broadcast that the screen-on checkbox listener sends, so the
     * window flag changes at once instead of waiting for the next onResume; registered in onCreate
     * and unregistered in onDestroy.
     */
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( context != null && intent != null ){

                Logger.logInfo(TAG, "onReceive : " + intent.getAction());

                if ("com.zendera.tcaudioaa.intent.from.setting.screenon.checking"
                        .equals(intent.getAction())) {

                    // A broadcast without the extra counts as keep-on, matching the true default
                    // used when the preference is first read.
                    keepScreenOn = intent.getBooleanExtra("com.zendera.tcaudioaa.intent.key.screenon.checking",
                            true);

                    Logger.logInfo(TAG , "keep screen on check: " + keepScreenOn);

                    if( true == keepScreenOn ){
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }else{
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        }
    };


    // Cancels any pending app-kill alarm
    private void releaseAlarm(Context context) {

        Logger.logInfo(SettingActivity.class.getSimpleName(), "releaseAlarm()");

        // Cancels an activity-type PendingIntent built with the same request code and action
        // before the broadcast lookup below.
        PendingIntent sender = PendingIntent.getActivity(context, 831230, new Intent("com.zendera.tcaudioaa.intent.action.appAllKill"), PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        sender.cancel();

        // FLAG_NO_CREATE returns the existing broadcast PendingIntent for this request code and
        // action, or null if there is none, without creating one; 831230 and the action must match
        // setAlarm's for the lookup to find its alarm.
        final Intent alarmIntent = new Intent("com.zendera.tcaudioaa.intent.action.appAllKill");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 831230,
                alarmIntent, PendingIntent.FLAG_NO_CREATE);

        boolean isNotRegistered = (pIntent == null);

        if (isNotRegistered) {
            Logger.logDebug(SettingActivity.class.getSimpleName(), "releaseAlarm -> No Alarm");
        } else {
            Logger.logDebug(SettingActivity.class.getSimpleName(), "releaseAlarm -> Alarm is Exist");
            // Cancelling both the alarm and the PendingIntent itself means a later FLAG_NO_CREATE
            // lookup, such as the one logged in setAlarm, finds nothing.
            am.cancel(pIntent);
            pIntent.cancel();
        }
    }

    // Schedules the app-kill alarm after the given minutes and stores its target time
    private void setAlarm(Context context, long minutes) {

        Logger.logInfo(SettingActivity.class.getSimpleName(), "setAlarm()");

        final Intent alarmIntent = new Intent("com.zendera.tcaudioaa.intent.action.appAllKill");
        // This lookup only feeds the log line below; the alarm is scheduled the same way whether
        // or not one already exists.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 831230,
                alarmIntent, PendingIntent.FLAG_NO_CREATE);
        boolean isNotRegistered = (pIntent == null);

        if( isNotRegistered ){
            Logger.logDebug(SettingActivity.class.getSimpleName(), "setAlarm -> No Alarm");
        }else{
            Logger.logDebug(SettingActivity.class.getSimpleName(), "setAlarm -> Alarm is Exist");
        }

        AlarmManager am = null;
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
        long currentMillis  = System.currentTimeMillis();
        // Wall-clock target; the 60L and 1000L keep the product in long arithmetic, so 30 minutes
        // adds 1,800,000 ms to the current time.
        long alarmTimeMillis  = currentMillis + (minutes * 60L * 1000L);

        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this code and action, and
        // AlarmManager replaces an alarm registered with an equal PendingIntent, so rescheduling
        // replaces the earlier alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, 831230, new Intent("com.zendera.tcaudioaa.intent.action.appAllKill"), PendingIntent.FLAG_UPDATE_CURRENT);

        // From KitKat on, set may defer or batch alarms, so setExact is used to fire at the chosen
        // minute; RTC_WAKEUP wakes the device at that wall-clock time.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis, sender);
        }else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis, sender);
        }else{
            am.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis, sender);
        }

        // Uses the context field, so this only works after onCreate has set it; updateSummaries
        // and the sleep-timer listener read this key back to show the shutdown time.
        PreferenceStore.getInstance(this.context).putLong("key_sleep_timer_target_millis", alarmTimeMillis);
    }


    /**
     * Fills every summary from the stored values when the screen opens. Each entry sits in its own
     * try, so a missing preference or unparsable value only skips that one summary and is logged.
     */
    private void updateSummaries() {

        try {
            ListPreference loopAdjustPref = (ListPreference) findPreference("prefkey_setting_loop_adjust_interval");
            // getEntry gives the display label of the selected value rather than the raw value,
            // and is null when the value matches no entry.
            CharSequence loopAdjustInterval = loopAdjustPref.getEntry();
            loopAdjustPref.setSummary(loopAdjustInterval);

        } catch (Exception e) {
            Logger.logDebug(TAG, "prefkey_setting_loop_adjust_interval " + e.toString());
        }

        try {
            ListPreference loopShiftPref = (ListPreference) findPreference("prefkey_setting_loop_shift_interval");
            CharSequence loopShiftInterval = loopShiftPref.getEntry();
            loopShiftPref.setSummary(loopShiftInterval);
        } catch (Exception e) {
            Logger.logDebug(TAG, "prefkey_setting_loop_shift_interval " + e.toString());
        }

        try {
            ListPreference seekIntervalPref = (ListPreference) findPreference("prefkey_setting_seek_interval");
            CharSequence seekInterval = seekIntervalPref.getEntry();
            seekIntervalPref.setSummary(seekInterval);
        } catch (Exception e) {
            Logger.logDebug(TAG, "prefkey_setting_seek_interval " + e.toString());
        }

        try {
            ListPreference seekAdditionalPref = (ListPreference) findPreference("prefkey_setting_seek_additional_interval");
            CharSequence seekAdditional =seekAdditionalPref.getEntry();
            seekAdditionalPref.setSummary(seekAdditional);
        } catch (Exception e) {
            Logger.logDebug(TAG, "prefkey_setting_seek_additional_interval " + e.toString());
        }

        try {
            ListPreference tempoIntervalPref = (ListPreference) findPreference("prefkey_setting_tempo_interval");
            String tempoInterval = tempoIntervalPref.getValue();
            // ListPreference formats its summary with String.format, so "%%" shows as one percent
            // sign: a stored "5" displays as "5 %".
            tempoIntervalPref.setSummary(tempoInterval + " %%");
        } catch (Exception e) {
            Logger.logDebug(TAG, "prefkey_setting_tempo_interval " + e.toString());
        }

        try {

            ListPreference sleepTimerPref = (ListPreference) findPreference("prefkey_setting_sleep_timer");

            // Long.valueOf throws on a null or non-numeric value, which the catch logs, leaving
            // the summary untouched.
            long timerInterval = Long.valueOf(sleepTimerPref.getValue());

            long nextTargetMillis = PreferenceStore.getInstance(context).getLong("key_sleep_timer_target_millis");

            // The target is shown only while a timer is chosen and its stored time still lies
            // ahead; with no timer or a time already passed, the list shows Off.
            if( timerInterval > 0 && nextTargetMillis > System.currentTimeMillis() ){

                Calendar calendar = Calendar.getInstance();

                calendar.setTimeInMillis(nextTargetMillis);

                // Hour and minute are zero-padded, so 9:05 shows as 09:05; Calendar months count
                // from 0, hence the +1, while month and day stay unpadded.
                String nextTargetTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                String sleepTimerInterval = calendar.get(Calendar.YEAR) + "."
                        + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.DAY_OF_MONTH) +
                        " " + nextTargetTime + " " + getString(R.string.app_will_turn_off);
                sleepTimerPref.setSummary(sleepTimerInterval);

            }else{
                sleepTimerPref.setSummary("Off");
                // setValueIndex saves the first entry's value, so the list stays on it the next
                // time the screen opens.
                sleepTimerPref.setValueIndex(0);

            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "prefkey_setting_sleep_timer " + e.toString());
        }

        try {
            // Looks up this app's own package; NameNotFoundException is a checked exception, so it
            // gets its own catch ahead of the general one.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pi.versionName;

            Preference appversion = findPreference("prefkey_setting_app_version");
            appversion.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logDebug(TAG, e.toString());
        } catch (Exception e) {
            Logger.logDebug(TAG, "prefkey_setting_app_version " + e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before any findPreference call below, or every lookup
        // returns null.
        addPreferencesFromResource(R.xml.pref_setting);
        // Set before any listener is attached; the listeners, dialogs and setAlarm all use this
        // field.
        context = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Read before onResume, which applies it to the window; true is the default when the
        // checkbox has never been saved.
        keepScreenOn = prefs.getBoolean("prefkey_setting_check_screenon" , true);

        Preference removeAllFav = findPreference("prefkey_setting_remove_all_tag");
        Preference aboutAppPref = findPreference("prefkey_setting_about_app");
        Preference openSource = findPreference("prefkey_setting_opensource");
        Preference specialThanks = findPreference("prefkey_setting_specialthanks");


        // All four items route to onPreferenceClick, which tells them apart by key.
        removeAllFav.setOnPreferenceClickListener(this);
        aboutAppPref.setOnPreferenceClickListener(this);
        openSource.setOnPreferenceClickListener(this);
        specialThanks.setOnPreferenceClickListener(this);


        loopAdjustPref = (ListPreference) findPreference("prefkey_setting_loop_adjust_interval");
        loopAdjustPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        ListPreference loopAdjustPref = (ListPreference) preference;
                        // Returning true lets the framework save the new value; the summary here
                        // shows the raw value plus " sec", unlike the entry label that
                        // updateSummaries shows on open.
                        loopAdjustPref.setSummary(newValue.toString() + " sec");

                        return true;
                    }
                });

        loopShiftPref = (ListPreference) findPreference("prefkey_setting_loop_shift_interval");
        loopShiftPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        ListPreference loopShiftPref = (ListPreference) preference;
                        loopShiftPref.setSummary(newValue.toString() + " sec");

                        return true;
                    }
                });

        seekIntervalPref = (ListPreference) findPreference("prefkey_setting_seek_interval");
        seekIntervalPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        ListPreference seekIntervalPref = (ListPreference) preference;
                        seekIntervalPref.setSummary(newValue.toString() + " sec");

                        return true;
                    }
                });

        seekAdditionalPref = (ListPreference) findPreference("prefkey_setting_seek_additional_interval");
        seekAdditionalPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        ListPreference seekAdditionalPref = (ListPreference) preference;
                        seekAdditionalPref.setSummary(newValue.toString() + " sec");

                        return true;
                    }
                });

        tempoIntervalPref = (ListPreference) findPreference("prefkey_setting_tempo_interval");
        tempoIntervalPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        ListPreference tempoIntervalPref = (ListPreference) preference;
                        tempoIntervalPref.setSummary(newValue.toString() + " %%");

                        // The new percentage goes out as a string extra, such as "5", for whatever
                        // receiver handles the tempo-interval action.
                        Intent intent = new Intent();
                        intent.setAction("com.zendera.tcaudioaa.intent.from.setting.tempo.interval");
                        intent.putExtra("com.zendera.tcaudioaa.intent.key.tempo.interval", newValue.toString());
                        sendBroadcast(intent);

                        return true;
                    }
                });

        sleepTimerPref = (ListPreference) findPreference("prefkey_setting_sleep_timer");
        sleepTimerPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        ListPreference sleepTimerPref = (ListPreference) preference;

                        // Parses the chosen minutes; zero or less means off. Both branches release
                        // first, so moving from one interval to another cancels the old alarm
                        // before the new one is set.
                        long timerInterval = Long.valueOf(newValue.toString());

                        if( timerInterval <= 0 ){
                            releaseAlarm(context);
                            sleepTimerPref.setSummary("Off");
                            Toast.makeText(context, getString(R.string.sleep_timer_off_notice), Toast.LENGTH_SHORT).show();
                        }else {
                            releaseAlarm(context);
                            Logger.logInfo(TAG, "timerInterval : " + timerInterval);
                            setAlarm(context, timerInterval);

                            // Must run after setAlarm, which is what stores this target time.
                            long nextTargetMillis = PreferenceStore.getInstance(context).getLong("key_sleep_timer_target_millis");

                            Calendar calendar = Calendar.getInstance();

                            calendar.setTimeInMillis(nextTargetMillis);

                            // Same format as updateSummaries, so both show the target time
                            // identically.
                            String nextTargetTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                            String sleepTimerInterval = calendar.get(Calendar.YEAR) + "."
                                    + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.DAY_OF_MONTH) +
                                    " " + nextTargetTime + " " + getString(R.string.app_will_turn_off);
                            sleepTimerPref.setSummary(sleepTimerInterval);
                        }
                        return true;
                    }
                });

        pitchKeepPref = (SwitchPreference) findPreference("prefkey_setting_keep_pitch_setup");
        pitchKeepPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        SwitchPreference pitchKeepPref = (SwitchPreference) preference;

                        Intent intent = new Intent();
                        intent.setAction("com.zendera.tcaudioaa.intent.from.setting.pitch.keeping");
                        // A SwitchPreference hands over a Boolean, so its text form is compared
                        // with "true".
                        if( newValue.toString().equalsIgnoreCase("true") ){
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.pitch.keeping", pitchKeepingOn);
                        }else{
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.pitch.keeping", pitchKeepingOff);
                        }
                        sendBroadcast(intent);

                        return true;

                    }
                });

        tempoKeepPref = (SwitchPreference) findPreference("prefkey_setting_keep_tempo_setup");
        tempoKeepPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        SwitchPreference tempoKeepPref = (SwitchPreference) preference;

                        Intent intent = new Intent();
                        intent.setAction("com.zendera.tcaudioaa.intent.from.setting.tempo.keeping");
                        if( newValue.toString().equalsIgnoreCase("true") ){
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.tempo.keeping", tempoKeepingOn);
                        }else{
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.tempo.keeping", tempoKeepingOff);
                        }
                        sendBroadcast(intent);

                        return true;
                    }
                });

        smartPausePref = (CheckBoxPreference)findPreference("prefkey_setting_check_smartpause");
        smartPausePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        CheckBoxPreference smartPausePref = (CheckBoxPreference) preference;

                        Intent intent = new Intent();
                        intent.setAction("com.zendera.tcaudioaa.intent.from.setting.smartpause.checking");

                        // isChecked still reports the old state during this callback, so the
                        // branch sends and sets the opposite, which is the same value newValue
                        // carries and the framework stores after true is returned.
                        if( smartPausePref.isChecked() ){
                            smartPausePref.setChecked(false);
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.smartpause.checking", false);
                        }else{
                            smartPausePref.setChecked(true);
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.smartpause.checking", true);
                        }

                        sendBroadcast(intent);

                        return true;
                    }
                });


        screenOnPref = (CheckBoxPreference)findPreference("prefkey_setting_check_screenon");
        screenOnPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Logger.logInfo(TAG, "onPreferenceChange() " + newValue.toString());

                        CheckBoxPreference screenOnPref = (CheckBoxPreference) preference;

                        Intent intent = new Intent();
                        intent.setAction("com.zendera.tcaudioaa.intent.from.setting.screenon.checking");

                        // Same flip as smart pause; keepScreenOn is updated here for the next
                        // onResume, and the broadcast also reaches screenOnReceiver, which updates
                        // the window flag immediately.
                        if( screenOnPref.isChecked() ){
                            screenOnPref.setChecked(false);
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.screenon.checking", false);

                            keepScreenOn = false;

                        }else{
                            screenOnPref.setChecked(true);
                            intent.putExtra("com.zendera.tcaudioaa.intent.key.screenon.checking", true);

                            keepScreenOn = true;

                        }

                        sendBroadcast(intent);

                        return true;
                    }
                });

        // Pairs with unregisterReceiver in onDestroy; without it only onResume would apply a
        // screen-on change.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zendera.tcaudioaa.intent.from.setting.screenon.checking");
        registerReceiver(screenOnReceiver, filter);

        // Runs after every listener is attached; its sleep-timer branch may reset that list's
        // value, which does not go through the change listener.
        updateSummaries();
    }

    /**
     * Handles the four clickable items by key. Removing all favorites first asks for confirmation,
     * then deletes them through FavoriteDb and toasts the outcome; the other three open fixed web
     * pages with ACTION_VIEW in whatever app handles them.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        if( preference.getKey().equals("prefkey_setting_remove_all_tag")){
            new AlertDialog.Builder(context)
                    .setMessage(getString(R.string.remove_confirm_question))
                    .setPositiveButton(getString(R.string.ok_btn_name), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            FavoriteDb favDb;
                            try {
                                // Built inside the try so a failure while opening the database
                                // also reaches the failure toast.
                                favDb = new FavoriteDb(context);
                                favDb.deleteAll();
                                Toast.makeText(context, getString(R.string.remove_success), Toast.LENGTH_SHORT).show();

                            } catch (Exception e) {
                                Logger.logDebug(TAG, getString(R.string.remove_fail) + e.toString());
                                Toast.makeText(context, getString(R.string.remove_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_btn_name), null)
                    .show();

        }else if (preference.getKey().equals("prefkey_setting_about_app")) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://soundlab.example/p/about.html"));
            startActivity(myIntent);

        }else if (preference.getKey().equals("prefkey_setting_opensource")) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://soundlab.example/p/open-source.html"));
            startActivity(myIntent);

        }else if (preference.getKey().equals("prefkey_setting_specialthanks")) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sample.band/"));
            startActivity(myIntent);
        }

        // Returning false reports the click as not consumed, leaving any default handling for the
        // preference in place.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume because keepScreenOn is static and may have changed while this
        // window was not in front.
        if( true == keepScreenOn ){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate, so it goes with the screen.
        unregisterReceiver(screenOnReceiver);
        super.onDestroy();
    }
}
