/*
 * Sends error-level messages to Logcat under one fixed tag.
 */
package cn.mivevex.doctor.utils;

import android.util.Log;

public class LogUtils {

	private static final String TAG = "mivevex";

	public static void E(String msg) {
		Log.e(TAG, msg);
	}
}
