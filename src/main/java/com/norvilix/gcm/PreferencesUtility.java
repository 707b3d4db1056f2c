package com.norvilix.gcm;

import android.content.Context;

/**
 * Int values kept per key in the SharedPreferences called name; 0 when unset.
 */
public class PreferencesUtility {
	public static void set(Context context, String name, String key, int value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String name, String key) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, 0);
	}
}
