/*
 * Writes error messages to the Android log under one fixed tag.
 */
package com.ixlaro.motorair.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "motorair";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
