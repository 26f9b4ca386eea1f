package com.umeng.analytics;

/*
 * Stand-in for Umeng analytics' MobclickAgent, written for this project: there is no analytics
 * service here, so page and session events are accepted and nothing is sent.
 */

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
