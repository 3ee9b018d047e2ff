package com.zendera.tcaudioaa.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton pattern class to allow multiple classes to access and retrieve preferences.
 *
 */
public class PreferenceStore {
	private static PreferenceStore instance = null;
	SharedPreferences prefs = null;
	Context context;
	private PreferenceStore (Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(
			      "tcaudio_shared_preference", Context.MODE_PRIVATE);		
	}
	
	/**
	 * Method to get the singleton instance of this class
	 * @param context - The context which is requesting the instance
	 * @return - the singleton instance
	 */
	public static PreferenceStore getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if (instance == null) {
          instance = new PreferenceStore(context);
        }
        return instance;
	}
	
	/**
	 * Stores specified int in preferences
	 * @param name - key
	 * @param value - value to store for this key
	 */
	public void putInt(String name, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value);
		// commit() writes synchronously and blocks the calling thread until the write finishes.
		editor.commit();
	}
	
	/**
	 * Stores specified long in preferences
	 * @param name - key
	 * @param value - value to store for this key
	 */
	public void putLong(String name, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value);
		editor.commit();
	}
	
	/**
	 * Stores specified boolean in preferences
	 * @param name - key
	 * @param value - value to store for this key
	 */
	public void putBoolean(String name, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}
	
	/**
	 * Returns boolean entry in preferences for given key
	 * @param name - key
	 * @return value stored for this key
	 */
	public boolean getBoolean(String name) {
		// A missing key reads as false, so an absent entry cannot be told apart from a stored
		// false.
		return prefs.getBoolean(name, false);
	}
	
	/**
	 * Returns int entry in preferences for given key
	 * @param name - key
	 * @return value stored for this key
	 */
	public int getInt(String name)	{
		// A missing key reads as 0, the same as a stored 0.
		return prefs.getInt(name,0);
	}
	
	/**
	 * Returns long entry in preferences for given key
	 * @param name - key
	 * @return value stored for this key
	 */
	public long getLong(String name)	{
		// A missing key reads as 0, the same as a stored 0.
		return prefs.getLong(name,0);
	}

}
