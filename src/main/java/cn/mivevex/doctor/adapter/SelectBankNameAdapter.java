/*
 * Shows a list of banks for picking one, each row with an icon loaded from its URL, its name and a
 * check mark. A map from position to drawable decides each row's mark. The constructor fills it
 * with the unchecked drawable for every item, setCurrent rewrites it so that at most one row is
 * checked, and getView reads it on every bind.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DictionaryInfo;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBankNameAdapter extends AbstractAdapter<DictionaryInfo.DictionaryList>{
	/**
	 * Values are drawable resource ids, keyed by the positions present when the adapter was built.
	 */
	private Map<Integer,Integer> backGround=new HashMap<Integer,Integer>();

	public SelectBankNameAdapter(Context context,List<DictionaryInfo.DictionaryList> datas) {
		super(context, datas);
		for(int i=0;i<mList.size();i++){
			backGround.put(i, R.drawable.unchecked);
		}
	}
	@Override
	public View getView(final int position, View convertView) {
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(mContext, R.layout.item_select_bank_name, null);
			holder.root=(LinearLayout) convertView.findViewById(R.id.root);
			holder.checkState=(ImageView) convertView.findViewById(R.id.check_state);
			holder.bankImage=(CircleImageView) convertView.findViewById(R.id.bank_image);
			holder.bankName=(TextView) convertView.findViewById(R.id.bank_name);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// The mark is set on every bind, so a recycled row never keeps the mark of the row it
		// showed before.
		holder.checkState.setBackgroundResource(backGround.get(position));
		ImageUtil.displayNormalImg(mList.get(position).iconUrl, holder.bankImage);
		holder.bankName.setText(mList.get(position).name);
		return convertView;
	}
	
	/**
	 * A position outside the list leaves every row unchecked; with three banks, setCurrent(1)
	 * gives {0: unchecked, 1: checked, 2: unchecked}.
	 */
	public void setCurrent(int position){
		//选中项显示勾选，其余显示未选
		for(int i=0;i<mList.size();i++){
			if(i==position){
				backGround.put(position, R.drawable.checked);
			}else{
				backGround.put(i, R.drawable.unchecked);
			}
		}
		notifyDataSetChanged();
	}
	
	static class ViewHolder{
		public LinearLayout root;
		public ImageView checkState;
		public CircleImageView bankImage;
		public TextView bankName;
	}

}
