/*
 * Stand-in for Google Analytics v2's ExceptionParser, which no registry serves.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser {
	public String getDescription(String threadName, Throwable t);
}
