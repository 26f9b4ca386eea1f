/*
 * Renders a column of item names, marking an item with a dot when it has content and highlighting
 * the row at curPosition. Callers move the highlight through setCurPosition, which stores the
 * index and redraws the list. Until it is called, curPosition is 0, so the first row is
 * highlighted.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;

import java.util.ArrayList;

/**
 * 左侧列表的Adapter
 */
public class LeftListAdapter extends AbstractAdapter<DoctorTimeLinesInfo.Items> {

	/**
	 * Created once from the constructor's context and reused for every row inflation.
	 */
	private LayoutInflater inflater;
	private int curPosition; 

	public LeftListAdapter(Context mContext, ArrayList<DoctorTimeLinesInfo.Items> mList) {
		super(mContext, mList);
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView) {
		DoctorTimeLinesInfo.Items item = mList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_leftlist, null);
			holder.tv = (TextView) convertView.findViewById(R.id.item_leftlist_tv);
			holder.v = convertView.findViewById(R.id.item_leftlist_point);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText(item.itemName);
		//显示红点 代表有内容
		holder.v.setVisibility(View.INVISIBLE);
		for(int i = 0; i<item.options.size();i++){
			// The dot shows if option 0 has a non-empty name or any later option is selected. The
			// first match stops the loop; with no match, or no options, the dot stays hidden.
			if(i==0){//主诉相关需要显示为文字
				if(item.options.get(i).optionName!=null && item.options.get(i).optionName.length()>0){
					holder.v.setVisibility(View.VISIBLE);
					break;
				}
			}else {
				if(item.options.get(i).isSelect){
					holder.v.setVisibility(View.VISIBLE);
					break;
				}
			}
			holder.v.setVisibility(View.INVISIBLE);
		}
		//设置选中状态
		if(curPosition==position){
			// The background is set in both branches so that a recycled row loses an earlier
			// highlight.
			convertView.setBackgroundColor(Color.WHITE);
		}else {
			convertView.setBackgroundColor(0xfff4f4f4);
		}
		return convertView;
	}
	
	/**
	 * Any int is stored; a value that matches no row leaves every row unhighlighted.
	 */
	public void setCurPosition(int curPosition) {
		this.curPosition = curPosition;
		this.notifyDataSetChanged();
	}

	private class ViewHolder {
		public TextView tv;
		public View v;

	}
}
