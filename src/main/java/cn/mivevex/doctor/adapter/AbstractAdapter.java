package cn.mivevex.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over mList. refresh, addData, clear and remove change the list instance the
 * adapter holds (the one given to the constructor), so callers that index their own list see the
 * same rows.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mList;

	public AbstractAdapter(Context context, List<T> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView);
	}

	public abstract View getView(int position, View convertView);

	public void refresh(List<T> list) {
		if (mList == null) {
			mList = new ArrayList<T>();
		}
		if (list != mList) {
			mList.clear();
			if (list != null) {
				mList.addAll(list);
			}
		}
		notifyDataSetChanged();
	}

	public void addData(List<T> list) {
		if (mList == null) {
			mList = new ArrayList<T>();
		}
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		if (mList != null) {
			mList.clear();
		}
		notifyDataSetChanged();
	}

	public void remove(T item) {
		if (mList != null) {
			mList.remove(item);
		}
		notifyDataSetChanged();
	}
}
