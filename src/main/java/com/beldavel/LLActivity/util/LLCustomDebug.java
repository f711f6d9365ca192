/*
 * Sends debug messages to the Android log under the given tag.
 */
package com.beldavel.LLActivity.util;

import android.util.Log;

public class LLCustomDebug {
	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
