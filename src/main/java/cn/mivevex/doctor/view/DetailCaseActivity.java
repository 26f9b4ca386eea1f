/*
 * Shows one case's timeline items in two linked lists built from the same "items" extra: a left
 * index list and a right content list. Tapping a left row jumps the right list to the same
 * position. Scrolling the right list moves the left highlight to the first visible row. The
 * isLeftCilck flag is shared by the two listeners so that a jump caused by a tap is not echoed
 * back to the left list.
 */
package cn.mivevex.doctor.view;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.LeftListAdapter;
import cn.mivevex.doctor.adapter.RightListAdapter;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 详细病案Activity
 * 
 */
public class DetailCaseActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;

	@ViewInject(R.id.activity_case_detail_left_listview)
	private ListView leftListView;
	@ViewInject(R.id.activity_case_detail_right_listview)
	private ListView rightListView;

	/**
	 * True while the right list is moving because of a left tap; onScrollStateChanged clears it,
	 * after which onScroll drives the left list.
	 */
	private boolean isLeftCilck = true;

	private LeftListAdapter leftListAdapter;
	private RightListAdapter rightListAdapter;

	private ArrayList<DoctorTimeLinesInfo.Items> datas;

	public DoctorInterrogationManager doctorManager;

	private int customerId;

	private Gson gson;

	@Override
	protected int initLayout() {
		return R.layout.activity_detail_case;
	}

	@Override
	protected void initView() {
		gson = new Gson();

		doctorManager = new DoctorInterrogationManager(this);
		customerId = getIntent().getIntExtra("customerId", -1);
		datas = (ArrayList<DoctorTimeLinesInfo.Items>) getIntent().getSerializableExtra("items");
		title.setText("详细病案");
		back.setOnClickListener(this);
		// Adapters and both listeners are set only when a customerId extra was passed and items is
		// non-null; otherwise both lists stay empty and the handlers are never attached.
		if(customerId != -1){
			// init Data
			if(datas != null){

				// 跟左侧边栏的adapter
				leftListAdapter = new LeftListAdapter(this, datas);
				leftListView.setAdapter(leftListAdapter);
				// 右侧边栏adapeter
				rightListAdapter = new RightListAdapter(this, datas);

				rightListView.setAdapter(rightListAdapter);

				leftListView.setOnItemClickListener(new LeftListViewItemClick());
				rightListView.setOnScrollListener(new RightListViewScroll());
			}
		}
	}

	@Override
	protected void initData() {
	}

	/**
	 * 左侧点击处理
	 * 
	 */
	private class LeftListViewItemClick implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Both adapters are built from the same datas list, so one index addresses the same
			// item on both sides.
			rightListView.setSelection(position);
			leftListAdapter.setCurPosition(position);
			isLeftCilck = true;
		}
	}

	/**
	 * 右侧滑动处理
	 * 
	 */
	private class RightListViewScroll implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			isLeftCilck = false;// 判断是否滑动贴顶部记录
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 如果不是由于点击左边事件取滑动右侧ListView 则需要取处理左侧ListView
			if (!isLeftCilck) {
				// For example, if row 5 of the right list becomes the top visible row, row 5 is
				// highlighted and scrolled to on the left.
				leftListAdapter.setCurPosition(firstVisibleItem);
				leftListView.setSelection(firstVisibleItem);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu://返回键
			finish();
			break;
		default:
			break;
		}
	}

}
