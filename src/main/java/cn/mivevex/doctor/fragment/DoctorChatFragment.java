/*
 * Runs the doctor's side of a one-to-one chat with one patient and reads that patient's id, name
 * and avatar from the hosting DoctorInterrogationActivity. Messages live in a local table through
 * MessagesDBService. The screen first shows a page from that table. When the table is empty, a
 * pull-to-refresh fetches the history from the server through ChatManager and stores it. Text,
 * image and voice sends share one path: build a Message in sending state, append it to the shown
 * list, insert it locally, send it, then mark it as sent with the server's id or as failed. A
 * receiver appends incoming messages for the same patient, and a popup keeps reusable phrases in
 * shared preferences joined by "###".
 */
package cn.mivevex.doctor.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.MessageListAdapter;
import cn.mivevex.doctor.adapter.SendLanguageAdapter;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.manager.ChatManager;
import cn.mivevex.doctor.manager.UpLoadImageManager;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageInfo;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetUtil;
import cn.mivevex.doctor.utils.KeyBoardUtils;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.CreateSendLanguageActivity;
import cn.mivevex.doctor.view.DoctorBillActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.UpdateSemeiographyActivity;
import cn.mivevex.doctor.view.widget.ListenerHeightChangeView;
import cn.mivevex.doctor.view.widget.RefreshListView;
import cn.mivevex.doctor.view.widget.TouchToSpeak;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenu;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuCreator;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuItem;
import cn.mivevex.doctor.view.widget.swipelist.SwipeMenuListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a DoctorInterrogationActivity, because initView, onActivityResult and
 * onContextItemSelected cast getActivity() to it. The fragment is its own listener for clicks,
 * keyboard state, refresh, text changes, finished voice recordings, phrase picks and resend
 * requests.
 */
