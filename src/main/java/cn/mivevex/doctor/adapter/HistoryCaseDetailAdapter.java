/*
 * Lists the drugs of one prescription, one row per Drugs entry, showing its name, amount and unit.
 * getView inflates item_history_case_detail only when no view is recycled, and keeps the three
 * TextViews in a ViewHolder stored as the view's tag.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.HistoryCaseInfo;

import java.util.List;

public class HistoryCaseDetailAdapter extends AbstractAdapter<HistoryCaseInfo.Drugs> {

	public HistoryCaseDetailAdapter(Context mContext, List<HistoryCaseInfo.Drugs> mList) {
		super(mContext, mList);
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_history_case_detail, null);
			holder.pharmacyName = (TextView) convertView.findViewById(R.id.pharmacy_name);
			holder.pharmacyUnit = (TextView) convertView.findViewById(R.id.pharmacy);
			holder.pharmacyCountTv = (TextView) convertView.findViewById(R.id.pharmacy_count_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Name and amount are turned into text with String.valueOf before display, while the unit
		// is set exactly as returned.
		holder.pharmacyName.setText(String.valueOf(mList.get(position).getName()));
		holder.pharmacyCountTv.setText(String.valueOf(mList.get(position).getAmount()));
		holder.pharmacyUnit.setText(mList.get(position).getUnit());
		return convertView;
	}
	
	static class ViewHolder{
		/**
		 * 药品名称
		 */
		public TextView pharmacyName;
		/**
		 * 药品用量
		 */
		public TextView pharmacyCountTv;
		/**
		 * 药品单位
		 */
		public TextView pharmacyUnit;
	}
	
}
