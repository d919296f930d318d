package com.lanrevan.base.log;

import android.util.Log;

/**
 * Writes the SDK's log lines under the tag "LanreVan".
 */
public class PayLogger {
	private static final String TAG = "LanreVan";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
