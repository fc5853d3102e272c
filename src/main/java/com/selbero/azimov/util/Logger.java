/*
 * Thin wrappers over Log.e. The message-only and throwable-only forms go through String.valueOf,
 * so a null message or throwable is logged as the text null.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.util.Log;

/**
 * Error logging to logcat.
 */
public class Logger {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable t) {
		Log.e(tag, String.valueOf(t), t);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void e(Context context, String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

}
