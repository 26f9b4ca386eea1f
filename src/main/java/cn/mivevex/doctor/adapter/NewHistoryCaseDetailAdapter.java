/*
 * Binds each drug entry of a case detail to a row showing its name, amount and unit, reusing
 * recycled rows through a holder stored in the view tag. The context and the list come from the
 * superclass, which receives both in the constructor; getView reads them as mContext and mList.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;

import java.util.List;

public class NewHistoryCaseDetailAdapter extends
		AbstractAdapter<DoctorTimeLinesInfo.Drugs> {
	public NewHistoryCaseDetailAdapter(Context context,
			List<DoctorTimeLinesInfo.Drugs> datas) {
		super(context, datas);
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.item_history_case_detail, null);
			holder.pharmacyName = (TextView) convertView
					.findViewById(R.id.pharmacy_name);
			holder.pharmacyUnit = (TextView) convertView
					.findViewById(R.id.pharmacy);
			holder.pharmacyCountTv = (TextView) convertView
					.findViewById(R.id.pharmacy_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Appending "" turns each field into its String form before setText, so a null name shows
		// as the text null.
		holder.pharmacyName
				.setText(mList.get(position).name + "");
		holder.pharmacyCountTv
				.setText(mList.get(position).amount + "");
		holder.pharmacyUnit.setText(mList.get(position).unit);

		return convertView;
	}

	static class ViewHolder {
		public TextView pharmacyName, pharmacyCountTv, pharmacyUnit;
	}
}
