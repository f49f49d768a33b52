/*
 * Stand-in for Google Analytics v2's ExceptionReporter, which no registry serves: it logs the
 * parser's description of an uncaught exception, then hands it to the handler it replaced.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler original;
	private ExceptionParser parser;

	public ExceptionReporter(Thread.UncaughtExceptionHandler original) {
		this.original = original;
	}

	public void setExceptionParser(ExceptionParser parser) {
		this.parser = parser;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String description = parser == null ? e.toString() : parser.getDescription(t.getName(), e);
		Log.e(Tracker.TAG, "exception " + description);
		if (original != null)
			original.uncaughtException(t, e);
	}
}
