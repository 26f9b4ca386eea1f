/*
 * Message tab of the home screen: it lists the doctor's stored conversation records 15 at a time,
 * with load-more paging, search by name and an empty-state image. initData reads the first page
 * from the local records table. It then sends each customer's last update time to the server and
 * writes the returned names and avatars back into both the records and their chat messages. The
 * paging state in offset and totalSize is advanced by OnLoadMore and reset by search, item clicks
 * and refreshPageData. Tapping a row clears its unread count and opens the consultation screen.
 */
package cn.mivevex.doctor.view.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.MsgAdapter;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.manager.ChatManager;
import cn.mivevex.doctor.mode.FirstComeInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.mode.UpdateDBInfo;
import cn.mivevex.doctor.mode.UpdateInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.KeyBoardUtils;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.base.HomeBasePager;
import cn.mivevex.doctor.view.widget.RefreshListView;
import cn.mivevex.doctor.view.widget.SideBar;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页面
 * 
 */
public class MsgPager extends HomeBasePager implements
		RefreshListView.IOnLoadMoreListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

	private LinearLayout rootView;
	private RefreshListView msgListView;
	private ScrollView noDataRl;
	private ImageView noDataIv;
	private int doctorId;
	private int pageNO = 1;
	/**
	 * Zero-based page index; queries skip offset * limit rows, so page 2 (offset 1) starts at row
	 * 15.
	 */
	private int offset = 0;
	private int limit = 15;
	/**
	 * The total number of records for this doctor, used only to work out the page count for
	 * load-more.
	 */
	private int totalSize;
	private MsgAdapter msgAdapter;
	private MessageRecordsDBService recordsDBService;
	/**
	 * The list the first adapter is built with; refreshPageData clears and refills this same
	 * object, and onItemClick indexes into it.
	 */
	private List<MessageRecords> pagerListRecords;
	private EditText searcher;
	private ChatManager chatManager;
	private Gson gson;

	public MsgPager(Context context) {
		super(context);

		chatManager = new ChatManager(context);
	}

	@Override
	public View initView() {
		// initView runs from the base constructor, so this is set before this class's field
		// initializers; -1 when no doctor id is stored.
		doctorId = SpUtils.getInt(mContext, "doctorid", -1);
		rootView = (LinearLayout) View.inflate(mContext, R.layout.msg_pager,
				null);
		msgListView = (RefreshListView) rootView
				.findViewById(R.id.listview_Contact);
		searcher = (EditText) rootView.findViewById(R.id.searcher);
		noDataRl = (ScrollView) rootView.findViewById(R.id.no_data_rl);
		noDataIv = (ImageView) rootView.findViewById(R.id.no_data_iv);

		// 隐藏快速导航栏
		SideBar sideBar = (SideBar) rootView.findViewById(R.id.sideBar);
		sideBar.setVisibility(View.GONE);

		// 加载更多
		msgListView.setOnLoadMoreListener(this);

		// 条目点击事件
		msgListView.setOnItemClickListener(this);

		// 无数据时，提示图标的点击事件
		noDataIv.setOnClickListener(this);

		// 搜索点击
		searcher.setOnEditorActionListener(this);

		// 搜索输入
		searcher.addTextChangedListener(this);

		return rootView;
	}

	@Override
	public void initData() {

		if (IDRApplication.getInstance().isAutoLogin()) {
			// 展示系统提示通知
			showIdrNotify();
		}

		if (recordsDBService == null) {
			recordsDBService = new MessageRecordsDBService(
					IDRApplication.getInstance());
		}
		recordsDBService.createTable(MessageRecords.class);

		// First page: offset is 0 here, so up to 15 records are read from row 0, ordered by the
		// time column.
		pagerListRecords = recordsDBService.findAll(MessageRecords.class,
				doctorId, "time", true, limit, offset * limit);

		if (pagerListRecords != null && pagerListRecords.size() != 0) {
			noDataRl.setVisibility(View.GONE);
			msgListView.setVisibility(View.VISIBLE);

			totalSize = (int) recordsDBService.count(MessageRecords.class,
					doctorId);

			// The adapter is created once and later given new data through refreshData, so
			// repeated initData calls don't replace it.
			if (msgAdapter == null) {
				msgAdapter = new MsgAdapter(mContext, pagerListRecords, true);

				msgListView.setAdapter(msgAdapter);
			} else {// 刷新
				msgAdapter.refreshData(pagerListRecords);
			}
			// totalPage rounds up: 31 records give 3 pages.
			closeFootRefresh(offset + 1, (totalSize + limit - 1) / limit);

			// The server sync runs only when local records exist.
			updateCustomerInfos();

		} else {// 没有数据时
			// With no records, the list is hidden and the empty-state image is shown, made
			// non-clickable.
			noDataRl.setVisibility(View.VISIBLE);
			noDataIv.setBackgroundResource(R.drawable.no_data_msg_page);
			noDataIv.setClickable(false);
			msgListView.setVisibility(View.GONE);
		}
	}

	/**
	 * 展示系统提示通知
	 */
	private void showIdrNotify() {
		// Reads the saved first-launch JSON. Each inform item whose id is above the stored
		// SYSTEMNOTIFYID is shown once and its id saved, so later logins skip it.
		String FirstData = SpUtils.getString(mContext,
				"firstShowData", "");
		if (!StringUtils.isEmpty(FirstData)) {
			if (gson == null) {
				gson = new Gson();
			}
			FirstComeInfo info = gson.fromJson(FirstData,
					FirstComeInfo.class);

			FirstComeInfo.First first = info.data.first;

			if (first.informList != null && first.informList.size() > 0) {
				for (int i = 0; i < first.informList.size(); i++) {
					// The stored id is read again on each pass, so items are compared against the
					// highest id shown so far: with stored 3 and ids 2, 5, 4, only 5 is shown, and
					// 4 is skipped because 5 is now stored.
					int notifyId = SpUtils.getInt(mContext, "SYSTEMNOTIFYID", -1);

					if (first.informList.get(i).id > notifyId) {
						SpUtils.putInt(mContext, "SYSTEMNOTIFYID",
								first.informList.get(i).id);
						showIdrNotifyDialog(first.informList.get(i));
					}
				}
			}
		}
	}

	/**
	 * 弹出通知对话框
	 */
	private void showIdrNotifyDialog(FirstComeInfo.InformList informList) {

		// Both callbacks do nothing; the dialog only displays the notice's title and content.
		DRDialog dialog = new DRDialog(mContext, informList.title,
				informList.content, new DRDialog.DRDialogOnclickListener() {

					@Override
					public void submit() {

					}

					@Override
					public void cancel() {

					}
				});

		dialog.setLeftButtonGone();

		dialog.show();
	}

	/**
	 * 更新用户信息
	 */
	private void updateCustomerInfos() {
		// Fetches the records chosen by findUpdateCustomerInfos on lastUpdataTime and stops early
		// when there are none, so no request is sent.
		List<MessageRecords> customerInfos = recordsDBService
				.findUpdateCustomerInfos(MessageRecords.class, doctorId,
						"lastUpdataTime");

		if (customerInfos == null || customerInfos.size() == 0) {
			return;
		}

		// One id and time pair per customer, serialized to a JSON array for getCustomerInfoList.
		List<UpdateInfo> infos = new ArrayList<UpdateInfo>();

		for (int i = 0; i < customerInfos.size(); i++) {
			UpdateInfo info = new UpdateInfo();
			info.setId(customerInfos.get(i).getCustomerId());
			info.setTime(customerInfos.get(i).getLastUpdataTime());
			infos.add(info);
		}

		if (gson == null) {
			gson = new Gson();
		}

		String jsonText = gson.toJson(infos);

		chatManager.getCustomerInfoList(jsonText, new IRequestListener() {

			@Override
			public boolean onError(String errorMsg) {
				return false;
			}

			@Override
			public void onSuccess(String result) {
				// Uses the gson created earlier in this method, which is therefore set by the time
				// the reply arrives.
				UpdateDBInfo dbInfo = gson.fromJson(result, UpdateDBInfo.class);

				List<UpdateDBInfo.Customers> customers = dbInfo.data.customers;

				if (customers == null || customers.size() == 0) {
					return;
				}

				MessagesDBService messageDBService = new MessagesDBService(
						mContext);

				// For each returned customer, the local record gets the new avatar, name,
				// nickname, service end time and update time, and that customer's chat messages
				// get the new name and avatar.
				for (int i = 0; i < customers.size(); i++) {
					MessageRecords records = recordsDBService.findById(
							MessageRecords.class, doctorId,
							customers.get(i).id);
					// A customer with no local record skips the record update, but its messages
					// are still updated.
					if (records != null) {
						records.setAvatar(customers.get(i).avatar);
						records.setServiceOutData(customers.get(i).endTime);
						records.setName(customers.get(i).name);
						records.setLastUpdataTime(customers.get(i).updateTime);
						records.setNickName(customers.get(i).nickname);

						recordsDBService.update(records);
					}

					List<Message> messages = messageDBService
							.findUpdateDoctorInfo(
									Message.class,
									doctorId, customers.get(i).id);

					if (messages != null) {
						for (int j = 0; j < messages.size(); j++) {
							messages.get(j).setCustomerAvatar(
									customers.get(i).avatar);
							messages.get(j).setCustomerName(
									customers.get(i).name);
						}
						// customerName and customerAvatar are the fields passed to updateAll for
						// writing.
						messageDBService.updateAll(messages,
								"customerName", "customerAvatar");
					}
				}
			}
		});
	}

	/**
	 * 加载更多数据
	 */
	@Override
	public void OnLoadMore() {
		// offset is incremented before the query, so the first call reads rows 15 to 29, and
		// offset keeps its new value even when that page comes back empty.
		List<MessageRecords> pagersList = recordsDBService.findAll(
				MessageRecords.class, doctorId, "time", true, limit,
				++offset * limit);

		if (pagersList != null && pagersList.size() != 0) {
			msgAdapter.addData(pagersList);

			// With 31 records there are 3 pages, so after the second page (pageNo 2) load-more
			// stays on, and after the third it stops.
			closeFootRefresh(offset + 1, (totalSize + limit - 1) / limit);
		} else {
			// An empty page turns load-more off.
			msgListView.onLoadMoreComplete(true);
		}
	}

	/**
	 * 关闭加载更多的刷新头
	 * 
	 * @param pageNo
	 *            当前页
	 * @param totalPage
	 *            总页数
	 */
	private void closeFootRefresh(int pageNo, int totalPage) {
		// Load-more ends once the current 1-based page reaches the page count; for example, page 1
		// of 1 stops at once.
		if (pageNo >= totalPage) {
			msgListView.onLoadMoreComplete(true);
		} else {
			msgListView.onLoadMoreComplete(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// List positions are one ahead of pagerListRecords indexes, so row position maps to index
		// position - 1.
		MessageRecords record = recordsDBService.findById(MessageRecords.class,
				doctorId, pagerListRecords.get(position - 1).getCustomerId());
		// The unread count is reset in the database before the chat opens.
		record.setUnReadMessageCount(0);
		recordsDBService.update(record);

		// Resets paging so the next initData or refresh reads from the first page.
		offset = 0;

		Intent intent = new Intent(mContext, DoctorInterrogationActivity.class);
		intent.putExtra("customerId",
				pagerListRecords.get(position - 1).getCustomerId());
		intent.putExtra("name", pagerListRecords.get(position - 1).getName());
		intent.putExtra("avatar",
				pagerListRecords.get(position - 1).getAvatar());

		// remarkName is always sent, as empty text when the record has none.
		if (!StringUtils.isEmpty(pagerListRecords.get(position - 1)
				.getRemarkName())) {
			intent.putExtra("remarkName", pagerListRecords
					.get(position - 1).getRemarkName());
		} else {
			intent.putExtra("remarkName", "");
		}

		((Activity) mContext).startActivityForResult(intent, 0);
	}

	/**
	 * 刷新页面数据
	 */
	public void refreshPageData() {
		// Re-enables load-more and refills the same list object with page one, so an adapter built
		// on that list only needs notifyDataSetChanged. initData must have run first, since it
		// creates pagerListRecords and recordsDBService.
		noDataRl.setVisibility(View.GONE);
		msgListView.setVisibility(View.VISIBLE);

		msgListView.onLoadMoreComplete(false);
		offset = 0;
		pagerListRecords.clear();
		pagerListRecords.addAll(recordsDBService.findAll(MessageRecords.class,
				doctorId, "time", true, limit, offset * limit));

		// If page one is empty, the empty-state view comes back and the list is hidden.
		if (pagerListRecords == null || pagerListRecords.size() == 0) {
			noDataRl.setVisibility(View.VISIBLE);
			noDataIv.setBackgroundResource(R.drawable.no_data_msg_page);
			noDataIv.setClickable(false);
			msgListView.setVisibility(View.GONE);
		} else {
			if (msgAdapter != null) {
				msgAdapter.notifyDataSetChanged();
			} else {
				msgAdapter = new MsgAdapter(mContext, pagerListRecords, true);
				msgListView.setAdapter(msgAdapter);
			}
		}
	}

	/**
	 * 搜索
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean flag = false;// 表示未处理键盘事件
		// Only the search action is handled; any other action returns false and is left to the
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			KeyBoardUtils.closeKeybord(searcher, mContext);

			String keyWord = searcher.getText().toString().trim();

			// An empty keyword shows a toast and counts as handled.
			if (StringUtils.isEmpty(keyWord)) {
				ToastUtils.show(mContext, "请输入关键字");
				flag = true;
				return flag;
			}

			// Matches the keyword against the name and remarkName columns of this doctor's
			// records.
			List<MessageRecords> records = recordsDBService.findAll(
					MessageRecords.class, doctorId, "name", keyWord,
					"remarkName");

			// When nothing matches, a toast is shown, the list is left as it was and false is
			// returned.
			if (records == null || records.size() == 0) {
				ToastUtils.show(mContext, "联系人不存在");
				return flag;
			} else {
				// Matches replace the shown rows all at once; offset and totalSize go back to the
				// full list's values for when the search is cleared.
				offset = 0;
				totalSize = (int) recordsDBService.count(MessageRecords.class,
						doctorId);
				msgAdapter.refreshData(records);
				// Every match is shown at once, so there is nothing to load more.
				msgListView.onLoadMoreComplete(true);
			}
			flag = true;
		}
		return flag;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Clearing the search box brings back the first page of the full list.
		if (StringUtils.isEmpty(s.toString().trim())) {// 当搜索内容为空时，还原数据
			refreshPageData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the empty-state image reruns initData to reload the list.
		case R.id.no_data_iv:
			// 加载数据
			initData();
			break;

		default:
			break;
		}
	}
}
