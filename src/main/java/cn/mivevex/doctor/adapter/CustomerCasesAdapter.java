/*
 * Lists free inquiry cases with avatar, shortened name, sex, age, description and an admit button
 * per row. Pressing the button sends an admit request through a JoinActivityManager created on
 * first use. On success, saveMessage stores a local text message carrying the server's message id
 * and creates or updates the conversation summary for this doctor and customer. The interrogation
 * screen then opens for that customer. The manager and both database services are created once and
 * kept for the adapter's lifetime.
 */
package cn.mivevex.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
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
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCasesAdapter extends AbstractAdapter<FreeInquiryCasesInfo.Cases> {

	// 管理接诊的服务口
	private JoinActivityManager manager;

	// 数据保存
	private MessageRecordsDBService messageRecordsDBService;
	private MessagesDBService messagesDBService;

	public CustomerCasesAdapter(Context context, List<FreeInquiryCasesInfo.Cases> datas) {
		super(context, datas);
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.free_inquiry_cases_view_page, null);
			holder.customerHeader = (CircleImageView) convertView
					.findViewById(R.id.customer_header);
			holder.customerName = (TextView) convertView
					.findViewById(R.id.customer_name);
			holder.customerSex = (TextView) convertView
					.findViewById(R.id.customer_sex);
			holder.customerAge = (TextView) convertView
					.findViewById(R.id.customer_age);
			holder.customerDes = (TextView) convertView
					.findViewById(R.id.customer_case_des);
			holder.admissions = (ImageView) convertView
					.findViewById(R.id.doctor_admissions_iv);
			holder.moreAdmissions = (TextView) convertView
					.findViewById(R.id.doctor_more_admissions_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Hidden on every bind, including reused rows.
		holder.moreAdmissions.setVisibility(View.INVISIBLE);

		ImageUtil.displayNormalImgCustomer(mList.get(position).avatar
				+ "@!avatar150x150", holder.customerHeader);
		// Names longer than four characters are cut to four plus "...". Example: a six-character
		// name shows its first four characters and the ellipsis. An empty name clears the view.
		if (!StringUtils.isEmpty(mList.get(position).name)) {
			if (mList.get(position).name.length() > 4) {
				holder.customerName.setText(mList.get(position).name.substring(
						0, 4) + "...");
			} else {
				holder.customerName.setText(mList.get(position).name);
			}
		} else {
			holder.customerName.setText("");
		}
		// 0-未知，1-男，2-女
		String sex = "";
		// Any sex code other than 0, 1 or 2 leaves the text empty.
		switch (mList.get(position).sex) {
		case 0:
			sex = "未知";
			break;
		case 1:
			sex = "男";
			break;
		case 2:
			sex = "女";
			break;
		default:
			break;
		}
		holder.customerSex.setText(sex);
		// A null birthday shows 0 years instead of a computed age.
		if (mList.get(position).birthday != null) {
			holder.customerAge.setText(TimeUtil.getAge(mList.get(position).birthday)+"岁");
		}else {
			holder.customerAge.setText("0岁");
		}
		holder.customerDes.setText(mList.get(position).description);
		// A fresh listener on each bind makes a reused row's button act on its current position.
		holder.admissions.setOnClickListener(new AdmissionsOnClick(position));
		return convertView;
	}

	static class ViewHolder {
		private CircleImageView customerHeader;
		private TextView customerName;
		private TextView customerSex;
		private TextView customerAge;
		private TextView customerDes;
		private ImageView admissions;
		private TextView moreAdmissions;
	}

	/**
	 * 
	 * 描述：接诊点击
	 * 
	 */
	class AdmissionsOnClick implements View.OnClickListener {

		/**
		 * Both the click and its success callback look up the case at this index in mList.
		 */
		private int position;

		public AdmissionsOnClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (manager == null) {
				manager = new JoinActivityManager(mContext);
			}
			manager.admissionsCase(2, IDRApplication.APP_VERSION_CODE,
					mList.get(position).customerId,
					mList.get(position).caseMirrorId, new IRequestListener() {

						// An error does nothing for this row and returns false.
						@Override
						public boolean onError(String error) {

							return false;
						}

						@Override
						public void onSuccess(String result) {
							// Local records are saved first. Then DoctorInterrogationActivity
							// starts with the customer id, name and avatar as extras and request
							// code 0. The cast requires mContext to be an Activity.
							saveMessage(result, mList.get(position));
							Intent intent = new Intent(mContext,
									DoctorInterrogationActivity.class);
							intent.putExtra("customerId",
									mList.get(position).customerId);
							intent.putExtra("name", mList.get(position).name);
							intent.putExtra("avatar",
									mList.get(position).avatar);
							((Activity) mContext).startActivityForResult(
									intent, 0);
						}
					});
		}
	}

	/**
	 * 
	 * 描述：接诊之后保存数据
	 */
	protected void saveMessage(String result, FreeInquiryCasesInfo.Cases cases) {
		// Both services are built on the application instance the first time an admission
		// succeeds.
		if (messageRecordsDBService == null) {
			messageRecordsDBService = new MessageRecordsDBService(
					IDRApplication.getInstance());
		}
		if (messagesDBService == null) {
			messagesDBService = new MessagesDBService(
					IDRApplication.getInstance());
		}
		// 数据库保存
		int doctorId = SpUtils.getInt(mContext, "doctorid", -1);
		Message message = new Message();
		message.setDoctorId(doctorId);
		message.setCustomerId(cases.customerId);
		message.setCustomerName(cases.name);
		message.setCustomerAvatar(cases.avatar);
		message.setRecordContent("您已接诊" + cases.name + "的问诊");
		message.setTime(System.currentTimeMillis());
		message.setSendDirection(1);
		message.setType("text");
		message.setDeviceType(2);
		message.setVersionCode(IDRApplication.APP_VERSION_CODE);
		// Reads data.messageDetail.id from the response. If any part is missing or malformed, the
		// message is not inserted, but the conversation summary below is still written.
		try {
			JSONObject json = new JSONObject(result);
			int messageId = json.getJSONObject("data").getJSONObject(
					"messageDetail").getInt("id");
			message.setId(messageId);
			message.setState(1);
			messagesDBService.insert(message);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Finds the summary by doctor and customer. A new one starts with zero unread and the
		// admit text as its last message. An existing one only gets its time, last message and
		// type replaced, so its unread count stays as it was.
		MessageRecords messageRecords = messageRecordsDBService.findById(
				MessageRecords.class, doctorId, cases.customerId);
		if (messageRecords == null) {
			MessageRecords newMessageRecords = new MessageRecords();
			newMessageRecords.setAvatar(cases.avatar);
			newMessageRecords.setDoctorId(doctorId);
			newMessageRecords.setTime(System.currentTimeMillis());
			newMessageRecords.setName(cases.name);
			newMessageRecords.setCustomerId(cases.customerId);
			newMessageRecords.setUnReadMessageCount(0);
			newMessageRecords.setLastMessage("您已接诊" + cases.name + "的问诊");
			newMessageRecords.setType("text");
			newMessageRecords.setLastUpdataTime(System.currentTimeMillis());
			messageRecordsDBService.insert(newMessageRecords);
		} else {
			messageRecords.setTime(System.currentTimeMillis());
			messageRecords.setLastMessage("您已接诊" + cases.name + "的问诊");
			messageRecords.setType("text");
			messageRecordsDBService.update(messageRecords);
		}
	}
}
