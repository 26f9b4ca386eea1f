/*
 * Lists withdrawal records with bank icon, destination bank, time, a minus-prefixed amount and a
 * review status. The status comes from checkResult: 0 shows under review in red, 1 shows success,
 * and 2 shows failure, both in gray.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.FinanceWithdrawInfo;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.util.List;

public class DoctorAccountRecordAdapter extends
		AbstractAdapter<FinanceWithdrawInfo.FinanceInfos> {

	public DoctorAccountRecordAdapter(Context context,
			List<FinanceWithdrawInfo.FinanceInfos> datas) {
		super(context, datas);

	}

	@Override
	public View getView(int position, View convertView) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.item_doctor_account_record, null);
			holder.bankImg = (CircleImageView) convertView
					.findViewById(R.id.item_bank_headimg);
			holder.payToWhere = (TextView) convertView
					.findViewById(R.id.item_pay_to);
			holder.payTime = (TextView) convertView
					.findViewById(R.id.item_pay_time);
			holder.payMoney = (TextView) convertView
					.findViewById(R.id.item_pay_money);
			holder.payState = (TextView) convertView
					.findViewById(R.id.item_pay_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageUtil.displayNormalImg(mList.get(position).bankIconUrl, holder.bankImg);
		holder.payToWhere.setText("转账到" + mList.get(position).bank);
		// The amount gets a leading minus sign, so 200 displays as -200.
		holder.payMoney.setText("-" + mList.get(position).financeMoney);
		// 0：处理中 1：成功 2：失败
		holder.payState.setTextColor(Color.parseColor("#666666"));
		// A checkResult outside 0 to 2 sets no text, so the row keeps whatever status it showed
		// before.
		if (mList.get(position).checkResult == 0) {
			holder.payState.setText("审核中");
			holder.payState.setTextColor(Color.RED);
		} else if (mList.get(position).checkResult == 1) {
			holder.payState.setText("转账成功");
		} else if (mList.get(position).checkResult == 2) {
			holder.payState.setText("转账失败");
		}
		holder.payTime.setText(TimeUtil.time(mList.get(position).time));

		return convertView;
	}

	static class ViewHolder {
		public CircleImageView bankImg;
		public TextView payToWhere;
		public TextView payTime;
		public TextView payMoney;
		public TextView payState;
	}
}
