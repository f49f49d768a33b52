/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves: one Tracker that logs,
 * and activityStart installs an ExceptionReporter as the default uncaught-exception handler.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static EasyTracker instance;
	private static final Tracker tracker = new Tracker();
	private Context context;

	public static synchronized EasyTracker getInstance() {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	public void activityStart(Activity activity) {
		setContext(activity);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof ExceptionReporter))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(current));
	}

	/**
	 * Does nothing here; the real EasyTracker records the activity's stop.
	 */
	public void activityStop(Activity activity) {
	}
}
