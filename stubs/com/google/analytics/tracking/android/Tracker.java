/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves: it logs what it is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	static final String TAG = "Analytics";

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}
}
