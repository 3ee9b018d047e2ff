/*
 * Reports whether the device has an active network by asking the connectivity service for its
 * active network info. A null context gives false.
 */
package com.zendera.tcaudioaa.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

@SuppressWarnings("unused")
public class NetworkUtil {
	
	protected static int _mConnectRetry = 2;
	protected static Context context = null;
	protected static WifiManager wifiManager = null;
	protected static ConnectivityManager connectivityManager = null;

	public static boolean isNetworkAvailable(Context context) {
		if(context == null) {
			return false;
		}
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True whenever any network is active, whether or not it reaches a given server.
		return (connectivityManager.getActiveNetworkInfo() != null);
	}
}
