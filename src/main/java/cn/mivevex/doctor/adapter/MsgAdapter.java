/*
 * Feeds a list of conversation summaries to a list view, with one recycled row per MessageRecords
 * entry showing avatar, display name, relative time, a preview of the last message, an unread
 * badge and a service-state icon. The adapter keeps the list it was given. The three data methods
 * change that list and then call notifyDataSetChanged, so the view asks again for getCount and
 * getView. The isMsgPager flag is read only in getView, and only for the badge.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

// 消息适配器
public class MsgAdapter extends BaseAdapter {

	private Context mContext;
	private List<MessageRecords> mList;
	private boolean isMsgPager;

	/**
	 * A null list is replaced by a fresh empty one so getCount never dereferences null; otherwise
	 * the caller's list object itself is kept, so later addData or refreshData calls change that
	 * same list.
	 */
	public MsgAdapter(Context context, List<MessageRecords> data,
			boolean isMsgPager) {
		this.mContext = context;
		if (data == null) {
			mList = new ArrayList<MessageRecords>();
		} else {
			mList = data;
		}
		this.isMsgPager = isMsgPager;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends a single record and ignores null, but notifies in both cases, so a null argument
	 * still triggers a redraw.
	 */
	public void addData(MessageRecords data) {
		if (data != null) {
			mList.add(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the contents in place rather than swapping the reference, so the list given to the
	 * constructor stays the one being shown; a null argument leaves it empty.
	 */
	public void refreshData(List<MessageRecords> datas) {
		mList.clear();
		if (datas != null) {
			mList.addAll(datas);
		}
		notifyDataSetChanged();
	}

	public void addData(List<MessageRecords> arrayData) {
		if (arrayData != null) {
			mList.addAll(arrayData);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are inflated and looked up only when the list view offers no recycled row; a
		// recycled row reuses the holder stored in its tag, so each field set below must be set on
		// every call to overwrite the previous row's values.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_msg, null);
			holder.headImg = (CircleImageView) convertView
					.findViewById(R.id.msg_item_headimg);
			holder.patientState = (ImageView) convertView
					.findViewById(R.id.msg_item_state);
			holder.patientName = (TextView) convertView
					.findViewById(R.id.msg_item_patientname);
			holder.patientMsg = (TextView) convertView
					.findViewById(R.id.msg_item_patientmsg);
			holder.msgTime = (TextView) convertView
					.findViewById(R.id.msg_item_time);
			holder.badge = (TextView) convertView
					.findViewById(R.id.msg_txt_Badge);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// On non-message pages the badge is hidden first; the unread-count branch below still sets
		// its visibility afterwards.
		if (!isMsgPager) {
			holder.badge.setVisibility(View.GONE);
		}

		// A fixed suffix is appended to the avatar address before it is loaded into the circular
		// image.
		ImageUtil.displayNormalImgCustomer(
				mList.get(position).getAvatar() + "@!avatar150x150", holder.headImg);

		// A non-empty remark name takes precedence over the record's own name.
		if (!StringUtils.isEmpty(mList.get(position).getRemarkName())) {
			holder.patientName.setText(mList.get(position).getRemarkName());
		} else {
			holder.patientName.setText(mList.get(position).getName());
		}
		holder.msgTime.setText(TimeUtil.diffTime(mList.get(position).getTime()));

		// The message type decides the preview: text shows the last message itself, png, jpg and
		// gif share one image label, and each other listed type gets its own bracketed label, with
		// confirm_refund and initiative_refund showing the same one.
		if (mList.get(position).getType().equals("text")) {
			holder.patientMsg.setText(mList.get(position).getLastMessage());
		} else if (mList.get(position).getType().equals("png") || mList.get(position).getType().equals("jpg") || mList.get(position).getType().equals("gif")) {
			holder.patientMsg.setText("  [图片]");
		} else if (mList.get(position).getType().equals("amr")) {
			holder.patientMsg.setText("  [语音]");
		} else if (mList.get(position).getType().equals("icase")) {
			holder.patientMsg.setText("  [病案]");
		} else if (mList.get(position).getType().equals("request_case")) {
			holder.patientMsg.setText("  [催促病案]");
		}else if (mList.get(position).getType().equals("service")) {
			holder.patientMsg.setText("  [购买服务]");
		} else if (mList.get(position).getType().equals("request_refund")) {
			holder.patientMsg.setText("  [申请退款]");
		} else if (mList.get(position).getType().equals("confirm_refund")) {
			holder.patientMsg.setText("  [同意退款]");
		} else if (mList.get(position).getType().equals("initiative_refund")) {
			holder.patientMsg.setText("  [同意退款]");
		} else if (mList.get(position).getType().equals("refuse_refund")) {
			holder.patientMsg.setText("  [拒绝退款]");
		} else if (mList.get(position).getType().equals("solution")) {
			holder.patientMsg.setText("  [方案]");
		} else if (mList.get(position).getType().equals("unknown")) {
			holder.patientMsg.setText("  [未知消息]");
		}

		// A count of 0 hides the badge; any other count, for example 3, shows it with the text
		// "3".
		if (mList.get(position).getUnReadMessageCount() == 0) {
			holder.badge.setVisibility(View.GONE);
		} else {
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(mList.get(position).getUnReadMessageCount()
					+ "");
		}

		// The service end time is compared with System.currentTimeMillis(): null or 0 selects the
		// not-paid icon, a value later than now the in-service icon, and any earlier nonzero value
		// the expired icon.
		if (mList.get(position).getServiceOutData() == null||mList.get(position).getServiceOutData()==0) {
			holder.patientState.setBackgroundResource(R.drawable.service_no_pay);
		} else if (mList.get(position).getServiceOutData() > System
				.currentTimeMillis()) {
			holder.patientState.setBackgroundResource(R.drawable.service_ing);
		} else {
			holder.patientState.setBackgroundResource(R.drawable.service_expire);
		}
		return convertView;
	}
}
