/*
 * Lists services with their name and a start-end time range, and highlights the selected row by
 * its background color. The constructor resolves the colors once into a position-to-color map,
 * giving the initial current index the highlight and every other row white. setCurrent swaps only
 * the old and new entries and refreshes, and getView paints both text views of a row from the map.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.SelectServiceTimeInfo;
import cn.mivevex.doctor.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectServiceAdapter extends BaseAdapter {
	private List<SelectServiceTimeInfo.ServiceTimes> mList;
	private Context mContext;
	/**
	 * Holds resolved color values, not resource ids, so getView can pass them straight to
	 * setBackgroundColor.
	 */
	private Map<Integer,Integer> backGround=new HashMap<Integer,Integer>();
	/**
	 * Index of the highlighted row; setCurrent needs it to know which entry to reset.
	 */
	private int current;
	public SelectServiceAdapter(Context context,List<SelectServiceTimeInfo.ServiceTimes> data,int current) {
		mContext=context;
		if(data==null){
			mList=new ArrayList<SelectServiceTimeInfo.ServiceTimes>();
		}else{
			mList=data;
		}
		this.current=current;
		for(int i=0;i<mList.size();i++){
			if(i==current){
				backGround.put(i, mContext.getResources().getColor(R.color.expand_textview_button));
			}else{
				backGround.put(i, mContext.getResources().getColor(R.color.white));
			}
		}
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(mContext, R.layout.item_select_service, null);
			holder.serviceName=(TextView) convertView.findViewById(R.id.service_name);
			holder.serviceTime=(TextView) convertView.findViewById(R.id.service_time);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}

		// Both views get the same color so the whole row reads as selected. The color is set on
		// every bind so a recycled row does not keep an old highlight.
		holder.serviceName.setBackgroundColor(backGround.get(position));
		holder.serviceTime.setBackgroundColor(backGround.get(position));
		
		holder.serviceName.setText(mList.get(position).name);
		holder.serviceTime.setText(TimeUtil.time(mList.get(position).startTime)+"-"+TimeUtil.time(mList.get(position).endTime));
		return convertView;
	}
	
	public void setCurrent(int position){
		// Only two map entries change: with current 1, setCurrent(3) makes 1 white and 3
		// highlighted. Passing the current index does nothing, not even a refresh.
		if(current!=position){
			//原来选中的项恢复白色背景
			backGround.put(current, mContext.getResources().getColor(R.color.white));
			backGround.put(position, mContext.getResources().getColor(R.color.expand_textview_button));

			current=position;
			notifyDataSetChanged();
		}
	}
	static class ViewHolder{
		public TextView serviceName;
		public TextView serviceTime;
	}
}
