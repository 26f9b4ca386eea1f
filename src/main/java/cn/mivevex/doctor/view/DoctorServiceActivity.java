/*
 * Lists the doctor's services in one of two modes chosen by the "isHomeJoin" extra. In pick mode,
 * tapping a row selects it for the join button. In browse mode, tapping a row opens its detail and
 * a header button adds a service. A successful load fills the list or shows a non-clickable empty
 * image, and a failed load shows a clickable error image that reloads. A RESULT_OK from a child
 * screen reloads through getServiceListRefresh and reuses the adapter when one exists. The add
 * button is disabled once the count reaches SERVICE_MAX_COUNT.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.DoctorServiceAdapter;
import cn.mivevex.doctor.manager.ServiceManager;
import cn.mivevex.doctor.mode.MyServiceInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * @desc 医生已加入的项目列表和项目详情
 */
public class DoctorServiceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.save_tv)
	private TextView saveTv;
	@ViewInject(R.id.save_image)
	private ImageView saveImage;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.join_activity_bt)
	private Button joinActivityBt;
	@ViewInject(R.id.doctor_service_lv)
	private ListView serviceListView;
	@ViewInject(R.id.no_data_rl)
	private RelativeLayout noDataRl;
	@ViewInject(R.id.no_data_iv)
	private ImageView noDataIv;
	
	private ServiceManager serviceManager;
	private Gson gson;
	private List<MyServiceInfo.Services> services;
	private DoctorServiceAdapter myServiceAdapter;
	/**
	 * Read once in initView and false when the extra is absent. It decides the header buttons, the
	 * row-tap behaviour and whether the add-button limit applies.
	 */
	private boolean isHomeJoin;
	private MyServiceInfo serviceInfo;
	/**
	 * The selected row's index in services, in pick mode only. It stays -1 until a row is tapped,
	 * and the join button refuses to continue while it is -1.
	 */
	private int currentService = -1;

	@Override
	protected int initLayout() {
		return R.layout.activity_doctor_service;
	}

	@Override
	protected void initView() {
		isHomeJoin = getIntent().getBooleanExtra("isHomeJoin", isHomeJoin);
		if(isHomeJoin){
			joinActivityBt.setVisibility(View.VISIBLE);
			title.setText("参加义诊");
			saveTv.setVisibility(View.GONE);
			saveImage.setVisibility(View.VISIBLE);
		}else{
			saveTv.setVisibility(View.VISIBLE);
			saveImage.setVisibility(View.GONE);
			joinActivityBt.setVisibility(View.GONE);
			title.setText("馆中服务");
			saveTv.setText("添加");
		}
		back.setOnClickListener(this);
		saveTv.setOnClickListener(this);
		saveImage.setOnClickListener(this);
		joinActivityBt.setOnClickListener(this);
		serviceListView.setOnItemClickListener(this);
		noDataIv.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Created lazily, so retries from the error image reuse the same manager.
		if(serviceManager == null){
			serviceManager = new ServiceManager(this);
		}
		serviceManager.getServiceList(new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				if(gson == null){
					gson = new Gson();
				}
				noDataRl.setVisibility(View.GONE);
				serviceListView.setVisibility(View.VISIBLE);
				serviceInfo = gson.fromJson(result, MyServiceInfo.class);
				services = serviceInfo.data.services;
				// A response code of 1007 is treated the same as an empty list.
				if(serviceInfo.code==1007 || services == null || services.size()==0){
					//无项目时显示空数据提示
					showAddServiceButton(0);
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.doctor_service_no_data);
					// The empty image is not clickable. Only the error image set in onError
					// reloads the list, through the no_data_iv case in onClick.
					noDataIv.setClickable(false);
					serviceListView.setVisibility(View.GONE);
				}else{
					showAddServiceButton(services.size());
					// Each successful load builds a new adapter over the new list.
					myServiceAdapter = new DoctorServiceAdapter(DoctorServiceActivity.this, services, isHomeJoin);
					serviceListView.setAdapter(myServiceAdapter);
				}
			}

			@Override
			public boolean onError(String error) {
				noDataRl.setVisibility(View.VISIBLE);
				noDataIv.setBackgroundResource(R.drawable.load_error);
				noDataIv.setClickable(true);
				serviceListView.setVisibility(View.GONE);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_data_iv:
			initData();
			break;
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.save_tv:
			Intent addService = new Intent(DoctorServiceActivity.this,AddServiceActivity.class);				
			startActivityForResult(addService, 0);
			break;
		case R.id.save_image:
			Intent volunteer = new Intent(DoctorServiceActivity.this, VolunteerDesActivity.class);
			startActivity(volunteer);
			break;
		case R.id.join_activity_bt:
				// Checking for -1 keeps services.get from receiving an invalid index.
				if(currentService == -1){
					ToastUtils.show(DoctorServiceActivity.this,"请选择需要参加义诊的服务");
					return;
				}
				Intent joinActivity = new Intent(DoctorServiceActivity.this, JoinActivityActivity.class);
				joinActivity.putExtra("isHomeJoin", isHomeJoin);
				// Sends the selected Services object itself. The index refers to the list from the
				// latest load.
				joinActivity.putExtra("service", services.get(currentService));
				startActivityForResult(joinActivity,Constants.HOME_FRAGMENT_JOIN_ACTIVITY_CODE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(isHomeJoin){
			// Tapping the row that is already selected does nothing. Otherwise the adapter is told
			// which row to mark.
			if(this.currentService != position){
				currentService = position;
				myServiceAdapter.changeSelectState(currentService);
			}
		}else{
			Intent serviceDetail = new Intent(DoctorServiceActivity.this, NewDoctorServiceDetailActivity.class);
			serviceDetail.putExtra("serviceId", services.get(position).id);
			startActivityForResult(serviceDetail, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK triggers a reload, whatever the request code, so both the add screen and
		// the detail screen refresh the list.
		if (resultCode == RESULT_OK) {
			//若有添加项目或修改则刷新列表
			serviceManager.getServiceListRefresh(new IRequestListener() {
				@Override
				public void onSuccess(String result) {
					if(gson == null){
						gson = new Gson();
					}
					noDataRl.setVisibility(View.GONE);
					serviceListView.setVisibility(View.VISIBLE);
					serviceInfo = gson.fromJson(result, MyServiceInfo.class);
					services = serviceInfo.data.services;
					if(services == null || services.size()==0){
						//无项目时显示空数据提示
						showAddServiceButton(0);
						noDataRl.setVisibility(View.VISIBLE);
						noDataIv.setBackgroundResource(R.drawable.doctor_service_no_data);
						noDataIv.setClickable(false);
						serviceListView.setVisibility(View.GONE);
					}else{
						if(myServiceAdapter == null){
							myServiceAdapter = new DoctorServiceAdapter(DoctorServiceActivity.this, services, isHomeJoin);
							serviceListView.setAdapter(myServiceAdapter);
						}else{
							// An existing adapter is refreshed in place instead of being replaced,
							// unlike the load in initData.
							myServiceAdapter.refresh(services);
						}
						showAddServiceButton(services.size());
					}
				}

				@Override
				public boolean onError(String error) {
					noDataRl.setVisibility(View.VISIBLE);
					noDataIv.setBackgroundResource(R.drawable.load_error);
					noDataIv.setClickable(true);
					serviceListView.setVisibility(View.GONE);
					return false;
				}
			});
		}else if(requestCode==Constants.HOME_FRAGMENT_JOIN_ACTIVITY_CODE && resultCode==Constants.HOME_FRAGMENT_JOIN_ACTIVITY_CODE){
			finish();
		}
	}
	
	/**
	 * Has no effect in pick mode. In browse mode, a count at or above SERVICE_MAX_COUNT greys out
	 * and disables the add text. A smaller count, including 0 for an empty list, enables it again.
	 */
	public void showAddServiceButton(int serviceNum){
		if(!isHomeJoin){
			if(serviceNum>=Constants.SERVICE_MAX_COUNT){
				//禁用添加按钮
				saveTv.setClickable(false);
				saveTv.setFocusable(false);
				saveTv.setTextColor(getResources().getColor(R.color.hide_add_service_bt));
			}else{
				saveTv.setClickable(true);
				saveTv.setFocusable(true);
				saveTv.setTextColor(getResources().getColor(R.color.save));
			}
		}
	}

}
