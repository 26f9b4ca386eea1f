/*
 * Home page card for one free-inquiry case. initView inflates and wires the card, initData fills
 * it from the case given to the two-argument constructor, and a tap on the admit icon asks the
 * server to take the case. On success, saveMessage stores the server's message id as a local chat
 * message and creates or refreshes the per-customer conversation record, and then the consultation
 * screen opens. The "more" text opens the full case list instead. initData and both tap handlers
 * read cases, so the pager must be built with the two-argument constructor before any of them
 * runs.
 */
package cn.mivevex.doctor.view.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.manager.JoinActivityManager;
import cn.mivevex.doctor.mode.FreeInquiryCasesInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.CustomerCasesActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.base.HomeBasePager;
import cn.mivevex.doctor.view.widget.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 免费问诊案源页面
 * 
 */
public class FreeInquiryCasesPager extends HomeBasePager implements
		View.OnClickListener {

	private LinearLayout rootView;
	/**
	 * Set only after the base constructor has already run initView, so initView must not read it.
	 */
	private FreeInquiryCasesInfo.Cases cases;
	private CircleImageView customerHeader;
	private TextView customerName;
	private TextView customerSex;
	private TextView customerAge;
	private TextView customerDes;
	private ImageView admissions;
	private TextView moreAdmissions;
	/**
	 * Created on the first admit tap and reused for later taps.
	 */
	private JoinActivityManager manager;
	/**
	 * Both database services are created lazily, the first time saveMessage runs.
	 */
	private MessageRecordsDBService messageRecordsDBService;
	private MessagesDBService messagesDBService;

	public FreeInquiryCasesPager(Context context) {
		super(context);
	}

	public FreeInquiryCasesPager(Context context, FreeInquiryCasesInfo.Cases infos) {
		super(context);
		cases = infos;
	}

	@Override
	public View initView() {
		rootView = (LinearLayout) View.inflate(mContext,
				R.layout.free_inquiry_cases_view_page, null);
		customerHeader = (CircleImageView) rootView
				.findViewById(R.id.customer_header);
		customerName = (TextView) rootView.findViewById(R.id.customer_name);
		customerSex = (TextView) rootView.findViewById(R.id.customer_sex);
		customerAge = (TextView) rootView.findViewById(R.id.customer_age);
		customerDes = (TextView) rootView.findViewById(R.id.customer_case_des);
		admissions = (ImageView) rootView.findViewById(R.id.doctor_admissions_iv);
		moreAdmissions = (TextView) rootView
				.findViewById(R.id.doctor_more_admissions_tv);
		moreAdmissions.setOnClickListener(this);
		admissions.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void initData() {
		// 头像加载
		ImageUtil.displayNormalImgCustomer(
				cases.avatar + "@!avatar150x150",
				customerHeader);

		// 姓名
		if (!StringUtils.isEmpty(cases.name)) {
			// Names longer than four characters keep their first four and gain "..."; a
			// six-character name shows four characters then "...", while a four-character name
			// shows whole.
			if (cases.name.length() > 4) {
				customerName
						.setText(cases.name.substring(0, 4) + "...");
			} else {
				customerName.setText(cases.name);
			}
		}

		// 性别
		String sex = "";
		// Any code other than 0, 1 or 2 leaves the sex label empty.
		switch (cases.sex) {
		case 0:
			sex = "未知";
			break;

		case 1:
			sex = "男";
			break;

		case 2:
			sex = "女";
			break;
		}
		customerSex.setText(sex);

		// 年龄
		if (cases.birthday != null) {
			customerAge.setText(TimeUtil.getAge(cases.birthday) + "岁");
		} else {
			// A case with no birthday shows an age of 0.
			customerAge.setText("0岁");
		}

		// 简介
		customerDes.setText(cases.description);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.doctor_admissions_iv:
			// 快速接诊
			if (manager == null) {
				manager = new JoinActivityManager(mContext);
			}
			// Sends the terminal type, app version, customer id and case mirror id. Only the
			// success callback saves the messages and opens the consultation screen; on error
			// nothing is saved and no screen opens.
			manager.admissionsCase(Constants.TERMINAL, IDRApplication.APP_VERSION_CODE,
					cases.customerId, cases.caseMirrorId,
					new IRequestListener() {

						@Override
						public boolean onError(String errorMsg) {
							return false;
						}

						@Override
						public void onSuccess(String result) {
							// 保存聊天记录和消息记录
							saveMessage(result);
							// 跳转就诊页面
							Intent intent = new Intent(mContext,
									DoctorInterrogationActivity.class);
							intent.putExtra("customerId", cases.customerId);// 把请求过来的customer_id传过去，请求就诊信息
							intent.putExtra("name", cases.name);
							intent.putExtra("avatar", cases.avatar);
							((Activity) mContext).startActivityForResult(
									intent, 0);
						}
					});
			break;

		case R.id.doctor_more_admissions_tv:
			// 更多免费问诊案源
			((Activity) mContext).startActivityForResult(new Intent(mContext,
					CustomerCasesActivity.class), 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Writes the "case accepted" notice to local storage twice: once as a sent text chat message,
	 * and once as the last message of the doctor-customer conversation record that MsgPager lists.
	 */
	protected void saveMessage(String result) {

		if (messageRecordsDBService == null) {
			messageRecordsDBService = new MessageRecordsDBService(
					IDRApplication.getInstance());
		}
		if(messagesDBService == null){
			messagesDBService = new MessagesDBService(
					IDRApplication.getInstance());
		}

		// Falls back to -1 when no doctor id is stored, and that value is still written into both
		// rows.
		int doctorId = SpUtils.getInt(mContext, "doctorid", -1);
		
		Message message = new Message();
		message.setDoctorId(doctorId);
		message.setCustomerId(cases.customerId);
		message.setCustomerName(cases.name);
		message.setCustomerAvatar(cases.avatar);
		message.setRecordContent("您已接诊" + cases.name + "的问诊");
		message.setTime(System.currentTimeMillis());
		message.setSendDirection(Constants.DOCTOR_SEND);
		message.setType("text");
		message.setDeviceType(Constants.TERMINAL);
		message.setVersionCode(IDRApplication.APP_VERSION_CODE);

		// The chat message is inserted only when the reply parses and has data.messageDetail.id.
		// On a JSONException nothing is inserted, but the conversation record below is still
		// written.
		try {
			JSONObject object = new JSONObject(result);

			int messageId = object.getJSONObject("data")
					.getJSONObject("messageDetail").getInt("id");

			message.setId(messageId);
			message.setState(Constants.STATE_SEND_SUCCESS);
			
			messagesDBService.insert(message);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Looks up the conversation by doctor and customer id, so repeated admits of the same
		// customer update one record instead of adding another.
		MessageRecords records = messageRecordsDBService.findById(
				MessageRecords.class, doctorId, cases.customerId);

		// A new record starts with zero unread messages and lastUpdataTime set to now. An existing
		// one keeps its unread count and update time and gets only a new time, text and type.
		if (records == null) {
			MessageRecords record = new MessageRecords();
			record.setAvatar(cases.avatar);
			record.setDoctorId(doctorId);
			record.setTime(System.currentTimeMillis());
			record.setName(cases.name);
			record.setCustomerId(cases.customerId);
			record.setUnReadMessageCount(0);
			record.setLastMessage("您已接诊" + cases.name + "的问诊");
			record.setType("text");
			record.setLastUpdataTime(System.currentTimeMillis());

			messageRecordsDBService.insert(record);
		} else {
			records.setTime(System.currentTimeMillis());
			records.setLastMessage("您已接诊" + cases.name + "的问诊");
			records.setType("text");

			messageRecordsDBService.update(records);
		}
	}
}
