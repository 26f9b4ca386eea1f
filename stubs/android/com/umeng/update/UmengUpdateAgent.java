package com.umeng.update;

/*
 * Stand-in for Umeng's UmengUpdateAgent, written for this project: there is no update service
 * here, so a check always finds no newer version and shows nothing.
 */

import android.content.Context;

public class UmengUpdateAgent {

	private UmengUpdateAgent() {
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void update(Context context) {
	}
}
