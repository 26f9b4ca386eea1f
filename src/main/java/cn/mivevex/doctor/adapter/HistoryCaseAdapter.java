/*
 * Lists past prescriptions, each row showing its creation time and the names of its drugs joined
 * into one line. getView reuses a tagged ViewHolder for recycled rows and reads the row's
 * Solutions entry from the superclass list.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.HistoryCaseInfo;
import cn.mivevex.doctor.utils.TimeUtil;

import java.util.List;

public class HistoryCaseAdapter extends AbstractAdapter<HistoryCaseInfo.Solutions> {

	private List<HistoryCaseInfo.Drugs> drugs;

	public HistoryCaseAdapter(Context mContext, List<HistoryCaseInfo.Solutions> mList) {
		super(mContext, mList);
	}

	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_history_case, null);
			holder.historyCaseTime = (TextView) convertView.findViewById(R.id.history_case_item_time);
			holder.historyCaseContent = (TextView) convertView.findViewById(R.id.history_case_item_content);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Names are joined with 、 and no separator follows the last one: drugs A, B and C give
		// A、B、C, and a null list leaves the text empty.
		String histryCaseContent = ""; //对当前item进行填充数据 
		// drugs is a field, but it is reassigned on every call, so it only ever holds the list of
		// the row bound most recently.
		drugs = mList.get(position).drugs;
		if(drugs!=null){
			for(int i=0;i<drugs.size();i++){
				if(i==drugs.size()-1){
					histryCaseContent = histryCaseContent + drugs.get(i).getName();
				}else{
					histryCaseContent = histryCaseContent + drugs.get(i).getName() + "、";
				}
			}
		}
		holder.historyCaseTime.setText(TimeUtil.time(Long.valueOf(mList.get(position).createTime)));
		holder.historyCaseContent.setText(histryCaseContent);
		return convertView;
	}
	static class ViewHolder{
		public TextView historyCaseTime;
		public TextView historyCaseContent;
	}
	
}
