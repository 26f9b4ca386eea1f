/*
 * Lists a patient's cases by date only: each row shows the case's updateTime formatted by
 * TimeUtil.timeSimple. The view and its single TextView are reused through a ViewHolder stored as
 * the view's tag.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.PatientCaseInfo;
import cn.mivevex.doctor.utils.TimeUtil;

import java.util.List;

public class MoreCaseAdapter extends AbstractAdapter<PatientCaseInfo.Cases> {

	public MoreCaseAdapter(Context mContext, List<PatientCaseInfo.Cases> mList) {
		super(mContext, mList);
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_more_case, null);
			holder.moreCaseName = (TextView) convertView.findViewById(R.id.more_case_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// updateTime goes through Long.valueOf before formatting, and the row shows no other case
		// data.
		holder.moreCaseName.setText(TimeUtil.timeSimple(Long.valueOf(mList.get(position).updateTime)));
		return convertView;
	}
	static class ViewHolder{
		public TextView moreCaseName;
	}
	
}
