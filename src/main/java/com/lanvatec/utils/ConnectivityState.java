/*
 * Gives out one lazily created, shared instance. The context passed to getInstance is not used.
 */
package com.lanvatec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityState {
	private static ConnectivityState instance;

	public static synchronized ConnectivityState getInstance(Context context) {
		if (instance == null)
			instance = new ConnectivityState();
		return instance;
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A device without any active network returns null info, which counts as offline. So does
		// one that exists but is not connected yet.
		return info != null && info.isConnected();
	}
}
