/*
 * Renders finance records as bill rows, using the same views for two kinds of row: a withdrawal
 * when type is 1 and a customer purchase otherwise. getView inflates item_doctor_bill only when no
 * view is recycled, keeps its six child views in a ViewHolder stored as the view's tag, and on
 * every call refills them from mList, which the superclass holds along with mContext. Withdrawals
 * show the amount with a minus sign and purchases with a plus sign.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorBillInfo;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.util.List;

public class DoctorBillAdapter extends AbstractAdapter<DoctorBillInfo.FinanceInfos> {

	public DoctorBillAdapter(Context mContext, List<DoctorBillInfo.FinanceInfos> mList) {
		super(mContext, mList);
	}

	@Override
	public View getView(int position, View convertView) {
		// The findViewById lookups run only for a new view; a recycled row reuses its tagged
		// holder, so the text set below replaces whatever the previous position left there.
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_doctor_bill, null);
			holder.headImg = (CircleImageView) convertView.findViewById(R.id.bill_item_headimg);
			holder.doctorBillName = (TextView) convertView.findViewById(R.id.bill_item_name);
			holder.doctorBillServiceName = (TextView) convertView.findViewById(R.id.bill_item_service_name);
			holder.doctorBillTime = (TextView) convertView.findViewById(R.id.bill_item_time);
			holder.doctorBillMoney = (TextView) convertView.findViewById(R.id.bill_item_money);
			holder.doctorBillState = (TextView) convertView.findViewById(R.id.bill_item_pay_state);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		if(mList.get(position).type==1){ // 提现
			ImageUtil.displayNormalImg(mList.get(position).avatar, holder.headImg);
			holder.doctorBillName.setText("提现-");
			// For withdrawals the service-name slot shows the bank field, and the name slot shows
			// a fixed label rather than a person's name.
			holder.doctorBillServiceName.setText(mList.get(position).bank);
			holder.doctorBillTime.setText(TimeUtil.time(Long.valueOf(mList.get(position).time)));
			holder.doctorBillMoney.setText("-"+mList.get(position).financeMoney);
			// financeCheckResult picks the status label: 0 under review, 1 withdrawal succeeded, 2
			// withdrawal failed.
			if(mList.get(position).financeCheckResult==0){
				holder.doctorBillState.setText("审核中");
			}else if(mList.get(position).financeCheckResult==1){
				holder.doctorBillState.setText("提现成功");
			}else if(mList.get(position).financeCheckResult==2){
				holder.doctorBillState.setText("提现失败");
			}
		}else{
			// Customer avatars use a different ImageUtil loader, and the fixed suffix is appended
			// to the avatar URL first.
			ImageUtil.displayNormalImgCustomer(mList.get(position).avatar + "@!avatar150x150", holder.headImg);
			// A non-empty remark name takes priority over the customer's own name, and either one
			// is followed by a dash.
			if(!StringUtils.isEmpty(mList.get(position).remarkName)){
				holder.doctorBillName.setText(mList.get(position).remarkName + "-");
			}else{
				holder.doctorBillName.setText(mList.get(position).customerName + "-");
			}
			holder.doctorBillServiceName.setText("购买"+mList.get(position).serviceName);
			holder.doctorBillTime.setText(TimeUtil.time(Long.valueOf(mList.get(position).time)));
			holder.doctorBillMoney.setText("+"+mList.get(position).financeMoney);
			// getState() maps ten values onto labels, and the pairs 2 and 3, 6 and 7, and 8 and 9
			// each share one label.
			switch (mList.get(position).getState()) {
			case 0:
				holder.doctorBillState.setText("服务完成");
				break;
			case 1:
				holder.doctorBillState.setText("未付款");
				break;
			case 2:
				holder.doctorBillState.setText("服务中");
				break;
			case 3:
				holder.doctorBillState.setText("服务中");
				break;
			case 4:
				holder.doctorBillState.setText("交易成功");
				break;
			case 5:
				holder.doctorBillState.setText("申请退款");
				break;
			case 6:
				holder.doctorBillState.setText("同意退款");
				break;
			case 7:
				holder.doctorBillState.setText("同意退款");
				break;
			case 8:
				holder.doctorBillState.setText("拒绝退款");
				break;
			case 9:
				holder.doctorBillState.setText("拒绝退款");
				break;
			}
		}
		return convertView;
	}
	static class ViewHolder{
		public TextView doctorBillName;
		public TextView doctorBillServiceName;
		public TextView doctorBillTime;
		public TextView doctorBillState;
		public TextView doctorBillMoney;
		public CircleImageView headImg;
	}
	
}
