/*
 * Lists work time entries, each with a day label and up to three time slots. The label is a
 * formatted date for a one-time entry, or the weekday repeat text for a recurring one. The slots
 * come from splitting the entry's times string on semicolons.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.WorkTimeInfo;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;

import java.util.List;

public class WorkTimeAdapter extends AbstractAdapter<WorkTimeInfo.OnlineTimes> {

	public WorkTimeAdapter(Context context, List<WorkTimeInfo.OnlineTimes> datas) {
		super(context, datas);
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_work_time, null);
			holder = new ViewHolder();
			holder.workTimeDay = (TextView) convertView.findViewById(R.id.work_time_item_day);
			holder.workTimeOne = (TextView) convertView.findViewById(R.id.work_time_item_time1);
			holder.workTimeTwo = (TextView) convertView.findViewById(R.id.work_time_item_time2);
			holder.workTimeThree = (TextView) convertView.findViewById(R.id.work_time_item_time3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// date takes precedence; recycle is used only when date is null.
		if(mList.get(position).date!=null){//单次服务，显示日期
			holder.workTimeDay.setText(TimeUtil.time(mList.get(position).date));
		}else if(mList.get(position).recycle!=null){//循环重复服务，显示重复的星期
			holder.workTimeDay.setText(StringUtils.getWeekRepeat(mList.get(position).recycle));
		}
		// Splitting "a;b" gives two parts, so slots one and two show a and b and slot three is
		// cleared. Clearing the unused slots keeps a recycled row from showing an earlier entry's
		// times.
		String[] times = mList.get(position).times.split(";");
		if(times.length == 1){
			holder.workTimeOne.setText(times[0]);
			holder.workTimeTwo.setText("");
			holder.workTimeThree.setText("");
		}else if(times.length == 2){
			holder.workTimeOne.setText(times[0]);
			holder.workTimeTwo.setText(times[1]);
			holder.workTimeThree.setText("");
		}else if(times.length == 3){
			holder.workTimeOne.setText(times[0]);
			holder.workTimeTwo.setText(times[1]);
			holder.workTimeThree.setText(times[2]);
		}
		
		
		return convertView;
	}

	class ViewHolder {
		public TextView workTimeDay;
		public TextView workTimeOne;
		public TextView workTimeTwo;
		public TextView workTimeThree;
	}
}
