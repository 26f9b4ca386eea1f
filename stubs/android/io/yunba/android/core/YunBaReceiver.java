package io.yunba.android.core;

/*
 * Stand-in for YunBa push's YunBaReceiver, written for this project: the base class of the
 * app's push receiver; on its own it ignores every broadcast.
 */

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class YunBaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
