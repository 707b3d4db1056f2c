/*
 * Thin static wrappers that pass tag and message to the matching android.util.Log level; the
 * three-argument error also logs the throwable's stack trace.
 */
package com.norvilix.common;

/**
 * The app's log, onto android.util.Log.
 */
public class Log {
	public static void info(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void debug(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
