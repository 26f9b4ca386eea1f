/*
 * Shows a paged list of free-inquiry cases with pull-to-refresh and load-more on scroll. initData
 * fetches the current page and builds a new adapter. OnRefresh fetches page 1 again and replaces
 * the adapter's data. Reaching the list foot fetches the next page and appends it. The pageNO and
 * loadMore fields are shared by all three paths: pageNO is the last page requested, and loadMore
 * blocks a new page fetch while one is pending. An empty or failed load swaps the list for an
 * image; only the error image is clickable, and a tap calls initData again.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.CustomerCasesAdapter;
import cn.mivevex.doctor.manager.JoinActivityManager;
import cn.mivevex.doctor.mode.FreeInquiryCasesInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 问诊库
 */
public class CustomerCasesActivity extends BaseActivity implements
		View.OnClickListener, RefreshListView.IOnRefreshListener,
		RefreshListView.ScrollToFootListener {

	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.customer_cases_lv)
	private RefreshListView customerCasesLv;
	@ViewInject(R.id.no_data_rl)
	private RelativeLayout noDataRl;
	@ViewInject(R.id.no_data_iv)
	private ImageView noDataIv;
	/**
	 * Holds the list from the initial load only; later pages go straight to the adapter.
	 */
	private List<FreeInquiryCasesInfo.Cases> cases;
	private FreeInquiryCasesInfo freeInquiryCasesInfo;
	private JoinActivityManager manager;
	private CustomerCasesAdapter casesAdapter;
	/**
	 * One-based number of the last page requested; it is moved forward before a load-more response
	 * arrives.
	 */
	private int pageNO = 1;
	private int pageSize = 10;
	/**
	 * True only when no refresh or load-more request is pending and the last page fetched was not
	 * empty.
	 */
	private boolean loadMore = true;
	private Gson gson;

	@Override
	protected int initLayout() {
		return R.layout.activity_customer_cases;
	}

	@Override
	protected void initView() {
		title.setText("问诊库");
		customerCasesLv.removeFootView();
		back.setOnClickListener(this);
		customerCasesLv.setOnRefreshListener(this);
		customerCasesLv.setScrollToFootListener(this);
		// This listener matters only in the error state, because the no-data state sets the image
		// unclickable.
		noDataIv.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		if (manager == null) {
			manager = new JoinActivityManager(this);
		}
		manager.queryFreeInquiryCases(pageNO, pageSize, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				noDataRl.setVisibility(View.GONE);
				customerCasesLv.setVisibility(View.VISIBLE);
				freeInquiryCasesInfo = gson.fromJson(result,
						FreeInquiryCasesInfo.class);
				cases = freeInquiryCasesInfo.data.cases;
				if (cases == null || cases.size() == 0) {
					noDataRl.setVisibility(View.VISIBLE);
					// An empty result is final, so its image is not clickable and gives no retry.
					noDataIv.setBackgroundResource(R.drawable.free_inquiry_list_no_data);
					noDataIv.setClickable(false);
					customerCasesLv.setVisibility(View.GONE);
					return;
				}
				// A new adapter is built on every call, so a retry replaces the list instead of
				// adding to it.
				casesAdapter = new CustomerCasesAdapter(
						CustomerCasesActivity.this, cases);
				customerCasesLv.setAdapter(casesAdapter);
			}

			@Override
			public boolean onError(String error) {
				noDataRl.setVisibility(View.VISIBLE);
				noDataIv.setBackgroundResource(R.drawable.load_error);
				noDataIv.setClickable(true);
				customerCasesLv.setVisibility(View.GONE);
				return false;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			this.finish();
			break;

		case R.id.no_data_iv:
			initData();
			break;
		default:
			break;
		}
	}

	@Override
	public void OnRefresh() {
		onRefreshData();
	}

	private void onRefreshData() {
		// Blocks load-more while the refresh runs, so a scroll to the foot cannot fetch a page
		// that the refresh is about to reset.
		loadMore = false;
		manager.queryFreeInquiryCasesRefresh(1, pageSize,
				new IRequestListener() {

					@Override
					public void onSuccess(String result) {
						customerCasesLv.onRefreshComplete();
						if (gson == null) {
							gson = new Gson();
						}
						noDataRl.setVisibility(View.GONE);
						customerCasesLv.setVisibility(View.VISIBLE);
						FreeInquiryCasesInfo refreshCasesInfo = gson.fromJson(
								result, FreeInquiryCasesInfo.class);
						List<FreeInquiryCasesInfo.Cases> customerCasesList = refreshCasesInfo.data.cases;
						if (customerCasesList == null
								|| customerCasesList.size() == 0) {
							noDataRl.setVisibility(View.VISIBLE);
							noDataIv.setBackgroundResource(R.drawable.free_inquiry_list_no_data);
							noDataIv.setClickable(false);
							customerCasesLv.setVisibility(View.GONE);
							return;
						}
						// Only an existing adapter is updated; no adapter is created on this path.
						if (casesAdapter != null) {
							casesAdapter.refresh(customerCasesList);
						}
						customerCasesLv.onLoadMoreComplete(false);
						// Resetting to 1 here means the next scroll to the foot asks for page 2.
						pageNO = 1;
						loadMore = true;
					}

					@Override
					public boolean onError(String error) {
						customerCasesLv.onRefreshComplete();
						// A failed refresh unblocks load-more but leaves pageNO as it was.
						loadMore = true;
						noDataRl.setVisibility(View.VISIBLE);
						noDataIv.setBackgroundResource(R.drawable.load_error);
						noDataIv.setClickable(true);
						customerCasesLv.setVisibility(View.GONE);
						return false;
					}
				});
	}

	@Override
	public void doWhatYouWant() {
		if (loadMore) {
			loadMore = false;
			// Pre-increment: with pageNO at 1, page 2 is requested and pageNO is already 2 before
			// the reply.
			manager.queryFreeInquiryCasesRefresh(++pageNO, pageSize,
					new IRequestListener() {

						@Override
						public void onSuccess(String result) {
							if (gson == null) {
								gson = new Gson();
							}
							FreeInquiryCasesInfo loadMoreData = gson.fromJson(
									result, FreeInquiryCasesInfo.class);
							List<FreeInquiryCasesInfo.Cases> loadMoreList = loadMoreData.data.cases;
							// loadMore stays false here, so later scrolls fetch nothing until a
							// successful refresh sets it true again.
							if (loadMoreList == null || loadMoreList.size() == 0) {
								ToastUtils.show(CustomerCasesActivity.this,
										"没有更多数据!");
								return;
							}
							if (casesAdapter != null) {
								casesAdapter.addData(loadMoreList);
								// Re-enabled only when an adapter exists to take the rows.
								loadMore = true;
							}
						}

						@Override
						public boolean onError(String error) {
							// The failed page is asked for again on the next scroll.
							pageNO--;
							loadMore = true;
							return false;
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes only for request code 0 combined with this app-defined result code; any other
		// result is ignored.
		if (requestCode == 0 && resultCode == Constants.UPDATE_FREE_CASES_DATA) {
			onRefreshData();
		}
	}
}
