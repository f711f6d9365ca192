/*
 * Stores and reads strings in one private SharedPreferences file that all callers in the app
 * share.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LLCustomPreferences {
	private static final String PREFERENCES_NAME = "LLCustomPreferences";

	public static void putString(Context context, String key, String value) {
		// apply makes the value readable at once but writes it to disk in the background.
		getPreferences(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
