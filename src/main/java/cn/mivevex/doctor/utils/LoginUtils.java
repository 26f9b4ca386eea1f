/*
 * Runs background syncs against the server after login and stores the results locally: a re-login
 * with saved credentials, the push-id upload, the drug catalogue refresh, the push alias, the
 * conversation list and the offline messages. The managers, the Gson instance and the database
 * services are static fields. Each is created on first use and then shared by every method. In the
 * chat path, getMessageRecords comes first: only after it replaces the stored conversation list
 * does it call getOfflineMessage, which reads those rows for names, avatars and unread counts.
 * Three methods retry on failure through one shared counter.
 */
package cn.mivevex.doctor.utils;

import android.content.Context;

import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.app.ResultCode;
import cn.mivevex.doctor.db.DrugsDBService;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.manager.ChatManager;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.AllDrugsInfo;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.mode.DrugList;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageInfo;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.mode.MsgInfo;
import cn.mivevex.doctor.net.IRequestListener;

import com.google.gson.Gson;

import io.yunba.android.manager.YunBaManager;

import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
	public static UserManager userManager;
	public static Gson gson;
	public static ChatManager chatManager;
	public static MessageRecordsDBService recordsDBService;
	public static MessagesDBService messageDBService;

	/**
	 * Shared by updateJGRegistrationId, getAllDrugsInfo and setAlias. It starts at 1 and a retry
	 * happens only while it is below 5, so the three methods together get at most four retries.
	 * Nothing here resets it.
	 */
	static int maxCount = 1;
	/**
	 * Highest message id already stored locally, sent as the starting point of the next offline
	 * fetch. It is 0 in a fresh process and keeps its previous value when the Message table does
	 * not exist yet.
	 */
	private static int messageId = 0;

	/**
	 * Logs in again with the user name, password and token saved in preferences. The password is
	 * encrypted with the saved token before it is sent. The request is asynchronous, so login
	 * state is not updated when this method returns.
	 */
	public static void login(final Context context) {
		if (userManager == null) {
			userManager = new UserManager(context);
		}

		String userName = SpUtils.getString(context, "username", "");
		String password = SpUtils.getString(context, "password", "");
		String token = SpUtils.getString(context, "token", "");
		String encryptPwd = MivevexEncrypt.encrypt(password, token);

		userManager.login(userName, encryptPwd, false, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				try {
					if (new JSONObject(result).getInt("code") != ResultCode.SUCCESS) {
						// 4012/4002/2003 also arrive here: not logged in again
						return;
					}
				} catch (JSONException e) {
					return;
				}
				// Only a success code reaches this point: the application is marked logged in and
				// the parsed doctor profile is stored.
				IDRApplication.getInstance().setLogin(true);
				if (gson == null) {
					gson = new Gson();
				}
				DoctorInfo userInfo = gson.fromJson(result, DoctorInfo.class);
				IDRApplication.getInstance().setDoctor(userInfo);

				// 时间token
				String tokenStr = "";
				// The token sits at data.token.token. If any level is missing, tokenStr stays
				// empty, the check below fails and the saved token is kept.
				try {
					tokenStr = new JSONObject(result).getJSONObject("data")
							.getJSONObject("token").getString("token");
				} catch (Exception e) {
				}
				if (!"".equals(tokenStr) && tokenStr.length() > 0) {
					SpUtils.putString(context, "token", tokenStr);
					IDRApplication.getInstance().setToken(tokenStr);
				}
			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}

	/**
	 * @Description 极光推送接口，上传PushId
	 * @param context
	 * @param pushId
	 * @return void
	 */
	public static void updateJGRegistrationId(final Context context,
			final String pushId) {
		// Uploads the registration id saved in preferences, not the pushId argument. pushId only
		// decides whether an upload is needed, and a blank saved id means there is nothing to
		// upload.
		final String rePushId = SpUtils
				.getString(context, "jgregistrationid", "");
		if (StringUtils.isEmpty(rePushId)) {
			return;
		}
		if (!rePushId.equals(pushId)) {

			if (userManager == null) {
				userManager = new UserManager(context);
			}
			userManager.uploadPushId(rePushId, new IRequestListener() {

				@Override
				public void onSuccess(String result) {
				}

				@Override
				public boolean onError(String error) {
					// Retries with the same arguments while the shared maxCount is below 5. A
					// successful upload needs no handling.
					if (maxCount < 5) {
						updateJGRegistrationId(context, pushId);
						maxCount++;
					}
					return false;
				}

			});
		}
	}

	/**
	 * 
	 * @Description 获取药品信息
	 * @param context
	 * @return void
	 */
	public static void getAllDrugsInfo(final Context context) {
		// The catalogue version held locally, 0 before the first sync. It is sent with the
		// request.
		final int norder = SpUtils.getInt(context, "norder", 0);
		if (userManager == null) {
			userManager = new UserManager(context);
		}
		userManager.updateDrugFile(norder, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				final AllDrugsInfo allDrugsInfo = gson.fromJson(result,
						AllDrugsInfo.class);
				if (allDrugsInfo.code == ResultCode.SUCCESS) {

					try {
						// The returned maxOrder becomes the norder of the next request. It is
						// saved before the background thread rewrites the table.
						int maxOrder = new JSONObject(result)
								.getJSONObject("data").getInt("maxOrder");
						SpUtils.putInt(context, "norder", maxOrder);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Database work runs off the callback thread. The whole DrugList table is
					// replaced by the received list: the table is created first if it is missing,
					// otherwise it is emptied.
					new Thread(new Runnable() {

						@Override
						public void run() {
							DrugsDBService dbService = new DrugsDBService(
									IDRApplication.getInstance());
							if (!dbService.isExist(DrugList.class)) {

								dbService.createTable(DrugList.class);
								dbService.insert(allDrugsInfo.data.drugList);
							} else {
								dbService.delete(DrugList.class, null);
								dbService.insert(allDrugsInfo.data.drugList);

							}
						}
					}).start();
				}
			}

			@Override
			public boolean onError(String error) {
				// A failed request re-runs the whole method, which rereads norder, under the
				// shared retry limit.
				if (maxCount < 5) {
					getAllDrugsInfo(context);
					maxCount++;
				}
				return false;
			}
		});
	}

	/**
	 * @Description 云巴接口设置别名
	 * @param context
	 * @param doctorId
	 * @return void
	 */
	public static void setAlias(final Context context, final int doctorId) {
		// Registers the push alias "alias_" followed by the doctor id, so doctor 42 becomes
		// alias_42. Failures retry under the shared maxCount limit.
		YunBaManager.setAlias(context, "alias_" + doctorId,
				new IMqttActionListener() {

					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						if (maxCount < 5) {

							setAlias(context, doctorId);
							maxCount++;
						}
					}

				});
	}

	/**
	 * @Description 获得聊天记录
	 * @return void
	 */
	public static void getMessageRecords(final Context context,
			final int doctorId) {
		// Fetches the conversation list and makes it the whole local list, keeping the unread
		// counts that exist only locally.
		if (chatManager == null) {
			chatManager = new ChatManager(context);
		}
		if (recordsDBService == null) {
			recordsDBService = new MessageRecordsDBService(
					IDRApplication.getInstance());
		}
		recordsDBService.createTable(MessageRecords.class);
		chatManager.getMessageRecords(1, 500, new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				MsgInfo msgInfo = gson.fromJson(result, MsgInfo.class);
				List<MessageRecords> messageRecords = msgInfo.data.messages;
				// A missing or empty list returns early: the stored conversations stay as they are
				// and offline messages are not fetched.
				if (messageRecords == null || messageRecords.size() == 0) {
					return;
				} else {
					// Each incoming row is matched to its stored row by doctorId and customer id
					// and copies that unread count before the table is wiped. It is also stamped
					// with the current clock as its update time.
					for (int i = 0; i < messageRecords.size(); i++) {
						MessageRecords records = recordsDBService.findById(
								MessageRecords.class, doctorId, messageRecords
										.get(i).getCustomerId());
						if (records != null) {
							messageRecords.get(i).setUnReadMessageCount(
									records.getUnReadMessageCount());
						}
						messageRecords.get(i).setLastUpdataTime(
								System.currentTimeMillis());
					}
					// Delete-then-insert replaces the table. Offline messages are fetched only
					// afterwards, so they are matched against the new rows.
					recordsDBService.delete(MessageRecords.class, null);
					recordsDBService.insert(messageRecords);
					getOfflineMessage(context, doctorId);

				}

			}

			@Override
			public boolean onError(String error) {
				return false;
			}

		});

	}

	/**
	 * @Description 获取离线消息列表
	 * @param context
	 * @return void
	 */
	private static void getOfflineMessage(final Context context,
			final int doctorId) {
		if (chatManager == null) {
			chatManager = new ChatManager(context);
		}
		if (recordsDBService == null) {
			recordsDBService = new MessageRecordsDBService(
					IDRApplication.getInstance());
		}
		if (messageDBService == null) {
			messageDBService = new MessagesDBService(
					IDRApplication.getInstance());
		}
		// The starting id is read before createTable. On a first run there is no table, so
		// messageId keeps its previous value, 0 in a fresh process, and the fetch starts from
		// there.
		if (messageDBService.isExist(Message.class)) {
			messageId = messageDBService.findMaxMessageId(Message.class);
		}
		messageDBService.createTable(Message.class);

		chatManager.getMessageList(messageId, 1, 1, 1000,
				new IRequestListener() {
					@Override
					public void onSuccess(String result) {
						if (gson == null) {
							gson = new Gson();
						}
						MessageInfo messageInfo = gson.fromJson(result,
								MessageInfo.class);
						List<Message> messages = messageInfo.data.messages;
						if (messages == null || messages.size() == 0) {
							return;
						} else {
							// Messages already stored under their id are removed in place, and i
							// is stepped back so the element that shifts into slot i is not
							// skipped. Messages with customer id 0 stay in the list but get no
							// state, name or unread update.
							for (int i = 0; i < messages.size(); i++) {
								if (messageDBService.findByMessageId(
										Message.class, messages.get(i).getId())) {
									messages.remove(i);
									i--;
								} else if (messages.get(i).getCustomerId() != 0) {
									MessageRecords records = recordsDBService
											.findById(MessageRecords.class,
													doctorId, messages.get(i)
															.getCustomerId());
									if (records == null) {
										// No conversation with this patient yet: stored without name and avatar.
										messages.get(i).setState(Constants.STATE_SEND_SUCCESS);
										continue;
									}
									messages.get(i).setCustomerName(
											records.getName());
									messages.get(i).setCustomerAvatar(
											records.getAvatar());
									messages.get(i).setState(Constants.STATE_SEND_SUCCESS);
									// Unread counts rise only on an incremental fetch (messageId
									// not 0) and only while fewer than 100 messages remain in the
									// list. The list shrinks as duplicates are removed, so the
									// check uses its current size. For example, three new
									// customer-sent messages raise a count from 2 to 5.
									if (messageId != 0 && messages.size() < 100) {
										if (messages.get(i)
												.getSendDirection() == Constants.CUSTOMER_SEND) {
											records.setUnReadMessageCount(records
													.getUnReadMessageCount() + 1);
										} else {
											records.setUnReadMessageCount(records
													.getUnReadMessageCount());
										}
										recordsDBService.update(records);
									}
								}
							}
							// Inserts only the messages left after duplicate removal, including
							// those without a matching conversation.
							messageDBService.insert(messages);
						}
					}

					@Override
					public boolean onError(String error) {
						return false;
					}

				});

	}

}
