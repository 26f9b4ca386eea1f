/*
 * Typed get and put pairs over a single SharedPreferences file. Each call looks the file up again
 * through the given Context, and each put writes exactly one key.
 */
package cn.mivevex.doctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in one private preferences file, so every kind of Context reads the same data.
 */
public class SpUtils {

	private static final String FILE_NAME = "mivevex_doctor";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit() writes synchronously on the calling thread and its success result is dropped; a
		// later get in the same process sees the new value.
		getSp(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		// SharedPreferences throws ClassCastException when the key was stored with another type,
		// e.g. getInt on a key written with putString.
		return getSp(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		getSp(context).edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		return getSp(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		getSp(context).edit().putLong(key, value).commit();
	}
}
