package com.lanvatec.utils;

import com.google.analytics.tracking.android.ExceptionParser;

// describes an uncaught exception for the analytics tracker: the root cause and where it was thrown
public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		// Goes to the innermost cause; a RuntimeException wrapping an IllegalStateException is
		// described by the IllegalStateException.
		while (cause.getCause() != null)
			cause = cause.getCause();
		StringBuilder sb = new StringBuilder(cause.toString());
		// The stack trace can be empty, and then the location is left out.
		if (cause.getStackTrace().length > 0)
			sb.append(" at ").append(cause.getStackTrace()[0]);
		return sb.append(" (thread ").append(threadName).append(")").toString();
	}
}