public class DoctorChatFragment extends BaseFragment implements
		View.OnClickListener, ListenerHeightChangeView.KeyBoradStateListener, RefreshListView.IOnRefreshListener,
		TextWatcher, TouchToSpeak.SendVoiceMessageListener, AdapterView.OnItemClickListener,
		MessageListAdapter.SetOnReSendMessage {
	/**
	 * The list behind the adapter, put in display order by StringUtils.sortList. It stays null
	 * until a first load, send or broadcast, so each of those paths creates it when needed before
	 * appending.
	 */
	private List<Message> messages;
	/**
	 * Request codes for startActivityForResult, which onActivityResult switches on. The two
	 * send-language codes are also put in the intent as "type", so the phrase editor gets its mode
	 * from them.
	 */
	private static final int TAKE_PICTURE_REQUEST_CODE = 2;
	private static final int RESULT_LOAD_IMAGE = 1;
	public static final int ADD_SEND_LANGUAGE = 3;
	public static final int UPDATE_SEND_LANGUAGE = 4;
	public static final int ADD_CASE = 5;

	/**
	 * Fields marked ViewInject are bound by id from the inflated layout. initView dereferences
	 * every one of them, so they must be bound before onViewCreated runs.
	 */
	@ViewInject(R.id.activity_communication_foot1)
	private RelativeLayout foot1;
	@ViewInject(R.id.activity_communication_foot1_left)
	private ImageView leftButton;
	@ViewInject(R.id.activity_communication_foot1_right)
	private ImageView more;
	@ViewInject(R.id.activity_communication_send_messeng)
	private Button sendButton;
	@ViewInject(R.id.activity_communication_edittext)
	private EditText messageConent;
	@ViewInject(R.id.activity_communication_foot2)
	private LinearLayout foot2;
	@ViewInject(R.id.send_image)
	private LinearLayout sendImage;
	@ViewInject(R.id.send_pic)
	private LinearLayout sendPic;
	@ViewInject(R.id.send_language)
	private LinearLayout sendLanguage;
	@ViewInject(R.id.send_withdraw)
	private LinearLayout sendWithDraw;

	/**
	 * Pixel height of the extra menu panel foot2, re-read in toggleFootState before each show or
	 * hide. showFoot and hideFoot shift the input bar and the list by this amount.
	 */
	private int height;
	/**
	 * isFootShow tracks the panel. lastFootState records whether the panel was open when the
	 * keyboard came up, so it can reopen once the keyboard goes. isKeyShow tracks the keyboard.
	 * isFirstIn swallows the first keyboard-hidden callback.
	 */
	private boolean isFootShow = false;
	private boolean lastFootState = false;
	private boolean isKeyShow = false;
	private boolean isFirstIn = true;

	@ViewInject(R.id.activity_communication_main)
	private ListenerHeightChangeView main;
	private InputMethodManager inputMethodManager;

	@ViewInject(R.id.activity_communication_listview)
	private RefreshListView listView;
	/**
	 * Only the server fetch in OnRefresh uses these, so that single request asks for page 1 with
	 * up to 1000 messages.
	 */
	private int pageNO = 1;
	private int pageSize = 1000;
	private boolean isSpeak = false;
	/**
	 * Local reads take limit rows starting at row offset * limit. offset is 0 here and is only
	 * ever set back to 0, so those reads start at row 0 and take 10 rows.
	 */
	private int offset = 0;
	private int limit = 10;
	private PopupWindow pop;
	private SwipeMenuListView sendLanguageListView;
	private SendLanguageAdapter languageAdapter;
	private List<String> sendLanguagelist;
	private Button addLanguage;
	/**
	 * Set to "im_image" or "im_audio" just before each upload and passed to UpLoadImageManager
	 * with the file.
	 */
	private String uploadType = "";
	@ViewInject(R.id.activity_communication_tv)
	private TouchToSpeak touchToSpeak;
	private MessageRecordsDBService messageRecordsDBService;
	private MessageListAdapter messageListAdapter;
	private int customerId;
	private int doctorId;
	private String customerName;
	private String customerAvatar;
	private ChatManager manager;
	private MessageRecords messageRecords;
	private ChatBroadcastReceiver receiver;
	private MessageInfo messageInfo;
	private Gson gson;
	private MessagesDBService messagesDBService;
	private UpLoadImageManager upLoadManager;
	/**
	 * suffix is the extension of the local file being uploaded. For "/x/y/photo.jpg" it becomes
	 * "jpg". A path with no dot keeps the previous send's value, which starts as "png". type and
	 * url hold the extension and address from the latest upload answer. They are set in the upload
	 * callback and read again in the nested send callback.
	 */
	private String suffix = "png";
	private String type;
	private String url;
	private String fileName;

	@Override
	public ViewGroup onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflated with no parent, and the root is cast, so the layout's root element must be a
		// ListenerHeightChangeView.
		ListenerHeightChangeView view = (ListenerHeightChangeView) inflater.inflate(R.layout.fragment_doctor_chat, null);
		// Registered here and unregistered in onDestroy. These two calls must stay paired, or the
		// activity keeps a receiver that points at a destroyed fragment.
		receiver = new ChatBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.mivevex.customer.ACTION_CHAT");
		getActivity().registerReceiver(receiver, filter);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView() {
		// Falls back to -1 when no doctor id is stored. Every query, message and conversation
		// record in this class is keyed by this value.
		doctorId = SpUtils.getInt(getActivity(), "doctorid", -1);
		leftButton.setOnClickListener(this);
		customerId = ((DoctorInterrogationActivity) getActivity()).getCustomerId();
		customerName = ((DoctorInterrogationActivity) getActivity()).getCustomerName();
		customerAvatar = ((DoctorInterrogationActivity) getActivity()).getCustomerAvatar();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		more.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		sendImage.setOnClickListener(this);
		sendPic.setOnClickListener(this);
		sendLanguage.setOnClickListener(this);
		sendWithDraw.setOnClickListener(this);
		main.setKeyBordStateListener(this);
		listView.setOnRefreshListener(this);
		messageConent.addTextChangedListener(this);
		touchToSpeak.setOnSendVoiceMessage(this);
		// The list's footer is removed. Older messages load only through the pull-down refresh.
		listView.removeFootView();
		messagesDBService = new MessagesDBService(IDRApplication.getInstance());
		// The table is created before the first read below.
		messagesDBService.createTable(Message.class);
		// Reads up to limit (10) rows ordered on "time", starting at row offset * limit = 0.
		messages = messagesDBService.findAll(Message.class, doctorId, customerId, "time", true, limit, offset * limit);
		// With nothing stored, no adapter is set here. A later send or broadcast creates one, and
		// a pull-to-refresh fetches the history from the server.
		if (messages != null && messages.size() != 0) {
			messages = StringUtils.sortList(messages);
			messageListAdapter = new MessageListAdapter(getActivity(), messages, this, customerAvatar);
			listView.setAdapter(messageListAdapter);
			// Scrolls to the last row, so the newest message is visible on entry.
			listView.setSelection(messages.size() - 1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void OnRefresh() {
		if (messages != null && messages.size() != 0) {
			// Skips every row shown, messages sent or received here included, so no shown row is read again.
			List<Message> msgList = messagesDBService.findAll(Message.class, doctorId, customerId, "time", true, limit, messageListAdapter.getCount());
			// The header is closed before the result is checked, so it also closes when no older
			// rows remain.
			listView.onRefreshComplete();
			if (msgList != null && msgList.size() != 0) {
				msgList = StringUtils.sortList(msgList);
				// addFirstData puts the older page above the rows already shown.
				messageListAdapter.addFirstData(msgList);
			}
		} else {
			manager = new ChatManager(getActivity());
			manager.getMessageList(customerId, pageNO, pageSize, new IRequestListener() {

				@Override
				public void onSuccess(String result) {
					listView.onRefreshComplete();
					gson = new Gson();
					// The response is parsed with Gson, and the messages are read from
					// data.messages.
					messageInfo = gson.fromJson(result, MessageInfo.class);
					List<Message> addMessages = messageInfo.data.messages;
					if (addMessages != null && addMessages.size() != 0) {
						// Each server message gets this patient's name and avatar and is marked as
						// sent before storage, so it displays like a delivered local message.
						for (int i = 0; i < addMessages.size(); i++) {
							Message message = addMessages.get(i);
							message.setCustomerName(customerName);
							message.setCustomerAvatar(customerAvatar);
							message.setState(Constants.STATE_SEND_SUCCESS);
						}
						messagesDBService.insert(addMessages);
						// The page is re-read from the table instead of showing addMessages
						// directly, so it comes from the same query as initView: the first limit
						// rows.
						messages = messagesDBService.findAll(Message.class, doctorId, customerId, "time", true, limit, offset * limit);
						if (messages != null && messages.size() != 0) {
							messages = StringUtils.sortList(messages);
							// A new adapter replaces any earlier one, and the view scrolls to the
							// last row.
							messageListAdapter = new MessageListAdapter(getActivity(), messages, DoctorChatFragment.this, customerAvatar);
							listView.setAdapter(messageListAdapter);
							listView.setSelection(messages.size() - 1);
						}
					}

				}

				@Override
				public boolean onError(String error) {
					listView.onRefreshComplete();
					return false;
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_communication_foot1_left:
			// Switches between voice and text input. While in voice mode the button shows the
			// keyboard icon, and the center area follows through toggleCenter.
			isSpeak = !isSpeak ? true : false;
			if (isSpeak) {
				leftButton.setBackgroundResource(R.drawable.communication_keyborad);
			} else {
				leftButton.setBackgroundResource(R.drawable.icon_speak);
			}
			toggleCenter(isSpeak);
			break;
		case R.id.activity_communication_foot1_right:
			// If the keyboard is up, it is closed first. When the panel was open before the
			// keyboard (lastFootState), stateChange reopens it once the keyboard hides, so
			// toggling here too would close it again. Otherwise the toggle opens it now.
			if (isKeyShow) {
				KeyBoardUtils.closeKeybord(messageConent, getActivity());
				isKeyShow = false;
				if (!lastFootState) {
					toggleFootState();
				}
			} else {
				toggleFootState();
			}
			break;
		case R.id.activity_communication_send_messeng:
			// The checks run in order: empty text, then more than 200 characters (counted as Java
			// chars), then network. Each failure only shows a toast, and the text stays in the
			// box.
			if (StringUtils.isEmpty(messageConent.getText().toString())) {
				ToastUtils.show(getActivity(), "请输入发送内容");
			} else if (messageConent.getText().toString().length() > 200) {
				ToastUtils.show(getActivity(), "发送内容不能超过200个字");
			} else {
				if (!NetUtil.isNetworkConnected(getActivity())) {
					ToastUtils.show(getActivity(), "请检查网络连接");
				} else {
					sendTextMessage(messageConent.getText().toString());
				}

			}
			break;

		case R.id.send_image:
			// Opens the gallery picker. The chosen image arrives in onActivityResult under
			// RESULT_LOAD_IMAGE.
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);

			break;
		case R.id.send_pic:
			// Nothing happens unless external storage is mounted. fileName is set before launch
			// because the camera writes to that path and the result branch reads it back, for
			// example IMG_PATH + "/" + current millis + ".png".
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				fileName = Constants.IMG_PATH + "/" + System.currentTimeMillis() + ".png";
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
				startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
			}
			break;
		case R.id.send_language:
			showPopwindow();
			break;
		case R.id.send_withdraw:
			// Opens the bill screen for the current patient.
			Intent intent = new Intent(getActivity(), DoctorBillActivity.class);
			intent.putExtra("customerId", customerId);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Marks the shown copy and the stored row as failed. The stored row is found by doctor id and
	 * the message's time, so a message's time must not change after it is inserted.
	 */
	private void sendFail(Message sendMessageContent) {
		sendMessageContent.setState(Constants.STATE_SEND_FAIL);
		messageListAdapter.notifyDataSetChanged();
		Message updateMessage = messagesDBService.findById(Message.class, doctorId, Long.valueOf(sendMessageContent.getTime()));
		updateMessage.setState(Constants.STATE_SEND_FAIL);
		messagesDBService.update(updateMessage);
	}

	private void sendTextMessage(final String content) {
		// The ChatManager is created on first use and shared by all sends. OnRefresh's server
		// branch replaces it with a new one.
		if (manager == null) {
			manager = new ChatManager(getActivity());
		}
		
		// createMessage stamps the current time. The success and failure callbacks later use that
		// time to find the stored row.
		final Message sendMessageContent = createMessage(content, "text");
		
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		
		// The message is appended before any network call, so it shows at once in sending state.
		messages.add(sendMessageContent);
		
		// When nothing was loaded yet, the adapter is created here, over the list that now holds
		// the first message.
		if (messageListAdapter == null) {
			messageListAdapter = new MessageListAdapter(getActivity(), messages, this, customerAvatar);
			listView.setAdapter(messageListAdapter);
		}
		messageListAdapter.notifyDataSetChanged();
		// The input is cleared as soon as the message is queued. If the send fails, the text is
		// still in the list entry for a resend.
		messageConent.setText("");
		listView.setSelection(messageListAdapter.getCount() - 1);
		// Inserted before the request, so that either callback can find the row by its time.
		messagesDBService.insert(sendMessageContent);
		
		manager.sendMessage(Constants.TERMINAL, IDRApplication.APP_VERSION_CODE, customerId, content, "text", new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				if (messageRecordsDBService == null) {
					messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
				}
				// Keeps one conversation record per doctor and patient. It is created from this
				// message if missing, otherwise updated with the time, the last message and the
				// type.
				messageRecords = messageRecordsDBService.findById(MessageRecords.class, doctorId, customerId);
				if (messageRecords == null) {
					messageRecords = createMessageRecords(content, "text");
					messageRecordsDBService.insert(messageRecords);
				} else {
					messageRecords.setTime(System.currentTimeMillis());
					messageRecords.setLastMessage(content);
					messageRecords.setType("text");
					messageRecordsDBService.update(messageRecords);
				}
				// The shown copy is marked as sent before the reply is parsed. If the reply lacks
				// data.messageId, the JSONException is only printed: the list is not refreshed and
				// the stored row keeps its sending state.
				sendMessageContent.setState(Constants.STATE_SEND_SUCCESS);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// For a reply {"data":{"messageId":42}}, both the shown copy and the stored
					// row get id 42 and the sent state.
					int messageId = jsonObject.getJSONObject("data").getInt("messageId");
					sendMessageContent.setId(messageId);
					messageListAdapter.notifyDataSetChanged();
					Message updateMessage = messagesDBService.findById(Message.class, doctorId, Long.valueOf(sendMessageContent.getTime()));
					updateMessage.setState(Constants.STATE_SEND_SUCCESS);
					updateMessage.setId(messageId);
					messagesDBService.update(updateMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public boolean onError(String error) {
				sendFail(sendMessageContent);
				return false;
			}
		});
	}

	/**
	 * Builds a new conversation record for the current patient. The unread count is one more than
	 * a new record's default. The time and the last-update time are both set to now.
	 */
	private MessageRecords createMessageRecords(String content, String type) {
		MessageRecords messageRecords = new MessageRecords();
		messageRecords.setAvatar(customerAvatar);
		messageRecords.setDoctorId(doctorId);
		messageRecords.setTime(System.currentTimeMillis());
		messageRecords.setName(customerName);
		messageRecords.setCustomerId(customerId);
		messageRecords.setUnReadMessageCount(messageRecords.getUnReadMessageCount() + 1);
		messageRecords.setLastMessage(content);
		messageRecords.setType(type);
		messageRecords.setLastUpdataTime(System.currentTimeMillis());
		return messageRecords;
	}

	/**
	 * Builds an outgoing message from the doctor, in sending state, stamped with the current time.
	 * Callers pass type "text", "png" or "amr". For images, content is "file:/" plus the path,
	 * which reSendMessage strips off again.
	 */
	private Message createMessage(String content, String type) {
		Message message = new Message();
		message.setDoctorId(doctorId);
		message.setCustomerId(customerId);
		message.setCustomerName(customerName);
		message.setCustomerAvatar(customerAvatar);
		message.setRecordContent(content);
		message.setTime(System.currentTimeMillis());
		message.setSendDirection(Constants.DOCTOR_SEND);
		message.setType(type);
		message.setState(Constants.STATE_SENDING);
		message.setDeviceType(Constants.TERMINAL);
		message.setVersionCode(IDRApplication.APP_VERSION_CODE);
		return message;
	}

	/**
	 * Voice mode hides the text box and the send button. Text mode shows the send button only when
	 * the box has text, the same rule afterTextChanged applies.
	 */
	private void toggleCenter(boolean isSpeak) {
		if (isSpeak) {
			messageConent.setVisibility(View.GONE);
			touchToSpeak.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.GONE);
		} else {
			messageConent.setVisibility(View.VISIBLE);
			touchToSpeak.setVisibility(View.GONE);
			if (messageConent.getText().toString().length() == 0) {
				sendButton.setVisibility(View.GONE);
			} else {
				sendButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void toggleFootState() {
		// The panel height is read from dimens on each toggle. isFootShow then picks show or hide.
		height = (int) getResources().getDimension(R.dimen.communication_menu_height);
		if (!isFootShow) {
			showFoot();
		} else {
			hideFoot();
		}
	}

	/**
	 * The panel fades in and slides from +height to 0 while the input bar and the list move up by
	 * height. With a 200 px panel, foot1 ends at translationY -200. Durations of 5 to 50 ms make
	 * this almost instant.
	 */
	public void showFoot() {
		foot2.setVisibility(View.VISIBLE);
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", height, 0);
		PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1f);
		ObjectAnimator.ofPropertyValuesHolder(foot2, pvhAlpha).setDuration(50).start();
		ObjectAnimator.ofPropertyValuesHolder(foot2, pvhY).setDuration(10).start();
		ObjectAnimator ani = ObjectAnimator.ofFloat(foot1, "translationY", 0, -height);
		ani.setDuration(5);
		ani.start();
		ani = ObjectAnimator.ofFloat(listView, "translationY", 0, -height);
		ani.setDuration(5);
		ani.start();
		isFootShow = true;
	}

	/**
	 * Reverses showFoot: the bar and the list return to 0, and the panel slides down by height and
	 * fades. The panel is set to GONE right after these animations start.
	 */
	public void hideFoot() {
		ObjectAnimator ani = ObjectAnimator.ofFloat(foot1, "translationY", -height, 0);
		ani.setDuration(5);
		ani.start();
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, height);
		PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0.0f);
		ObjectAnimator.ofPropertyValuesHolder(foot2, pvhY).setDuration(10).start();
		ObjectAnimator.ofPropertyValuesHolder(foot2, pvhAlpha).setDuration(50).start();
		ani = ObjectAnimator.ofFloat(listView, "translationY", -height, 0);
		ani.setDuration(5);
		ani.start();
		isFootShow = false;
		foot2.setVisibility(View.GONE);

	}

	@Override
	public void stateChange(int state) {
		switch (state) {
		case 0:
			if (isFirstIn) {
				isFirstIn = false;
			} else {
				// isKeyShow is cleared only when the input method manager reports no active input.
				if (!inputMethodManager.isActive()) {
					isKeyShow = false;
				}
				// Reopens the panel that stateChange closed when the keyboard came up.
				if (lastFootState) {
					foot2.setVisibility(View.VISIBLE);
					toggleFootState();
				}

			}

			break;

		case 1:
			// Scrolls to the newest message when the keyboard opens.
			if (messages != null) {
				listView.setSelection(messages.size() - 1);
			}
			// The panel is hidden while the keyboard is up. lastFootState records whether it had
			// been open, so it can be restored.
			foot2.setVisibility(View.GONE);
			isKeyShow = true;
			if (isFootShow) {
				lastFootState = true;
				toggleFootState();
			} else {
				lastFootState = false;
			}

			break;
		}
	}

	/**
	 * Returns true only when neither the keyboard nor the panel was open, after stopping any sound
	 * the adapter is playing. Otherwise it closes whichever is open and returns false.
	 */
	public boolean backPress() {
		if (!isKeyShow && !isFootShow) {
			if (messageListAdapter != null) {
				messageListAdapter.stopSound();
			}
			return true;
		} else {
			if (isKeyShow) {
				KeyBoardUtils.closeKeybord(messageConent, getActivity());
				isKeyShow = false;
			}
			if (isFootShow) {
				toggleFootState();
			}
			return false;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.toString().length() == 0) {
			sendButton.setVisibility(View.GONE);
		} else {
			sendButton.setVisibility(View.VISIBLE);
		}
		if (s.toString().length() > 200) {
			ToastUtils.show(getActivity(), "发送内容不能超过200个字");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			// The gallery Uri is turned into a file path through the MediaStore DATA column,
			// because the upload needs a File.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			// A picker may answer with no cursor or no row; then nothing is sent.
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			sendImageMessage(picturePath);
		} else if (requestCode == TAKE_PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The camera result intent is not read. The photo is at the fileName chosen in
			// onClick.
			if (!StringUtils.isEmpty(fileName)) {
				sendImageMessage(fileName);
			}

		} else if (requestCode == ADD_SEND_LANGUAGE && resultCode == Activity.RESULT_OK && data != null) {
			String content = data.getStringExtra("content");
			// If the popup had no phrases, the list and adapter are created here. In preferences
			// the new phrase goes first: "A###B" plus "C" gives "C###A###B". With nothing stored,
			// the value becomes "C###", and Java's split drops the trailing empty part, so it
			// reads back as ["C"].
			if (languageAdapter == null) {
				sendLanguagelist = new ArrayList<String>();
				sendLanguagelist.add(content);
				languageAdapter = new SendLanguageAdapter(getActivity(), sendLanguagelist);
				sendLanguageListView.setAdapter(languageAdapter);
			} else {
				languageAdapter.addData(content);
			}

			SpUtils.putString(getActivity(), "send_language", content + "###" + SpUtils.getString(getActivity(), "send_language", ""));
		} else if (requestCode == UPDATE_SEND_LANGUAGE && resultCode == Activity.RESULT_OK && data != null) {
			String content = data.getStringExtra("content");
			// The phrase at position is replaced in place, then the whole list is joined again
			// with "###".
			int position = data.getIntExtra("position", -1);
			sendLanguagelist.remove(position);
			sendLanguagelist.add(position, content);
			languageAdapter.notifyDataSetChanged();
			String str = "";
			// Joins with "###" between items and none after the last: ["A", "B"] gives "A###B".
			for (int i = 0; i < sendLanguagelist.size(); i++) {
				if (i == sendLanguagelist.size() - 1) {
					str += sendLanguagelist.get(i);
				} else {
					str += sendLanguagelist.get(i) + "###";
				}
			}
			SpUtils.putString(getActivity(), "send_language", str);

		} else if ((requestCode == ADD_CASE && resultCode == Constants.ADDCASETRACE && data != null) || resultCode == Constants.UPDATECASETRACE) {
			((DoctorInterrogationActivity) getActivity()).showCaseFrament();
		}
	}

	@SuppressWarnings("deprecation")
	private void sendImageMessage(final String picturePath) {
		if (manager == null) {
			manager = new ChatManager(getActivity());
		}
		
		// Stored and shown with a "file:/" prefix and type "png", whatever the file's real format.
		final Message sendMessageContent = createMessage("file:/" + picturePath, "png");
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		messages.add(sendMessageContent);
		if (messageListAdapter == null) {
			messageListAdapter = new MessageListAdapter(getActivity(), messages, this, customerAvatar);
			listView.setAdapter(messageListAdapter);
		}
		messageListAdapter.notifyDataSetChanged();
		listView.setSelection(messageListAdapter.getCount() - 1);
		offset = 0;
		messagesDBService.insert(sendMessageContent);
		
		// Decoding with inJustDecodeBounds reads only the size and allocates no pixels.
		// BitmapFactory sets both sizes to -1 when the file cannot be decoded.
		final float width, height;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);
		width = options.outWidth;
		height = options.outHeight;
		File file = new File(picturePath);
		int lastLenght = picturePath.lastIndexOf(".");
		if (lastLenght != -1) {
			suffix = picturePath.substring(lastLenght + 1, picturePath.length());
		}

		uploadType = "im_image";
		// The image uploader is created once and kept in a field. Voice sends create their own.
		if (upLoadManager == null) {
			upLoadManager = new UpLoadImageManager(getActivity());
		}
		upLoadManager.uploadFileNoDialog(suffix, uploadType, file, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				try {
					// The "data" field is read as a string and parsed again as JSON. Any exception
					// here marks the message as failed and stops before the second stage.
					JSONObject root = new JSONObject(result);
					JSONObject data = new JSONObject(root.getString("data"));
					url = data.getString("url");
				} catch (Exception e) {
					e.printStackTrace();
					sendFail(sendMessageContent);
					return;
				}
				// Takes the extension of the uploaded url: ".../a/b.jpg" gives "jpg". A url with
				// no dot keeps the type from the previous upload.
				int last = url.lastIndexOf(".");
				if (last != -1) {
					type = url.substring(last + 1, url.length());
				}
				manager.sendImageMessage(Constants.TERMINAL, IDRApplication.APP_VERSION_CODE, customerId, url, type, width, height, new IRequestListener() {

					@Override
					public void onSuccess(String result) {
						if (messageRecordsDBService == null) {
							messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
						}
						messageRecords = messageRecordsDBService.findById(MessageRecords.class, doctorId, customerId);
						if (messageRecords == null) {
							// The conversation record shows the uploaded url as its last message
							// and the url's extension as its type.
							messageRecords = createMessageRecords(url, type);
							messageRecordsDBService.insert(messageRecords);
						} else {
							messageRecords.setTime(System.currentTimeMillis());
							messageRecords.setLastMessage(url);
							messageRecords.setType(type);
							messageRecordsDBService.update(messageRecords);
						}
						sendMessageContent.setState(Constants.STATE_SEND_SUCCESS);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int messageId = jsonObject.getJSONObject("data").getInt("messageId");
							sendMessageContent.setId(messageId);
							messageListAdapter.notifyDataSetChanged();
							Message updateMessage = messagesDBService.findById(Message.class, doctorId, Long.valueOf(sendMessageContent.getTime()));
							updateMessage.setState(Constants.STATE_SEND_SUCCESS);
							updateMessage.setId(messageId);
							messagesDBService.update(updateMessage);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public boolean onError(String error) {
						sendFail(sendMessageContent);
						return false;
					}
				});
			}

			@Override
			public boolean onError(String error) {
				sendFail(sendMessageContent);
				return false;
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void sendVoiceMessage(final String content, final Long sendTime, final float voiceLenght) {
		if (manager == null) {
			manager = new ChatManager(getActivity());
		}
		final Message sendMessageContent = createMessage(content, "amr");
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		messages.add(sendMessageContent);
		if (messageListAdapter == null) {
			messageListAdapter = new MessageListAdapter(getActivity(), messages, this, customerAvatar);
			listView.setAdapter(messageListAdapter);
		}
		messageListAdapter.notifyDataSetChanged();
		listView.setSelection(messageListAdapter.getCount() - 1);
		offset = 0;
		sendMessageContent.setVoiceLength(voiceLenght);
		// The recording's time replaces createMessage's timestamp before the insert, so later
		// lookups by time find this row.
		sendMessageContent.setTime(sendTime);
		messagesDBService.insert(sendMessageContent);
		File file = new File(content);
		int lastLenght = content.lastIndexOf(".");
		if (lastLenght != -1) {
			suffix = content.substring(lastLenght + 1, content.length());
		}
		uploadType = "im_audio";
		// A fresh uploader is made for each voice send.
		UpLoadImageManager upLoadManager = new UpLoadImageManager(getActivity());
		upLoadManager.uploadFileNoDialog(suffix, uploadType, file, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject root = new JSONObject(result);
					JSONObject data = new JSONObject(root.getString("data"));
					url = data.getString("url");
				} catch (Exception e) {
					e.printStackTrace();
					sendFail(sendMessageContent);
					return;
				}
				int last = url.lastIndexOf(".");
				if (last != -1) {
					type = url.substring(last + 1, url.length());
				}
				manager.sendVoiceMessage(Constants.TERMINAL, IDRApplication.APP_VERSION_CODE, customerId, url, type, voiceLenght, new IRequestListener() {

					@Override
					public void onSuccess(String result) {
						if (messageRecordsDBService == null) {
							messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
						}
						messageRecords = messageRecordsDBService.findById(MessageRecords.class, doctorId, customerId);
						if (messageRecords == null) {
							messageRecords = createMessageRecords(url, type);
							messageRecordsDBService.insert(messageRecords);
						} else {
							// The record's time is the recording time, not the time of the reply.
							messageRecords.setTime(sendTime);
							messageRecords.setLastMessage(url);
							messageRecords.setType(type);
							messageRecordsDBService.update(messageRecords);
						}
						sendMessageContent.setState(Constants.STATE_SEND_SUCCESS);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int messageId = jsonObject.getJSONObject("data").getInt("messageId");
							sendMessageContent.setId(messageId);
							messageListAdapter.notifyDataSetChanged();
							Message updateMessage = messagesDBService.findById(Message.class, doctorId, Long.valueOf(sendMessageContent.getTime()));
							updateMessage.setState(Constants.STATE_SEND_SUCCESS);
							updateMessage.setId(messageId);
							// After success, the stored row holds the remote url instead of the
							// local path, so later reloads play the uploaded file. The shown copy
							// keeps the local path.
							updateMessage.setRecordContent(url);
							messagesDBService.update(updateMessage);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public boolean onError(String error) {
						sendFail(sendMessageContent);
						return false;
					}
				});
			}

			@Override
			public boolean onError(String error) {
				sendFail(sendMessageContent);
				return false;
			}
		});
	}

	/**
	 * Builds a new popup on each call, as wide as the screen, and dims the window to 0.4 alpha
	 * until it is dismissed. The transparent background together with outside-touchable lets a
	 * touch outside close it.
	 */
	private void showPopwindow() {
		View popView = View.inflate(getActivity(), R.layout.popwindow_send_language, null);
		pop = new PopupWindow(popView, getActivity().getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		ColorDrawable cd = new ColorDrawable(0);
		pop.setBackgroundDrawable(cd);
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = 0.4f;
		getActivity().getWindow().setAttributes(lp);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.mypopwindow_anim_style);
		pop.showAtLocation(((View) sendLanguage.getParent()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1f;
				getActivity().getWindow().setAttributes(lp);
			}
		});
		sendLanguageListView = (SwipeMenuListView) popView.findViewById(R.id.send_language_listview);
		addLanguage = (Button) popView.findViewById(R.id.add_language);
		sendLanguageListView.setOnItemClickListener(this);
		addLanguage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CreateSendLanguageActivity.class);
				intent.putExtra("type", ADD_SEND_LANGUAGE);
				startActivityForResult(intent, ADD_SEND_LANGUAGE);

			}
		});
		initListViewMenu();
		String sendLanguage = SpUtils.getString(getActivity(), "send_language", "");
		boolean isFirst = SpUtils.getBoolean(getActivity(), "send_language_first", true);
		// Default phrases from R.array.send_language are written only once, guarded by
		// send_language_first. After that, an empty value stays empty even when every phrase has
		// been deleted.
		if (StringUtils.isEmpty(sendLanguage) && isFirst) {
			String[] sendArray = getResources().getStringArray(R.array.send_language);
			String str = "";
			for (int i = 0; i < sendArray.length; i++) {
				if (i == sendArray.length - 1) {
					str += sendArray[i];
				} else {
					str += sendArray[i] + "###";
				}
			}
			SpUtils.putBoolean(getActivity(), "send_language_first", false);
			SpUtils.putString(getActivity(), "send_language", str);
		}
		sendLanguage = SpUtils.getString(getActivity(), "send_language", "");
		if (!StringUtils.isEmpty(sendLanguage)) {
			// Splits the stored value on "###": "A###B" gives ["A", "B"]. When the value is empty,
			// no adapter is set on this popup's list.
			String[] data = sendLanguage.split("###");
			sendLanguagelist = new ArrayList<String>();
			for (int i = 0; i < data.length; i++) {
				sendLanguagelist.add(data[i]);
			}
			languageAdapter = new SendLanguageAdapter(getActivity(), sendLanguagelist);
			sendLanguageListView.setAdapter(languageAdapter);
		}

	}

	/**
	 * Gives every phrase row two swipe actions, index 0 (edit) and index 1 (delete).
	 */
	private void initListViewMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
				openItem.setBackground(new ColorDrawable(Color.rgb(0x84, 0x70, 0x71)));
				openItem.setWidth(getResources().getDimensionPixelSize(R.dimen.work_time_item_menu_width));
				openItem.setTitle("编辑");
				// Title size is 30 px converted with StringUtils.px2dip.
				openItem.setTitleSize(StringUtils.px2dip(getActivity(), 30));
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF2, 0x50, 0x4E)));
				deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.work_time_item_menu_width));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(StringUtils.px2dip(getActivity(), 30));
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};

		sendLanguageListView.setMenuCreator(creator);
		sendLanguageListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					// The editor receives the phrase and its position. Its result comes back under
					// UPDATE_SEND_LANGUAGE, which replaces the phrase at that position.
					Intent intent = new Intent(getActivity(), CreateSendLanguageActivity.class);
					intent.putExtra("type", UPDATE_SEND_LANGUAGE);
					intent.putExtra("content", sendLanguagelist.get(position));
					intent.putExtra("position", position);
					startActivityForResult(intent, UPDATE_SEND_LANGUAGE);
					break;
				case 1:
					// Removes the phrase and rewrites the preference from the remaining list.
					// Deleting the last phrase stores "".
					sendLanguagelist.remove(position);
					languageAdapter.notifyDataSetChanged();
					String str = "";
					for (int i = 0; i < sendLanguagelist.size(); i++) {
						if (i == sendLanguagelist.size() - 1) {
							str += sendLanguagelist.get(i);
						} else {
							str += sendLanguagelist.get(i) + "###";
						}
					}
					SpUtils.putString(getActivity(), "send_language", str);
					break;
				}
				return false;
			}
		});

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// 插入到病历
			if (StringUtils.isEmpty(((DoctorInterrogationActivity) getActivity()).getCaseContent())) {
				// With no case content yet, a new entry is opened as type 3 under ADD_CASE,
				// holding the content the adapter reports as selected.
				Intent intent = new Intent(getActivity(), UpdateSemeiographyActivity.class);
				intent.putExtra("customerId", customerId);
				intent.putExtra("type", 3);
				intent.putExtra("content", messageListAdapter.getContent());
				intent.putExtra("outPosition", 0);
				intent.putExtra("position", 0);
				startActivityForResult(intent, ADD_CASE);

			} else {
				// With existing case content, type 4 is opened with the case id, the existing text
				// and the selected content.
				Intent intent = new Intent(getActivity(), UpdateSemeiographyActivity.class);
				intent.putExtra("type", 4);
				intent.putExtra("id", ((DoctorInterrogationActivity) getActivity()).caseId());
				intent.putExtra("outPosition", 0);
				intent.putExtra("position", 0);
				intent.putExtra("content", messageListAdapter.getContent());
				intent.putExtra("caseConent", ((DoctorInterrogationActivity) getActivity()).getCaseContent());
				startActivityForResult(intent, 1);
			}
			break;

		case 1:
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion > 11) {
				// Copies the adapter's selected content to the clipboard and confirms with a
				// toast.
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(messageListAdapter.getContent());
				ToastUtils.show(getActivity(), "复制成功");
			} else if (sdkVersion <= 11) {
				ClipboardManager copy = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				copy.setText(messageListAdapter.getContent());
				ToastUtils.show(getActivity(), "复制成功");
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A picked phrase fills the input box, is not sent, and the popup closes.
		String content = sendLanguagelist.get(position);
		messageConent.setText(content);
		pop.dismiss();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void reSendMessage(Message message) {
		// 重发
		Message deleteMessage = messagesDBService.findById(Message.class, message.getDoctorId(), Long.valueOf(message.getTime()));
		messagesDBService.delete(deleteMessage);
		messages.remove(message);
		messageListAdapter.notifyDataSetChanged();
		if (message.getType().equals("text")) {
			sendTextMessage(message.getRecordContent());
		} else if (message.getType().equals("gif") || message.getType().equals("jpg") || message.getType().equals("png")) {
			if (message.getRecordContent() != null) {
				sendImageMessage(message.getRecordContent().substring("file:/".length()));
			}
		} else if (message.getType().equals("amr")) {
			sendVoiceMessage(message.getRecordContent(), System.currentTimeMillis(), message.getVoiceLength());
		}
	}

	/**
	 * Reacts to chat broadcasts for the patient on screen by loading the message from the local
	 * table by its id, appending it, and clearing the conversation's unread count, since it is
	 * being read now. Broadcasts for other patients are ignored.
	 */
	class ChatBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.mivevex.customer.ACTION_CHAT")) {
				int chatCustomerId = intent.getIntExtra("customerId", -1);
				int messageId = intent.getIntExtra("messageId", -1);
				if (customerId == chatCustomerId) {
					// Looks the message up by the broadcast's messageId, which is -1 when the
					// extra is absent, so the message must already be stored locally.
					Message message = messagesDBService.findById(Message.class, doctorId, messageId);
					if (messages == null) {
						messages = new ArrayList<Message>();
					}
					messages.add(message);
					if (messageListAdapter == null) {
						messageListAdapter = new MessageListAdapter(getActivity(), messages, DoctorChatFragment.this, customerAvatar);
						listView.setAdapter(messageListAdapter);
					}
					messageListAdapter.notifyDataSetChanged();
					listView.setSelection(messageListAdapter.getCount() - 1);
					offset = 0;
					if (messageRecordsDBService == null) {
						messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
					}
					MessageRecords update = messageRecordsDBService.findById(MessageRecords.class, doctorId, chatCustomerId);
					// A patient with no conversation kept on this phone has no unread count to clear.
					if (update != null) {
						// The unread count goes to 0 because the message is already on screen.
						update.setUnReadMessageCount(0);
						messageRecordsDBService.update(update);
					}
				}
			}
		}
	}

}
