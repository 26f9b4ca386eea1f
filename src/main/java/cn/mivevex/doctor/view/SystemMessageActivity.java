/*
 * Shows one system-message conversation from the local message table, filtered by doctor,
 * customer, admin and system type, and keeps it live while open. initData reads the first page of
 * 10 rows; if none are stored, it fetches up to 1000 from the server, stores them and reads the
 * first page again. Pull-to-refresh prepends further stored rows. A broadcast receiver, registered
 * in initView and unregistered in onDestroy, appends each new matching message. When the list is
 * first built, and when a message arrives, the conversation's unread count is reset to zero.
 */
package cn.mivevex.doctor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.MessageListAdapter;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.manager.ChatManager;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageInfo;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseActivity implements View.OnClickListener,
		MessageListAdapter.SetOnReSendMessage, RefreshListView.IOnRefreshListener {

	@ViewInject(R.id.open_left_menu)
	private ImageView back;

	@ViewInject(R.id.user_center_title)
	private TextView systemMessageName;

	@ViewInject(R.id.activity_system_listview)
	private RefreshListView listView;

	@ViewInject(R.id.activity_system_foot)
	private Button contactCustomerServiceBut;

	private List<Message> messages;
	private MessageInfo messageInfo;
	private MessageRecords messageRecords;
	private MessagesDBService messagesDBService;
	private MessageRecordsDBService messageRecordsDBService;
	private MessageListAdapter messageListAdapter;
	private ChatManager manager;
	private Gson gson;
	private String systemType;
	private String systemName;
	private String systemAvatar;
	private ChatBroadcastReceiver receiver;

	/**
	 * doctorId is read in initView and used by every query in initData, so initView has to run
	 * before initData.
	 */
	private int doctorId;
	private int customerId;
	private int adminId;
	/**
	 * pageNO and pageSize only feed the server request, which asks for one page of up to 1000
	 * messages.
	 */
	private int pageNO = 1;
	private int pageSize = 1000;

	/**
	 * The first local page reads limit rows starting at offset * limit; a pull reads the limit
	 * rows after those shown.
	 */
	private int offset = 0;
	private int limit = 10;

	@Override
	protected int initLayout() {

		return R.layout.activity_system_message;
	}

	@Override
	protected void initView() {

		receiver = new ChatBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.mivevex.customer.ACTION_CHAT");
		registerReceiver(receiver, filter);

		doctorId = IDRApplication.getInstance().getDoctor().data.doctor.getId();

		systemName = getIntent().getStringExtra("systemName");
		systemAvatar = getIntent().getStringExtra("systemAvatar");
		systemType = getIntent().getStringExtra("systemType");
		customerId = getIntent().getIntExtra("customerId", -1);
		adminId = getIntent().getIntExtra("adminId", -1);
		systemMessageName.setText(systemName);

		contactCustomerServiceBut.setOnClickListener(this);
		back.setOnClickListener(this);
		listView.setOnRefreshListener(this);

		listView.removeFootView();
	}

	@Override
	protected void initData() {
		messagesDBService = new MessagesDBService(IDRApplication.getInstance());
		messagesDBService.createTable(Message.class);

		messages = messagesDBService.findAllBySystemType(Message.class, doctorId, customerId, adminId, systemType,
				"time", true, limit, offset * limit);

		// An empty local result for this conversation is the only case that goes to the server;
		// otherwise the stored page is shown straight away.
		if (messages == null || messages.size() == 0) {
			if (manager == null) {
				manager = new ChatManager(this);
			}
			manager.getSystemMessageList(adminId, systemType, pageNO, pageSize, new IRequestListener() {

				@Override
				public boolean onError(String error) {
					return false;
				}

				@Override
				public void onSuccess(String result) {

					// The refresh indicator is stopped only on success; onError returns false and
					// leaves the list untouched.
					listView.onRefreshComplete();

					if (gson == null) {
						gson = new Gson();
					}

					messageInfo = gson.fromJson(result, MessageInfo.class);
					List<Message> addMessages = messageInfo.data.messages;
					if (addMessages == null || addMessages.size() == 0) {
						return;
					}
					for (int i = 0; i < addMessages.size(); i++) {
						addMessages.get(i).setState(1);
					}
					messagesDBService.insert(addMessages);
					// The list is read back from the table instead of using the fetched batch, so
					// it follows the same filter, order and limit as the local path. Of 1000
					// fetched rows, only 10 are shown.
					messages = messagesDBService.findAllBySystemType(Message.class, doctorId, customerId, adminId,
							systemType, "time", true, limit, offset * limit);
					if (messages != null && messages.size() != 0) {
						showView();
					}
				}
			});
		} else {
			showView();
		}
	}

	/**
	 * 加载列表
	 */
	private void showView() {
		// Both this path and the pull path sort with StringUtils.sortList before display, so the
		// first page and prepended batches share one order.
		messages = StringUtils.sortList(messages);

		messageListAdapter = new MessageListAdapter(this, messages, this, systemAvatar);
		listView.setAdapter(messageListAdapter);
		listView.setSelection(messages.size() - 1);

		messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
		// The record is looked up by doctor, customer and system type only, without the admin id,
		// and its unread count is cleared.
		messageRecords = messageRecordsDBService.findByIdAndType(MessageRecords.class, doctorId, customerId, systemType);
		if (messageRecords != null) {
			messageRecords.setUnReadMessageCount(0);
			messageRecordsDBService.update(messageRecords);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.activity_system_foot:
			Intent intent = new Intent(this, CustomerServiceMessageActivity.class);
			intent.putExtra("customerId", customerId);
			intent.putExtra("adminId", 1);
			intent.putExtra("systemName", "客服消息");
			intent.putExtra("systemAvatar", "drawable://" + R.drawable.menu);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void reSendMessage(Message message) {

	}

	@Override
	public void OnRefresh() {
		// Skips every row shown, messages received here included, so the first pull reads rows
		// 10–19 and a pull after a new message does not read a shown row again. Results are
		// prepended.
		List<Message> msgList = messagesDBService.findAllBySystemType(Message.class, doctorId, customerId, adminId,
				systemType, "time", true, limit, messageListAdapter == null ? 0 : messageListAdapter.getCount());

		// Stopped before the result check, so the indicator also ends when no further rows exist.
		listView.onRefreshComplete();
		if (msgList == null || msgList.size() == 0) {
			return;
		} else {
			msgList = StringUtils.sortList(msgList);
			messageListAdapter.addFirstData(msgList);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initView.
		unregisterReceiver(receiver);
	}

	class ChatBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.mivevex.customer.ACTION_CHAT")) {
				int chatCustomerId = intent.getIntExtra("customerId", -1);
				int messageId = intent.getIntExtra("messageId", -1);
				int chatAdminId = intent.getIntExtra("adminId", -1);
				String chatSystemType = intent.getStringExtra("systemType");

				// A broadcast without a system type is ignored before any id comparison.
				if (StringUtils.isEmpty(chatSystemType)) {
					return;
				}

				// Only a broadcast for this exact customer, admin and system type touches the
				// list; missing int extras read as -1.
				if (customerId == chatCustomerId && chatAdminId == adminId && systemType.equals(chatSystemType)) {
					// 获取消息列表中的这条消息
					Message message = messagesDBService.findById(Message.class, doctorId, messageId);

					// The list and the adapter may not exist yet if no page was shown, for example
					// while the server fetch is pending or after it returned nothing. Both are
					// created on demand, and the adapter is bound here.
					if (messages == null) {
						messages = new ArrayList<Message>();
					}
					messages.add(message);

					if (messageListAdapter == null) {
						messageListAdapter = new MessageListAdapter(SystemMessageActivity.this, messages,
								SystemMessageActivity.this, systemAvatar);
						listView.setAdapter(messageListAdapter);
					}
					messageListAdapter.notifyDataSetChanged();
					listView.setSelection(messageListAdapter.getCount() - 1);

					// 更新未读消息数（归零）
					if (messageRecordsDBService == null) {
						messageRecordsDBService = new MessageRecordsDBService(IDRApplication.getInstance());
					}
					MessageRecords update = messageRecordsDBService
							.findByIdAndType(MessageRecords.class, doctorId, chatCustomerId, chatSystemType);
					if (update != null) {
						update.setUnReadMessageCount(0);
						messageRecordsDBService.update(update);
					}
				}
			}
		}
	}
}
