/*
 * Lists the doctor's bills page by page, with pull-to-refresh, load-more, and a full-screen
 * placeholder for errors or an empty first page. initData loads page 1 and shows either the list
 * or the placeholder; tapping the placeholder after an error runs initData again. Tapping a row
 * opens the bill detail for a result, and the state it returns is written back into the stored
 * row. pageNO is shared by load-more and refresh, and doctorBillInfo keeps the first page, which
 * row taps read from.
 */
package cn.mivevex.doctor.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.DoctorBillAdapter;
import cn.mivevex.doctor.manager.DoctorInterrogationManager;
import cn.mivevex.doctor.mode.DoctorBillInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 医生账单
 * 
 *
 */
public class DoctorBillActivity extends BaseActivity implements RefreshListView.IOnRefreshListener,RefreshListView.IOnLoadMoreListener,View.OnClickListener,AdapterView.OnItemClickListener{
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.doctor_bill)
	private RefreshListView billListView;
	private DoctorBillAdapter doctorBillAdapter;
	private DoctorInterrogationManager manager;
	private int pageNO = 1;
	private int pageSize = 10;
	private Gson gson; 
	private DoctorBillInfo doctorBillInfo;
	/**
	 * Defaults to -1 when no customerId extra is passed; the value is sent as is with every
	 * request.
	 */
	private int customerId = -1;
	@ViewInject(R.id.no_data_rl)//异常layout
	private RelativeLayout noDataRl;
	@ViewInject(R.id.no_data_iv)//显示的iv
	private ImageView noDataIv;
	@Override
	protected int initLayout() {
		return R.layout.activity_bill_listview;
	}

	@Override
	protected void initView() {
		title.setText("账单");
		back.setOnClickListener(this);
		billListView.setOnRefreshListener(this);
		billListView.setOnLoadMoreListener(this);
		billListView.setOnItemClickListener(this);
		noDataIv.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		customerId = getIntent().getIntExtra("customerId", -1);
		if(manager == null) {
			manager = new DoctorInterrogationManager(this);
		}
		manager.getFinanceList(pageNO, pageSize, customerId, new IRequestListener() {

			@Override
			public boolean onError(String error) {
				noDataRl.setVisibility(View.VISIBLE);
				noDataIv.setBackgroundResource(R.drawable.load_error);
				// Only the error image is clickable, so only this case retries; the empty-data
				// image below sets clickable to false.
				noDataIv.setClickable(true);
				billListView.setVisibility(View.GONE);
				return false;
			}

			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				noDataRl.setVisibility(View.GONE);
				billListView.setVisibility(View.VISIBLE);
				doctorBillInfo = gson.fromJson(result, DoctorBillInfo.class);
				// The adapter is created only here, so later refresh and load-more calls work on
				// this adapter.
				if(doctorBillInfo.data.financeInfos != null && doctorBillInfo.data.financeInfos.size() != 0){
					doctorBillAdapter = new DoctorBillAdapter(DoctorBillActivity.this, doctorBillInfo.data.financeInfos);
					billListView.setAdapter(doctorBillAdapter);
				}else{
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.no_data_bill);
					noDataIv.setClickable(false);
					billListView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void OnLoadMore() {
		pageNO ++;
		manager.getFinanceListRefresh(pageNO, pageSize, customerId, new IRequestListener() {
			
			@Override
			public boolean onError(String error) {
				// The failed page is asked for again on the next load.
				pageNO--;
				billListView.onLoadMoreComplete(false);
				return false;
			}
			
			@Override
			public void onSuccess(String result) {
				if(gson == null){
					gson = new Gson();
				}
				DoctorBillInfo loadMoreBillInfo = gson.fromJson(result, DoctorBillInfo.class);
				List<DoctorBillInfo.FinanceInfos> infos = loadMoreBillInfo.data.financeInfos;
				if(infos != null && infos.size() != 0){
					doctorBillAdapter.addData(infos);
					closeFootRefresh(pageNO,loadMoreBillInfo.page.totalPage);
				}else{
					billListView.onLoadMoreComplete(true);
				}
			}
		});
	}

	@Override
	public void OnRefresh() {
		if(gson == null){
			gson = new Gson();
		}
		// Always asks for page 1, and on any non-null list, even an empty one, replaces the rows
		// and resets pageNO so load-more starts again at page 2.
		manager.getFinanceListRefresh(1, pageSize, customerId, new IRequestListener() {
			
			@Override
			public boolean onError(String error) {
				billListView.onRefreshComplete();
				return false;
			}
			
			@Override
			public void onSuccess(String result) {
				billListView.onRefreshComplete();
				DoctorBillInfo refreshMoreBillInfo = gson.fromJson(result, DoctorBillInfo.class);
				List<DoctorBillInfo.FinanceInfos> infos = refreshMoreBillInfo.data.financeInfos;
				if(infos != null){
					doctorBillAdapter.refresh(infos);
					billListView.onLoadMoreComplete(false);
					pageNO = 1;
				}
			}
		});
		billListView.onRefreshComplete();
	}
	private void closeFootRefresh(int pageNo, int totalPage) {
		// For example, page 2 of 2 gives true and page 1 of 3 gives false.
		if (pageNO >= totalPage) {
			billListView.onLoadMoreComplete(true);
		}else{
			billListView.onLoadMoreComplete(false);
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
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, DoctorBillDetailActivity.class);
		// The list position is shifted down by one before use, so position 1 refers to the first
		// stored row; the same index is passed as "position" so the result can find the row again.
		intent.putExtra("position", position -1);
		Bundle bundle = new Bundle();
		// Rows are read from doctorBillInfo, the list kept from the initial load.
		bundle.putSerializable("financeInfos", doctorBillInfo.data.financeInfos.get(position - 1));
		intent.putExtras(bundle);
		startActivityForResult(intent,0);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode ,Intent data) { 
        // Only an OK result carries data; the returned state is copied into the row at the echoed
        // position and the adapter is told to redraw.
        if (resultCode == Activity.RESULT_OK) {
        	DoctorBillInfo.FinanceInfos infos = (DoctorBillInfo.FinanceInfos) data.getExtras().getSerializable("financeInfos");
        	int position = data.getIntExtra("position", -1);
        	doctorBillInfo.data.financeInfos.get(position).setState(infos.getState());
			doctorBillAdapter.notifyDataSetChanged();
        }
	}
}
