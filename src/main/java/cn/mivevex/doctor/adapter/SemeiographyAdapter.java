/*
 * Lists a patient's case trace entries, each shown as a creation time and its content, and can add
 * one extra row that uses a separate "add" layout. That row exists only when current is 0 and sits
 * after the last entry. getItemViewType tells the two kinds apart by position, and getView
 * inflates and binds by that type. addFirstItem puts a new entry at the top and refreshes.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.PatientCaseInfo;
import cn.mivevex.doctor.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class SemeiographyAdapter extends BaseAdapter {
	private Context mContext;
	private List<PatientCaseInfo.CaseTraces> mList;
	private int current;
	private static final int SHOW_SEMEIOGRAPHY=1;
	private static final int ADD_SEMEIOGRAPHY=2;
	/**
	 * The view type ids are 1 and 2, and each type must be below getViewTypeCount, so the count is
	 * 3 rather than 2.
	 */
	private static final int COUNT=3;
	public SemeiographyAdapter(Context context,List<PatientCaseInfo.CaseTraces> data,int current) {
		mContext=context;
		if(data==null){
			mList=new ArrayList<PatientCaseInfo.CaseTraces>();
		}else{
			mList=data;
		}
		this.current=current;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The position one past the last entry is the add row; with three entries and current 0,
		// the count is 4 and position 3 is the add row.
		return position==mList.size()?ADD_SEMEIOGRAPHY:SHOW_SEMEIOGRAPHY;
	}
	
	@Override
	public int getViewTypeCount() {
		return COUNT;
	}
	
	@Override
	public int getCount() {
		return current==0?mList.size()+1:mList.size();
	}
	@Override
	public Object getItem(int position) {
		return position>=getCount()?null:position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=null;
		ViewHolder holder;
		if(convertView==null){
			holder=new ViewHolder();
			if(getItemViewType(position)==SHOW_SEMEIOGRAPHY){
				view=View.inflate(mContext, R.layout.item_semeiography_lv, null);
				holder.semeiographyTime=(TextView) view.findViewById(R.id.item_semeiography_time);
				holder.semeiographyContent=(TextView) view.findViewById(R.id.item_semeiography_content);
			}else if(getItemViewType(position)==ADD_SEMEIOGRAPHY){
				view=View.inflate(mContext, R.layout.item_semeiography_add, null);
			}
			view.setTag(holder);
		}else{
			view=convertView;
			holder=(ViewHolder) view.getTag();
		}
		// Only entry rows carry text views; the add row has nothing to bind.
		if(getItemViewType(position)==SHOW_SEMEIOGRAPHY){
			holder.semeiographyTime.setText(TimeUtil.time(mList.get(position).getCreateTime()));
			holder.semeiographyContent.setText(mList.get(position).getContent());
		}
		return view;
	}
	
	/**
	 * 增加第一条记录
	 * @param caseTraces
	 */
	public void addFirstItem(PatientCaseInfo.CaseTraces caseTraces){
		if(caseTraces!=null){
			// Index 0 puts the entry first; the add row stays last because its position follows
			// the list size.
			mList.add(0, caseTraces);
			notifyDataSetChanged();
		}
	}
	static class ViewHolder{
		public TextView semeiographyTime;
		public TextView semeiographyContent;
	}
}
