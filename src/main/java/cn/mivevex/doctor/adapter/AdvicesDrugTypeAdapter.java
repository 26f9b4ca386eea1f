/*
 * Renders drug categories as buttons, with at most one highlighted (red background, white text)
 * and the rest white with dark text. The constructor fills per-position background and color maps,
 * checkDrugType rewrites them, and getView reads them. currentDrugType holds the selected index,
 * or -2 for none, so choosing the same index again does nothing.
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

/**
 * 医嘱--药物分类
 */
public class AdvicesDrugTypeAdapter extends AbstractAdapter<DictionaryInfo.DictionaryList> {

	
	/**
	 * 控制单选的标记
	 */
	private int currentDrugType = -2;
	
	/**
	 * Keyed by list index. getView unboxes the entry for each shown position, so every index needs
	 * one.
	 */
	private Map<Integer, Integer> bgMap = new HashMap<Integer, Integer>();
	
	private Map<Integer, Integer> textcolor = new HashMap<Integer, Integer>();
	
	
	public AdvicesDrugTypeAdapter(Context context, List<DictionaryInfo.DictionaryList> datas) {
		super(context,datas);
		for (int i = 0; i < datas.size(); i++) {
			bgMap.put(i, R.drawable.background_button_white);
			textcolor.put(i, mContext.getResources().getColor(R.color.c333333));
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
	
	
	/**
	 * A negative position clears every highlight and stores -2. For example, -1 with item 2
	 * selected paints all items white and sets currentDrugType to -2.
	 */
	public void checkDrugType(int position){
		if (position != currentDrugType) {
			for (int i = 0; i < mList.size(); i++) {
				if (i == position) {
					bgMap.put(i, R.drawable.background_button_red);
					textcolor.put(i, mContext.getResources().getColor(R.color.white));
				}else {
					bgMap.put(i, R.drawable.background_button_white);
					textcolor.put(i, mContext.getResources().getColor(R.color.c333333));
				}
			}
			notifyDataSetChanged();
			if (position >= 0) {
				currentDrugType = position;
			}else {
				currentDrugType = -2;
			}
		}
	}
	
	static class ViewHolder {
		public TextView drugTypeName;
	}
}
