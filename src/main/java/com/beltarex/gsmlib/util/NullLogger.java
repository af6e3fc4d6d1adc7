/*
 * Logging sink whose event and error calls discard their arguments.
 */
package com.beltarex.gsmlib.util;

public final class NullLogger {
	
	public static void logEvent(String category, String message) {
		// Do nothing
	}

	public static void logError(String category, String message) {
		// Do nothing
	}
	
}
