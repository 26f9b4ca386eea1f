/*
 * Feeds a list with one tag cell per dictionary entry, then one trailing cell for adding more
 * tags. The count is one more than the list size. getItemViewType marks that last position as the
 * add cell, so getView inflates and fills the matching layout. A null list becomes empty, which
 * leaves only the add cell.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DictionaryInfo;

import java.util.ArrayList;
import java.util.List;

public class AddServiceLablesAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<DictionaryInfo.DictionaryList> mList = null;
	/**
	 * 展示标签
	 */
	private static final int SHOW_LABLE = 1;
	
	/**
	 * 添加更多标签
	 */
	private static final int MORE_LABLE = 2;
	/**
	 * 视图类型总数
	 */
	private static final int TYPE_COUNT = 3;
	
	public AddServiceLablesAdapter(Context context, List<DictionaryInfo.DictionaryList> datas) {
		mContext = context;
		if (datas == null) {
			mList = new ArrayList<>();
		}else{
			mList = datas;
		}
	}
	
	/**
	 * A position equal to the list size is the trailing cell. With three entries, positions 0 to 2
	 * are tags and position 3 is the add cell.
	 */
	public int getItemViewType(int position) {
		if (position == mList.size()) {
			return MORE_LABLE;
		}
		return SHOW_LABLE;
	}
	
	/**
	 * Returning 3 keeps the type values 1 and 2 below the count, as the adapter view contract
	 * requires.
	 */
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getCount() {
		return mList.size()+1;
	}

	@Override
	public Object getItem(int position) {
		if (position >= getCount()) {
			return null;
		}
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		
		if(convertView == null)
		{
			holder = new ViewHolder();
			if (getItemViewType(position) == SHOW_LABLE) {
				convertView = View.inflate(mContext, R.layout.item_service_tag, null);
				holder.serviceLable = (TextView)convertView.findViewById(R.id.lable_tv);
			}else if (getItemViewType(position) == MORE_LABLE) {
				convertView = View.inflate(mContext, R.layout.item_more_service_tag, null);
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// Only tag cells get text; the add cell's holder has no text view bound.
		if (getItemViewType(position) == SHOW_LABLE) {
			holder.serviceLable.setText(mList.get(position).name);
		}
		return convertView;
	}
	
	
	static class ViewHolder {
		public TextView serviceLable;
	}
}
