/*
 * Renders drug categories as toggle buttons that all start selected, red with white text. chooses
 * holds each index's on or off state, and bgMap and textcolor hold the drawable and color that
 * getView applies. checkDrugType flips one entry and repaints every index from chooses, and
 * refreshState selects all again.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DictionaryInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoosesDrugTypeAdapter extends AbstractAdapter<DictionaryInfo.DictionaryList> {
	
	private Map<Integer, Integer> bgMap = new HashMap<Integer, Integer>();
	
	private Map<Integer, Integer> textcolor = new HashMap<Integer, Integer>();
	
	private Map<Integer,Boolean> chooses = new HashMap<>();
	
	public ChoosesDrugTypeAdapter(Context context, List<DictionaryInfo.DictionaryList> datas) {
		super(context,datas);
		for (int i = 0; i < datas.size(); i++) {
			bgMap.put(i, R.drawable.background_button_red);
			textcolor.put(i, mContext.getResources().getColor(R.color.white));
			chooses.put(i, true);
		}
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder = null;
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_drug_type, null);
			holder.drugTypeName = (TextView)convertView.findViewById(R.id.drug_type_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.drugTypeName.setBackgroundResource(bgMap.get(position));
		holder.drugTypeName.setTextColor(textcolor.get(position));
		holder.drugTypeName.setText(mList.get(position).name);
		return convertView;
	}
	
	public void checkDrugType(int position){
			// Unboxing needs an entry for this index. Toggling index 1 from true makes it white
			// with dark text on the next draw.
			boolean flag = chooses.get(position);
			chooses.put(position, !flag);
			for (int i = 0; i < mList.size(); i++) {
				if (chooses.get(i)) {
					bgMap.put(i, R.drawable.background_button_red);
					textcolor.put(i, mContext.getResources().getColor(R.color.white));
				}else {
					bgMap.put(i, R.drawable.background_button_white);
					textcolor.put(i, mContext.getResources().getColor(R.color.c333333));
				}
			}
			notifyDataSetChanged();
	}
	
	/**
	 * Restores every item to selected, as after construction, sized by the current list.
	 */
	public void refreshState(){
		for (int i = 0; i < mList.size(); i++) {
			bgMap.put(i, R.drawable.background_button_red);
			textcolor.put(i, mContext.getResources().getColor(R.color.white));
			chooses.put(i, true);
		}
		notifyDataSetChanged();
	}
	
	static class ViewHolder {
		public TextView drugTypeName;
	}
}
