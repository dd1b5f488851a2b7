/*
 * Wraps android.util.Log behind one process-wide flag. The flag starts false, so debug-level
 * output before SgpApplication.onCreate calls setDebug is dropped.
 */
package com.solrodex.sgp;

import android.util.Log;

/**
 * Log output of the SGP library. debug, info, verbose and log write only in debug mode (DEBUG_MODE,
 * set when the application starts); error and warning always write.
 */
public class SgpLog {

	private static boolean debug = false;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void debug(String tag, String msg) {
		if (debug) {
			// String.valueOf turns a null message into the text "null", so a null never reaches
			// Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void info(String tag, String msg) {
		if (debug) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void verbose(String tag, String msg) {
		if (debug) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void log(String tag, String msg) {
		debug(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void warning(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
