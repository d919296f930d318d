package com.lanrevan.sdk.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id made once and kept in the app's preferences.
 */
public class DeviceUid {
	private static final String KEY = "LanreVan_uid";

	public static String getUid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("LanreVan", Context.MODE_PRIVATE);
		String uid = sp.getString(KEY, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY, uid).commit();
		}
		return uid;
	}
}
