/*
 * Edits the amount of each drug through one EditText per row, writing every change into the drug
 * objects and passing the whole list to a listener after each edit. Each EditText carries its row
 * position as a tag, refreshed on every bind, so the one watcher attached at creation updates
 * whichever row is shown now. A shared index remembers the last focused or tapped row so that
 * getView can give focus back to it after a refresh. The delete button only reports its position
 * to the listener.
 */
package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.HistoryCaseInfo;

import java.util.ArrayList;
import java.util.List;

public class UpdateCaseAdapter extends BaseAdapter {
	private Context mContext;
	private List<HistoryCaseInfo.Drugs> mList;
	
	/**
	 * Position of the row whose EditText was last focused or tapped; -1 means none.
	 */
	private Integer index = -1;
	public interface RefreshTotalWeightListener{
		public void onRefreshTotalWeightListener(List<HistoryCaseInfo.Drugs> mList);
		public void onDeleteDrugListener(int position);
	}
	
	private RefreshTotalWeightListener refreshTotalWeightListener;
	
	public UpdateCaseAdapter(Context context,List<HistoryCaseInfo.Drugs> datas,RefreshTotalWeightListener refreshTotalWeightListener) {
		mContext=context;
		if(datas==null){
			mList=new ArrayList<HistoryCaseInfo.Drugs>();
		}else{
			mList=datas;
		}
		this.refreshTotalWeightListener=refreshTotalWeightListener;
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 删除指定的
	 * @param data
	 */
	public void remove(HistoryCaseInfo.Drugs data){
		if(data!=null){
			mList.remove(data);
		}
		notifyDataSetChanged();
	}
	/**
	 * 添加指定的
	 * @param data
	 */
	public void addData(HistoryCaseInfo.Drugs data){
		if(data!=null){
			mList.add(data);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(mContext, R.layout.item_update_case, null);
			holder.pharmacyName=(TextView) convertView.findViewById(R.id.pharmacy_name);
			holder.pharmacyUnit=(TextView) convertView.findViewById(R.id.pharmacy);
			holder.pharmacyCountEt=(EditText) convertView.findViewById(R.id.pharmacy_count_et);
			holder.deleteDrug=(ImageView) convertView.findViewById(R.id.delete_drug);
			//给edittext设置tag  因为viewholder被复用  所以这里设置的tag值也要相应被改变     不能直接拿position 
			holder.pharmacyCountEt.setTag(position);
			holder.pharmacyCountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Only gaining focus moves index; the clearFocus of a rebind must not.
					if (hasFocus) {
						index = (Integer)v.getTag();
					}
				}
			});
			// A tap also records the row, and returning false lets the EditText handle the touch
			// as usual.
			holder.pharmacyCountEt.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						index = (Integer)v.getTag();
					}
					return false;
				}
			});
			
			//给edittext设置监听器
			class MyTextWatcher implements TextWatcher {

				private ViewHolder mHolder;

				public MyTextWatcher(ViewHolder holder) {
					mHolder = holder;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The position is read when the text changes, not when the watcher was built,
					// since the holder may now show another row.
					int position = (Integer) mHolder.pharmacyCountEt.getTag();
					// A lone "." becomes "0."; setText re-enters this method, where "0." takes the
					// decimal branch, stores 0.0 and puts the cursor after the point.
					if(s.toString().trim().substring(0).equals(".")){
						s = "0"+s;
						mHolder.pharmacyCountEt.setText(s);
						mList.get(position).setAmount(Double.valueOf(s.toString()));
						mHolder.pharmacyCountEt.setSelection(2);
					}else if(s.toString().contains(".")){
						// More than two digits after the point are cut: for "1.234" the check is
						// 5-1-1=3 > 2, so it becomes "1.23". The setText re-entry then sees 2
						// digits and stops.
						if(s.length()-1 - s.toString().indexOf(".") > 2){
							s = s.toString().subSequence(0,
									s.toString().indexOf(".")+3);
							mHolder.pharmacyCountEt.setText(s);
							mList.get(position).setAmount(Double.valueOf(s.toString()));
							mHolder.pharmacyCountEt.setSelection(s.length());
						}else{
							mList.get(position).setAmount(Double.valueOf(s.toString()));
							mHolder.pharmacyCountEt.setSelection(s.length());
						}
					}else if(s==null||"".equals(s.toString())){
						// Cleared text stores 0, the same value that getView shows as an empty
						// field.
						mList.get(position).setAmount(0d);
					}else{
						mList.get(position).setAmount(Double.valueOf(s.toString()));
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Runs on every change, including the setText calls made while binding rows.
					refreshTotalWeightListener.onRefreshTotalWeightListener(mList);
				}
			}
			holder.pharmacyCountEt.addTextChangedListener(new MyTextWatcher(holder));
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
			//这里也要赋值
			holder.pharmacyCountEt.setTag(position);
		}
		// setText below fires the watcher, which writes the parsed value back to the row whose tag
		// was just set. A zero amount is shown as blank text.
		double value = mList.get(position).getAmount();
		if(value==0||"".equals(value)){
			holder.pharmacyCountEt.setText("");
		}else{
			holder.pharmacyCountEt.setText(value+"");
		}
		// Focus is dropped on every bind and restored only on the row matching index, so after a
		// refresh the cursor stays in the row being edited and not in a recycled one.
		holder.pharmacyCountEt.clearFocus();
		if(index!=-1 && index==position){
			holder.pharmacyCountEt.requestFocus();
		}
		// A new listener on each bind replaces the old one, so the button reports the position the
		// row shows now.
		holder.deleteDrug.setOnClickListener(new DeleteDrugClick(position
				));
		holder.pharmacyName.setText(mList.get(position).getName());
		holder.pharmacyUnit.setText(mList.get(position).getUnit());
		return convertView;
	}
	
	public void removeEditTextData(int position){
	}
	
	static class ViewHolder{
		public TextView pharmacyName;
		public TextView pharmacyUnit;
		public ImageView deleteDrug;
		public EditText pharmacyCountEt;
	}
	
	class DeleteDrugClick implements View.OnClickListener{
		private int position;
		public DeleteDrugClick(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			refreshTotalWeightListener.onDeleteDrugListener(position);
		}
	}
}
