/*
 * Receives YunBa push broadcasts and reads the message id from the JSON payload. It passes the
 * message to MessageHelper only when no message with that id is stored yet. The helper and DB
 * service are created on first use and reused by this receiver instance.
 */
package cn.mivevex.doctor.message;

import android.content.Context;
import android.content.Intent;

import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.Message;

import io.yunba.android.core.YunBaReceiver;
import io.yunba.android.manager.YunBaManager;

import org.json.JSONException;
import org.json.JSONObject;

public class YBPushMessageReceiver extends YunBaReceiver {

	private MessageHelper mMessageHelper;
	private MessagesDBService dbService;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (YunBaManager.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
			String message = intent.getStringExtra(YunBaManager.MQTT_MSG);
			int messageId;
			try {
				JSONObject jsonObject = new JSONObject(message);
				// A missing or non-numeric id throws JSONException, and that push is then only
				// logged.
				messageId = jsonObject.getInt("id");
				initMessageHandler(context);

				if (!dbService.findByMessageId(Message.class, messageId))
					mMessageHelper.handleMsg(context, message);
			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

	}

	private void initMessageHandler(Context context) {
		if (mMessageHelper == null) {
			mMessageHelper = new MessageHelper(context);
		}
		if (dbService == null) {
			dbService = new MessagesDBService(context);
		}
	}

}
