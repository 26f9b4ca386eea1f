/*
 * Turns a pushed JSON chat message into local database rows, a system notification and an in-app
 * broadcast. handleMsg parses the message. If a message for the same doctor and customer is
 * already stored, it updates or creates the conversation summary (MessageRecords) and stores the
 * new Message right away. If not, it logs in again with the saved credentials, fetches the
 * customer's profile, and does the same work using that profile. Both paths end in notityUser, and
 * only when the pushed doctor id equals the saved "doctorid". The helper holds two DB services,
 * one Gson instance and a NotificationManager that is fetched only when first needed.
 */
package cn.mivevex.doctor.message;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.manager.ChatManager;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.mode.ReceiveMsgInfo;
import cn.mivevex.doctor.mode.UpdateDBInfo;
import cn.mivevex.doctor.mode.UpdateInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.MivevexEncrypt;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageHelper {
	private Context mContext;
	private MessagesDBService messagesDBService;
	private NotificationManager mNotificationManager;
	private Gson gson;
	private MessageRecordsDBService messagesRecordsDBService;

	public MessageHelper(Context context) {
		mContext = context;
		messagesRecordsDBService = new MessageRecordsDBService(context);
		messagesDBService = new MessagesDBService(mContext);
		gson = new Gson();
	}

	/**
	 * 处理推送过来的消息
	 * */
	public void handleMsg(final Context context, String msg) {
		// No check is made here for an unparseable or empty payload.
		final ReceiveMsgInfo receiveMsgInfo = gson.fromJson(msg,
				ReceiveMsgInfo.class);
		// Gson leaves the int cid at 0 when the field is absent, so a missing or zero customer id
		// ends handling with nothing stored.
		int customerId = receiveMsgInfo.cid;
		if (customerId == 0)
			return;
		// A stored message for this doctor and customer pair is the only local source of the
		// customer's name and avatar used below.
		Message messageInfo = messagesDBService.findFirst(Message.class,
				receiveMsgInfo.did, customerId);
		if (messageInfo == null) {
			/** 本地没有该用户的消息时，重新登录后拉取用户信息 */
			String pwd = SpUtils.getString(context, "password", "");
			String token = SpUtils.getString(context, "token", "");
			String encrypt = MivevexEncrypt.encrypt(pwd, token);
			UserManager userManager = new UserManager(context);
			userManager.loginNoDailog(SpUtils.getString(context, "username", ""), encrypt, new IRequestListener() {

				@Override
				public boolean onError(String msg) {
					// A failed login drops the pushed message: nothing is stored, shown or
					// broadcast.
					return false;
				}

				@Override
				public void onSuccess(String response) {
					IDRApplication.getInstance().setLogin(true);
					Gson mGson = new Gson();
					DoctorInfo doctorInfo = mGson.fromJson(response, DoctorInfo.class);
					IDRApplication.getInstance().setDoctor(doctorInfo);
					// Any parse failure here is swallowed, so a response without data.token.token
					// keeps the old token and still goes on to the customer lookup.
					try {
						JSONObject jsonObject = new JSONObject(response);
						String str = jsonObject.getJSONObject("data").getJSONObject("token").getString("token");
						// Only a non-empty token replaces the one held in preferences and in the
						// application object.
						if(!"".equals(str) && str.length() > 0){
							SpUtils.putString(context, "token", str);
							IDRApplication.getInstance().setToken(str);
						}
					} catch (Exception e) {}
					// The customer lookup starts only after a successful login.
					getCustomerInfo(receiveMsgInfo);
				}
			});

		} else {

			// The summary row is keyed by doctor id and customer id.
			MessageRecords messageRecords = messagesRecordsDBService.findById(
					MessageRecords.class, receiveMsgInfo.did,
					customerId);
			if (messageRecords == null) {
				messageRecords = new MessageRecords();
				messageRecords.setAvatar(messageInfo.getCustomerAvatar());
				messageRecords.setDoctorId(receiveMsgInfo.did);
				messageRecords.setTime(receiveMsgInfo.ts);
				messageRecords.setName(messageInfo.getCustomerName());
				messageRecords.setCustomerId(receiveMsgInfo.cid);
				// The unread count grows only for customer-sent messages. For example, a count of
				// 2 becomes 3 for a customer message and stays 2 otherwise.
				if (receiveMsgInfo.dir == Constants.CUSTOMER_SEND) {
					messageRecords.setUnReadMessageCount(messageRecords
							.getUnReadMessageCount() + 1);
				} else {
					messageRecords.setUnReadMessageCount(messageRecords
							.getUnReadMessageCount());
				}
				messageRecords.setLastMessage(receiveMsgInfo.content);
				messageRecords.setType(receiveMsgInfo.ty);
				// The local last-update time is set only when the summary row is created; the
				// update branch below leaves it unchanged.
				messageRecords.setLastUpdataTime(System.currentTimeMillis());
				messageRecords.setServiceOutData(receiveMsgInfo.ste);
				messagesRecordsDBService.insert(messageRecords);

			} else {
				messageRecords.setTime(receiveMsgInfo.ts);
				messageRecords.setLastMessage(receiveMsgInfo.content);
				messageRecords.setType(receiveMsgInfo.ty);
				messageRecords.setServiceOutData(receiveMsgInfo.ste);
				if (receiveMsgInfo.dir == Constants.CUSTOMER_SEND) {
					messageRecords.setUnReadMessageCount(messageRecords
							.getUnReadMessageCount() + 1);
				} else {
					messageRecords.setUnReadMessageCount(messageRecords
							.getUnReadMessageCount());
				}
				// The stored name and avatar are kept, and only the latest-message fields and the
				// unread count change.
				messagesRecordsDBService.update(messageRecords);

			}
			// The name and avatar are copied from the stored message found earlier, not from the
			// push.
			Message message = createMessage(receiveMsgInfo, messageInfo);
			messagesDBService.insert(message);
			// A missing "doctorid" reads as -1, so a pushed did that is not -1 then never notifies
			// or broadcasts, although the message has already been stored.
			if(receiveMsgInfo.did == SpUtils.getInt(mContext, "doctorid", -1))
				notityUser(mContext, messageRecords, message);
		}
	}

	/**
	 * Copies every pushed field into a new Message. Its state is always STATE_SEND_SUCCESS,
	 * whichever way it was sent.
	 */
	private Message createMessage(ReceiveMsgInfo receiveMsgInfo,
			Message messageInfo) {
		Message message = new Message();
		message.setDoctorId(receiveMsgInfo.did);
		message.setCustomerId(receiveMsgInfo.cid);
		message.setCustomerName(messageInfo.getCustomerName());
		message.setCustomerAvatar(messageInfo.getCustomerAvatar());
		message.setRecordContent(receiveMsgInfo.content);
		message.setTime(receiveMsgInfo.ts);
		message.setSendDirection(receiveMsgInfo.dir);
		message.setType(receiveMsgInfo.ty);
		message.setState(Constants.STATE_SEND_SUCCESS);
		message.setDeviceType(receiveMsgInfo.ter);
		message.setVersionCode(receiveMsgInfo.verCode);
		message.setId(receiveMsgInfo.id);
		message.setImageWidth(receiveMsgInfo.imgW);
		message.setImageHeight(receiveMsgInfo.imgH);
		message.setVoiceLength(receiveMsgInfo.voiceL);
		message.setCases(receiveMsgInfo.icase);
		message.setDes(receiveMsgInfo.des);
		return message;
	}

	/**
	 * Asks the server for one customer's profile. The request is a one-element JSON array holding
	 * the cid with time 0, and the answer is used to store the message when no local copy of the
	 * customer exists.
	 */
	private void getCustomerInfo(final ReceiveMsgInfo receiveMsgInfo) {
		ChatManager chatManager = new ChatManager(mContext);
		ArrayList<UpdateInfo> customers = new ArrayList<UpdateInfo>();
		UpdateInfo customer = new UpdateInfo();
		customer.setId(receiveMsgInfo.cid);
		customer.setTime(0L);
		customers.add(customer);
		String customersStr = gson.toJson(customers);
		chatManager.getCustomerInfoList(customersStr, new IRequestListener() {

			@Override
			public boolean onError(String msg) {
				return false;
			}

			@Override
			public void onSuccess(String response) {
				// An empty or missing customer list drops the message.
				UpdateDBInfo db = gson.fromJson(response, UpdateDBInfo.class);
				if(db.data.customers == null || db.data.customers.size() ==0)
					return;
				// Only the first returned customer is used, and its id becomes the key from here
				// on instead of the pushed cid.
				UpdateDBInfo.Customers customers = db.data.customers
						.get(0);
				// Login and lookup are asynchronous, so the same message id may have been stored
				// in the meantime; this check keeps it from being inserted twice.
				if (!messagesDBService.findByMessageId(Message.class,
						receiveMsgInfo.id)) {
					MessageRecords messageRecords = messagesRecordsDBService
							.findById(MessageRecords.class,
									receiveMsgInfo.did,
									customers.id);
					if (messageRecords == null) {
						// A new summary takes its names, avatar and service end time from the
						// server profile.
						messageRecords = createMessageRecords(customers,
								receiveMsgInfo);

						messagesRecordsDBService.insert(messageRecords);
					} else {
						// An existing summary is updated from the push itself, including the
						// pushed ste value, the same way as in handleMsg.
						messageRecords.setTime(receiveMsgInfo.ts);
						messageRecords
								.setLastMessage(receiveMsgInfo.content);
						messageRecords.setType(receiveMsgInfo.ty);
						messageRecords
								.setServiceOutData(receiveMsgInfo.ste);
						if (receiveMsgInfo.dir == Constants.CUSTOMER_SEND) {
							messageRecords.setUnReadMessageCount(messageRecords
									.getUnReadMessageCount() + 1);
						} else {
							messageRecords.setUnReadMessageCount(messageRecords
									.getUnReadMessageCount());
						}
						messagesRecordsDBService.update(messageRecords);

					}
					Message message = createMessage(receiveMsgInfo,
							customers);
					messagesDBService.insert(message);
					if(receiveMsgInfo.did == SpUtils.getInt(mContext, "doctorid", -1))
						notityUser(mContext, messageRecords, message);
				}
			}
		});
	}

	/**
	 * Same copy as the overload above, except that the customer id, name and avatar come from the
	 * fetched profile.
	 */
	private Message createMessage(ReceiveMsgInfo receiveMsgInfo,
			UpdateDBInfo.Customers customers) {
		Message message = new Message();
		message.setDoctorId(receiveMsgInfo.did);
		message.setCustomerId(customers.id);
		message.setCustomerName(customers.name);
		message.setCustomerAvatar(customers.avatar);
		message.setRecordContent(receiveMsgInfo.content);
		message.setTime(receiveMsgInfo.ts);
		message.setSendDirection(receiveMsgInfo.dir);
		message.setType(receiveMsgInfo.ty);
		message.setState(Constants.STATE_SEND_SUCCESS);
		message.setDeviceType(receiveMsgInfo.ter);
		message.setVersionCode(receiveMsgInfo.verCode);
		message.setId(receiveMsgInfo.id);
		message.setImageWidth(receiveMsgInfo.imgW);
		message.setImageHeight(receiveMsgInfo.imgH);
		message.setVoiceLength(receiveMsgInfo.voiceL);
		message.setCases(receiveMsgInfo.icase);
		message.setDes(receiveMsgInfo.des);
		return message;
	}

	/**
	 * Builds a new summary from the fetched profile. Unlike handleMsg, it also fills in nickname
	 * and remark name, and it takes the service end time from endTime rather than the pushed ste.
	 */
	private MessageRecords createMessageRecords(UpdateDBInfo.Customers customers, ReceiveMsgInfo receiveMsgInfo) {
		MessageRecords messageRecords = new MessageRecords();
		messageRecords.setAvatar(customers.avatar);
		messageRecords.setDoctorId(receiveMsgInfo.did);
		messageRecords.setTime(receiveMsgInfo.ts);
		messageRecords.setName(customers.name);
		messageRecords.setNickName(customers.nickname);
		messageRecords.setRemarkName(customers.remarkName);
		messageRecords.setServiceOutData(customers.endTime);
		messageRecords.setCustomerId(customers.id);
		if (receiveMsgInfo.dir == Constants.CUSTOMER_SEND) {
			messageRecords.setUnReadMessageCount(messageRecords.getUnReadMessageCount() + 1);
		} else {
			messageRecords.setUnReadMessageCount(messageRecords.getUnReadMessageCount());
		}
		messageRecords.setLastMessage(receiveMsgInfo.content);
		messageRecords.setType(receiveMsgInfo.ty);
		messageRecords.setLastUpdataTime(System.currentTimeMillis());
		return messageRecords;
	}

	/**
	 * The broadcast is always sent. A notification is posted only when all four tests pass: the
	 * chat screen is not in front of an unlocked device, the message was not sent by the doctor,
	 * the app is logged in, and more than 1000 ms have passed since the last notification. For
	 * example, two messages 400 ms apart give one notification and two broadcasts.
	 */
	private void notityUser(Context context, MessageRecords messageRecords,
			Message message) {
		if (!isTopActivity(context)
				&& message.getSendDirection() != Constants.DOCTOR_SEND
				&& IDRApplication.getInstance().isLogin() 
				&& System.currentTimeMillis() - SpUtils.getLong(mContext, "receiveMessageTime_doctor", 0L) > 1000L
				) {
			notification(context, messageRecords, message);	
			// The throttle time is saved in preferences, so it applies across all helper
			// instances.
			SpUtils.putLong(mContext, "receiveMessageTime_doctor", System.currentTimeMillis());
		}
		sendBroadCast(context, messageRecords, message);
	}

	private void notification(Context context, MessageRecords messageRecords,
			Message message) {
		
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		String remarkName;
		// The remark name is preferred for the notification title, with the record's name as the
		// fallback.
		if(!StringUtils.isEmpty(messageRecords.getRemarkName())){
			remarkName = messageRecords.getRemarkName();
		}else{
			remarkName = messageRecords.getName();
		}
		// Any type not listed below leaves the ticker, title and text unset.
		if (message.getType().equals("text")) {
			builder.setTicker(remarkName + " : "
					+ message.getRecordContent());
			builder.setContentTitle(remarkName);
			builder.setContentText(message
					.getRecordContent());
		} else if (message.getType().equals("png")
				|| message.getType().equals("jpg")
				|| message.getType().equals("gif")) {
			// Image, voice, case, service purchase, refund request and unknown messages show a
			// fixed bracketed label instead of their content.
			builder.setTicker(remarkName + " : [图片]");
			builder.setContentTitle(remarkName);
			builder.setContentText("[图片]");
		} else if (message.getType().equals("amr")) {
			builder.setTicker(remarkName + " : [语音]");
			builder.setContentTitle(remarkName);
			builder.setContentText("[语音]");
		} else if (message.getType().equals("icase")) {
			builder.setTicker(remarkName + " : [病案]");
			builder.setContentTitle(remarkName);
			builder.setContentText("[病案]");
		} else if (message.getType().equals("service")) {
			builder.setTicker(remarkName + " : [购买服务]");
			builder.setContentTitle(remarkName);
			builder.setContentText("[购买服务]");
		} else if (message.getType().equals("request_refund")) {
			builder.setTicker(remarkName + " : [申请退款]");
			builder.setContentTitle(remarkName);
			builder.setContentText("[申请退款]");
		} else if (message.getType().equals("unknown")) {
			builder.setTicker(remarkName + " : [未知消息]");
			builder.setContentTitle(remarkName);
			builder.setContentText("[未知消息]");
		}

		// Tapping the notification opens the chat screen for this customer. The remarkName extra
		// is an empty string when there is none.
		Intent intent = new Intent(context,
				DoctorInterrogationActivity.class);
		intent.putExtra("customerId", message.getCustomerId());
		intent.putExtra("name", message.getCustomerName());
		if(!StringUtils.isEmpty(messageRecords.getRemarkName())){
			intent.putExtra("remarkName", messageRecords.getRemarkName());
		}else{
			intent.putExtra("remarkName", "");
		}
		intent.putExtra("avatar", message.getCustomerAvatar());
		builder.setSmallIcon(R.drawable.logo);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		// The sound is addressed as an android.resource URI that points at the app's raw resource
		// by its numeric id.
		Uri notificationSound = Uri.parse("android.resource://"
				+ context.getPackageName() + "/" + R.raw.receive_message);
		builder.setSound(notificationSound);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// whose extras are replaced by the latest customer's.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.getNotification();
		// Notification id 0 means each new notification replaces the previous one, so only the
		// most recent message stays visible.
		mNotificationManager.notify(0, notification);
	}

	/**
	 * The broadcast is limited to this app's package and carries the customer id, message id and
	 * type so that listeners can refresh.
	 */
	private void sendBroadCast(Context context, MessageRecords messageRecords,
			Message message) {
		Intent intent = new Intent();
		intent.setAction("cn.mivevex.customer.ACTION_CHAT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("customerId", message.getCustomerId());
		intent.putExtra("messageId", message.getId());
		intent.putExtra("type", message.getType());
		context.sendBroadcast(intent);
	}

	/** 未锁屏且问诊聊天页面在最前台 */
	private boolean isTopActivity(Context context) {
		boolean isTop = false;
		KeyguardManager mKeyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// A locked screen always counts as the chat screen not being in front.
		if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
			isTop = false;
		} else {
			// The check compares only the class name of the top activity in the most recent task;
			// it does not compare which customer that screen shows.
			String topActivityName = "cn.mivevex.doctor.view.DoctorInterrogationActivity";
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
					.getRunningTasks(1);
			if (runningTaskInfos.size() > 0
					&& topActivityName.equals(runningTaskInfos.get(0).topActivity
							.getClassName())) {
				isTop = true;
			}
		}
		return isTop;
	}

}
