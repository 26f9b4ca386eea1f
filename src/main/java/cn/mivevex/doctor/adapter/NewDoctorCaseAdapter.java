/*
 * Shows a doctor's timeline as one list row per day, each row either collapsed into a one-line
 * summary or expanded into an inner list of that day's entries. Per-row state lives in stateMap,
 * keyed by list position. It doubles as the view type, so the list view recycles collapsed and
 * expanded rows separately. Tapping a collapsed row or an expanded row's date toggles that row;
 * the adapter then notifies and resizes the outer list with setListViewHeightBasedOnChildren,
 * which also sizes each inner list to its full content. Tapping an inner entry opens an editor or
 * a detail screen, depending on the entry type.
 */
package cn.mivevex.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.HistoryCaseDetailActivity;
import cn.mivevex.doctor.view.UpdateSemeiographyActivity;
import cn.mivevex.doctor.view.widget.InnerListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewDoctorCaseAdapter extends BaseAdapter {
	/**
	 * View types are the state values 1 and 2, which must stay below this count; type 0 is never
	 * returned.
	 */
	private static final int TYPE_COUNT = 3;
	private static final int DOCTOR_CASE_CLOSE = 1;
	private static final int DOCTOR_CASE_OPEN = 2;
	private Context mContext;
	private List<DoctorTimeLinesInfo.TimeLine> mList;
	/**
	 * Maps each row position to DOCTOR_CASE_CLOSE or DOCTOR_CASE_OPEN; it needs an entry for every
	 * position in mList, or getItemViewType fails when unboxing a missing value.
	 */
	private Map<Integer, Integer> stateMap = new HashMap<Integer, Integer>();
	private ListView listView;
	private int customerId;

	/**
	 * data must be non-null because its size is read here; every row starts expanded, and the list
	 * reference is kept, so addData grows the caller's list.
	 */
	public NewDoctorCaseAdapter(Context context,
			List<DoctorTimeLinesInfo.TimeLine> data, ListView listView,
			int customerId) {
		super();
		this.mContext = context;
		this.listView = listView;
		for (int i = 0; i < data.size(); i++) {
			stateMap.put(i, DOCTOR_CASE_OPEN);
		}
		this.mList = data;
		this.customerId = customerId;

	}

	@Override
	public int getItemViewType(int position) {
		return stateMap.get(position);
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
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
	 * New rows get keys starting at the current map size: a map of 5 entries plus 2 new rows adds
	 * keys 5 and 6, which match the new list indices as long as the map and list sizes matched
	 * before. Null input does nothing and skips the notify.
	 */
	public void addData(List<DoctorTimeLinesInfo.TimeLine> data) {
		if (data != null) {
			mList.addAll(data);
			for (int i = 0; i < data.size(); i++) {
				stateMap.put(stateMap.size(), DOCTOR_CASE_OPEN);
			}
			notifyDataSetChanged();
			return;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The stored state picks which layout to build, and any convertView passed in has the same
		// type because the list view recycles by getItemViewType.
		int type = this.getItemViewType(position);
		if (type == DOCTOR_CASE_CLOSE) {
			convertView = getDoctorCase(position, convertView);
		} else if (type == DOCTOR_CASE_OPEN) {
			convertView = getDoctorCaseOpen(position, convertView);
		}
		return convertView;
	}

	private View getDoctorCaseOpen(int position, View convertView) {
		ViewHolderOpenCase holder;
		if (convertView == null) {
			holder = new ViewHolderOpenCase();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_open_case, listView, false);
			holder.dayOpenTextView = (TextView) convertView
					.findViewById(R.id.item_day_open);
			holder.monthOpenTextView = (TextView) convertView
					.findViewById(R.id.item_month_open);
			holder.doctorCaseOpen = (InnerListView) convertView
					.findViewById(R.id.doctor_case_list_open);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderOpenCase) convertView.getTag();
		}

		// A new inner adapter is set on every bind with the day's entries and the first count
		// value; the inner list is then sized to show all its rows without scrolling inside the
		// outer list.
		holder.doctorCaseOpen.setAdapter(new NewOpenCaseAdapter(mContext,
				mList.get(position).data, mList.get(position).counts.get(0), customerId));
		setListViewHeightBasedOnChildren(holder.doctorCaseOpen);
		// Tapping either date label toggles this row through changeState.
		holder.dayOpenTextView.setOnClickListener(new CloseCaseClick(position));
		holder.monthOpenTextView.setOnClickListener(new CloseCaseClick(position));
		setDate(holder.dayOpenTextView, holder.monthOpenTextView,
				mList.get(position).time);
		holder.doctorCaseOpen
				.setOnItemClickListener(new OpenCaseItemClick(mList
						.get(position).data, position));
		return convertView;
	}

	/**
	 * Splits the string from TimeUtil.time by fixed character positions. A string longer than 7
	 * characters gives the day from indices 8 to 9 and the month from 5 to 7; a shorter one gives
	 * the day from 3 to 4 and the month from 0 to 2.
	 */
	public void setDate(TextView day, TextView month, long time) {
		String date = TimeUtil.time(time);
		if (date.length() > 7) {
			day.setText(date.substring(8, 10));
			month.setText(date.substring(5, 8));
		} else {
			day.setText(date.substring(3, 5));
			month.setText(date.substring(0, 3));
		}
	}

	private View getDoctorCase(int position, View convertView) {
		ViewHolderCase holder;
		if (convertView == null) {
			holder = new ViewHolderCase();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_close_case, listView, false);
			holder.dayTextView = (TextView) convertView
					.findViewById(R.id.item_day);
			holder.monthTextView = (TextView) convertView
					.findViewById(R.id.item_month);
			holder.doctorCase = (TextView) convertView
					.findViewById(R.id.doctor_case);
			holder.itemRoot = (LinearLayout) convertView
					.findViewById(R.id.item_root);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderCase) convertView.getTag();
		}
		// The background reflects which of the second and third counts are nonzero. Neither gives
		// the plain white drawable, only the third gives the blue one, only the second gives the
		// yellow one, and both give the combined one.
		if (mList.get(position).counts.get(1) == 0) {
			if (mList.get(position).counts.get(2) == 0) {
				holder.doctorCase
						.setBackgroundResource(R.drawable.doctor_case_only_white);
			} else {
				holder.doctorCase.setBackgroundResource(R.drawable.doctor_case_bule);
			}
		} else {
			if (mList.get(position).counts.get(2) == 0) {
				holder.doctorCase.setBackgroundResource(R.drawable.doctor_case_yellow);
			} else {
				holder.doctorCase.setBackgroundResource(R.drawable.doctor_case_all);
			}
		}

		// With no entries, or a first entry with empty content, a placeholder is shown: row 0 gets
		// the wording for today and other rows a no-record-that-day text. Otherwise the first
		// entry's content is the summary.
		if (mList.get(position).counts.get(0) == 0) {
			if (position == 0) {
				holder.doctorCase.setText("今天还未添加记录");
			} else {
				holder.doctorCase.setText("当日无记录");
			}
		} else {
			if (StringUtils.isEmpty(mList.get(position).data.get(0).content)) {
				if (position == 0) {
					holder.doctorCase.setText("今天还未添加记录");
				} else {
					holder.doctorCase.setText("当日无记录");
				}
			} else {
				holder.doctorCase.setText(mList.get(position).data.get(0).content);
			}

		}
		// Tapping anywhere in the collapsed row toggles it through OpenItem.
		holder.itemRoot.setOnClickListener(new OpenItem(position));
		setDate(holder.dayTextView, holder.monthTextView, mList.get(position).time);
		return convertView;
	}

	static class ViewHolderCase {
		public TextView dayTextView, monthTextView, doctorCase;
		public LinearLayout itemRoot;
	}

	static class ViewHolderOpenCase {
		public TextView dayOpenTextView, monthOpenTextView;
		public InnerListView doctorCaseOpen;
	}

	/**
	 * Flips one row between collapsed and expanded, then notifies and resizes the outer list,
	 * whose height is fixed by setListViewHeightBasedOnChildren and would not grow or shrink by
	 * itself.
	 */
	public void changeState(int position) {
		if (stateMap.get(position) == DOCTOR_CASE_CLOSE) {
			stateMap.put(position, DOCTOR_CASE_OPEN);
		} else {
			stateMap.put(position, DOCTOR_CASE_CLOSE);
		}
		notifyDataSetChanged();
		setListViewHeightBasedOnChildren(listView);
	}
	/**
	 * Collapses every row that mList currently holds, then redraws and resizes the same way as
	 * changeState.
	 */
	public void closeAllCase() {
		for (int i = 0; i < mList.size(); i++) {
			stateMap.put(i, DOCTOR_CASE_CLOSE);
		}
		notifyDataSetChanged();
		setListViewHeightBasedOnChildren(listView);
		
	}
	class CloseCaseClick implements View.OnClickListener {
		public CloseCaseClick(int position) {
			this.position = position;
		}

		private int position;

		@Override
		public void onClick(View v) {

			changeState(position);
		}
	}

	/**
	 * Gives a list view a fixed height equal to the sum of its rows plus dividers, so it can sit
	 * inside another scrolling container without scrolling itself. Each row is built fresh with a
	 * null convertView and measured with measure(0, 0), an unspecified spec, so it reports its
	 * natural height. For 3 rows of 100 px and a 2 px divider, the height becomes 300 + 2 * 2 =
	 * 304. The list must already have layout params.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem != null) {
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Handles taps on entries of an expanded row: position refers to the inner list and
	 * outPosition to the outer row, and both are passed on in the intent. mContext must be an
	 * Activity for the startActivityForResult casts.
	 */
	class OpenCaseItemClick implements AdapterView.OnItemClickListener {
		private List<DoctorTimeLinesInfo.TimeLineData> timeLineList;
		private int outPosition;

		public OpenCaseItemClick(
				List<DoctorTimeLinesInfo.TimeLineData> timeLineList,
				int outPosition) {
			this.timeLineList = timeLineList;
			this.outPosition = outPosition;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String type = timeLineList.get(position).getType();
			// A trace entry with empty content on row 0 opens the editor in add mode with the
			// customer id and request code 0. Any other trace entry opens the editor on that
			// entry, serialized in the extras, with request code 1. A solution entry opens the
			// detail screen without expecting a result, and other types are ignored.
			if (type.equals("trace")) {
				if (StringUtils.isEmpty(timeLineList.get(position).content)
						&& outPosition == 0) {
					Intent intent = new Intent(mContext,
							UpdateSemeiographyActivity.class);
					intent.putExtra("customerId", customerId);
					intent.putExtra("type", 2);// 2:新增
					intent.putExtra("outPosition", outPosition);
					intent.putExtra("position", position);
					((Activity) mContext).startActivityForResult(intent, 0);
				} else {
					Intent intent = new Intent(mContext,
							UpdateSemeiographyActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("caseTrace",
							timeLineList.get(position));
					intent.putExtra("type", 1);// 1:跳转该记录
					intent.putExtra("outPosition", outPosition);
					intent.putExtra("position", position);
					intent.putExtras(bundle);
					((Activity) mContext).startActivityForResult(intent, 1);
				}
			} else if (type.equals("solution")) {
				Intent intent = new Intent(mContext,
						HistoryCaseDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("solutions",
						timeLineList.get(position));
				intent.putExtras(bundle);
				mContext.startActivity(intent);

			}
		}
	}

	class OpenItem implements View.OnClickListener {
		private int position;

		public OpenItem(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Same toggle as changeState, applied to the row this listener was created for.
			if (stateMap.get(position) == DOCTOR_CASE_CLOSE) {
				stateMap.put(position, DOCTOR_CASE_OPEN);
			} else {
				stateMap.put(position, DOCTOR_CASE_CLOSE);
			}
			notifyDataSetChanged();
			setListViewHeightBasedOnChildren(listView);
		}
	}
}
