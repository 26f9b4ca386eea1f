/*
 * Shows services as rows of an icon, loaded from the item's URL, above the item's name, drawing
 * from the list held by the base adapter.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DictionaryInfo;
import cn.mivevex.doctor.utils.ImageUtil;

import java.util.List;

public class SelectServiceIconAdapter extends AbstractAdapter<DictionaryInfo.DictionaryList>{

	public SelectServiceIconAdapter(Context context,List<DictionaryInfo.DictionaryList> datas) {
		super(context, datas);
	}
	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(mContext, R.layout.item_service_icon, null);
			holder.serviceIcon=(ImageView) convertView.findViewById(R.id.item_service_ic);
			holder.serviceIconName=(TextView) convertView.findViewById(R.id.item_service_ic_name);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		ImageUtil.displayNormalImg(mList.get(position).iconUrl, holder.serviceIcon);
		holder.serviceIconName.setText(mList.get(position).name);
		return convertView;
	}
	
	static class ViewHolder{
		public ImageView serviceIcon;
		public TextView serviceIconName;
	}

}
