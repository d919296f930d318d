/*
 * Holds one SharedPreferences file and its editor in static fields, so open must run before any
 * other call; put only stages values, and reads don't see them until commit.
 */
package com.lanrevan.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to one SharedPreferences file at a time: open it, read or stage values, commit.
 */
public class PreferenceStore {
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;

	/**
	 * Replaces both fields, so values staged on the previous editor and not yet committed are
	 * dropped.
	 */
	public static void open(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public static String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public static void putString(String key, String value) {
		editor.putString(key, value);
	}

	public static int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	/**
	 * Writes synchronously on the calling thread and returns false if the write failed.
	 */
	public static boolean commit() {
		return editor.commit();
	}
}
