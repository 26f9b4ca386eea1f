package io.yunba.android.manager;

/*
 * Stand-in for YunBa push's YunBaManager, written for this project: there is no push server
 * here. start records the app context, setAlias records the alias and reports success at once.
 * A push message arrives as a broadcast with action MESSAGE_RECEIVED_ACTION and its JSON payload
 * in the extra MQTT_MSG.
 */

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;

public class YunBaManager {

	public static final String MESSAGE_RECEIVED_ACTION = "io.yunba.android.MESSAGE_RECEIVED_ACTION";
	public static final String MQTT_MSG = "message";

	private static Context appContext;
	private static String alias;

	private YunBaManager() {
	}

	public static void start(Context context) {
		appContext = context.getApplicationContext();
	}

	public static void setAlias(Context context, String alias, IMqttActionListener listener) {
		YunBaManager.alias = alias;
		listener.onSuccess(null);
	}
}
