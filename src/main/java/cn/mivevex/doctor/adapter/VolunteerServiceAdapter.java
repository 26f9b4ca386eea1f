/*
 * Shows promotion images in a list whose first row is fixed. Position 0 always shows a built-in
 * drawable with the state icon hidden. Every later position loads its item's image URL and shows
 * the state icon.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.VolunteerServiceInfo;
import cn.mivevex.doctor.utils.ImageUtil;

import java.util.List;

public class VolunteerServiceAdapter extends AbstractAdapter<VolunteerServiceInfo.PromotionConfigList> {

	public VolunteerServiceAdapter(Context context,
			List<VolunteerServiceInfo.PromotionConfigList> datas) {
		super(context, datas);
	}


	@Override
	public View getView(int position, View convertView) {
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(mContext, R.layout.item_volunteer_service, null);
			holder.serviceIv=(ImageView) convertView.findViewById(R.id.service_iv);
			holder.serviceState=(ImageView) convertView.findViewById(R.id.service_state);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// Both branches set the visibility, so a recycled view never keeps the state of its
		// previous row; the item at position 0 is never read.
		if(position==0){
			holder.serviceState.setVisibility(View.GONE);
			holder.serviceIv.setImageResource(R.drawable.no_join_activity);
		}else{
			holder.serviceState.setVisibility(View.VISIBLE);
			ImageUtil.displayNormalImg(mList.get(position).image, holder.serviceIv);
		}
		
		return convertView;
	}
	
	static class ViewHolder{
		public ImageView serviceIv;
		public ImageView serviceState;
	}

}
