/*
 * Lists a customer's past cases page by page and opens one in HistoryCaseDetailActivity when
 * tapped. initData fetches the first page for the customerId from the intent through
 * DoctorInterrogationManager. Its Gson-parsed reply either fills a new HistoryCaseAdapter or shows
 * a placeholder. OnLoadMore asks for the next page, appends it to the adapter and tells the list
 * whether to stop, using the page count in the reply. A failed first load shows an error image
 * that retries initData when tapped.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.HistoryCaseAdapter;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.HistoryCaseInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 历史病例
 */
public class HistoryCaseActivity extends BaseActivity implements
		View.OnClickListener, RefreshListView.IOnLoadMoreListener,
		AdapterView.OnItemClickListener {
	@ViewInject(R.id.user_center_title)
	private TextView title;//标题
	@ViewInject(R.id.history_case_lv)
	private RefreshListView mListView;//listView
	@ViewInject(R.id.open_left_menu)
	private ImageView back;//返回按钮
	/**
	 * Created by the first successful non-empty load; OnLoadMore appends to it.
	 */
	private HistoryCaseAdapter historyCaseAdapter;
	/**
	 * Page counter; starts at 1 and is incremented before each load-more request.
	 */
	private int pageNO = 1;
	private int pageSize = 10;
	private DoctorInterrogationManager manager;
	private Gson gson;
	private int customerId;
	/**
	 * Reply for the first page; onItemClick reads rows from its solutions list.
	 */
	private HistoryCaseInfo historyCaseInfo;

	@ViewInject(R.id.no_data_iv)
	private ImageView noDataIv;//占位图片

	@ViewInject(R.id.no_data_rl)
	private RelativeLayout noDataRl;//没有数据

	@Override
	protected int initLayout() {
		return R.layout.activity_history_case;
	}

	@Override
	protected void initView() {
		title.setText(R.string.history_case);
		back.setOnClickListener(this);
		mListView.setOnLoadMoreListener(this);
		mListView.setOnItemClickListener(this);
		noDataIv.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// -1 means the intent has no id; then nothing is requested and the screen keeps its layout
		// state.
		customerId = getIntent().getIntExtra("customerId", -1);
		if (customerId != -1) {
			// Kept across calls, so a retry from the error image reuses the same manager.
			if (manager == null) {
				manager = new DoctorInterrogationManager(this);
			}

			manager.getSolutionList(pageNO, pageSize, customerId,
					new IRequestListener() {
						@Override
						public void onSuccess(String result) {
							if (null == gson) {
								gson = new Gson();
							}
							noDataRl.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
							historyCaseInfo = gson.fromJson(result,
									HistoryCaseInfo.class);
							// With no cases, the empty-history image is shown unclickable, unlike
							// the error image, so tapping it does not reload.
							if (historyCaseInfo.data.solutions == null
									|| historyCaseInfo.data.solutions.size() == 0) {
								noDataRl.setVisibility(View.VISIBLE);
								noDataIv.setBackgroundResource(R.drawable.no_data_histroy_case);
								noDataIv.setClickable(false);
								mListView.setVisibility(View.GONE);
							} else {
								historyCaseAdapter = new HistoryCaseAdapter(
										HistoryCaseActivity.this,
										historyCaseInfo.data.solutions);
								mListView.setAdapter(historyCaseAdapter);
							}
						}

						@Override
						public boolean onError(String error) {
							noDataRl.setVisibility(View.VISIBLE);
							noDataIv.setBackgroundResource(R.drawable.load_error);
							// The clickable error image routes taps through onClick back to
							// initData as a retry.
							noDataIv.setClickable(true);
							mListView.setVisibility(View.GONE);
							return false;
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.no_data_iv:
			initData();
			break;
		}
	}

	@Override
	public void OnLoadMore() {
		// pageNO is pre-incremented, so the first load-more after page 1 asks for page 2.
		manager.getSolutionListRefresh(++pageNO, pageSize, customerId,
				new IRequestListener() {

					@Override
					public void onSuccess(String result) {
						if (null == gson) {
							gson = new Gson();
						}
						HistoryCaseInfo refreshHistoryCaseInfo = gson
								.fromJson(result, HistoryCaseInfo.class);
						if (refreshHistoryCaseInfo.data.solutions == null
								|| refreshHistoryCaseInfo.data.solutions
										.size() == 0) {
							// An empty page ends loading with the same true flag used for errors
							// and for passing the last page.
							mListView.onLoadMoreComplete(true);
						} else {
							historyCaseAdapter
									.addData(refreshHistoryCaseInfo.data.solutions);
							// Passes the counter and the reply's total page count to choose the
							// flag.
							closeFootRefresh(pageNO,
									refreshHistoryCaseInfo.page.totalPage);
						}
					}

					@Override
					public boolean onError(String error) {
						mListView.onLoadMoreComplete(true);
						return false;
					}
				});
	}

	/**
	 * 底部加载关闭
	 *
	 */
	private void closeFootRefresh(int pageNo, int totalPage) {
		// Compares the field pageNO with totalPage: pageNO 3 with totalPage 2 passes true, while
		// pageNO 2 with totalPage 2 passes false.
		if (pageNO > totalPage) {
			mListView.onLoadMoreComplete(true);
		} else {
			mListView.onLoadMoreComplete(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, HistoryCaseDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("solution",
				historyCaseInfo.data.solutions.get(position - 1));
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
