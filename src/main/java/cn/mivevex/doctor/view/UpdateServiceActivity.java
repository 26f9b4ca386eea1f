/*
 * Edits one existing doctor service. The service comes from the "doctorservicedetailinfo" extra,
 * or is fetched by the "id" extra, and showData fills the form from it and loads the label
 * dictionary into the grid. Clicks on the grid append labels to the keyword field. Two child
 * screens return an icon or a promotion choice through onActivityResult, which updates the shared
 * fields that saveService later reads. Saving checks the form, then sends one of three update
 * requests; the success dialog writes the edits back into serviceDetailInfo and returns it to the
 * caller.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.AddServiceLablesAdapter;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.manager.ServiceManager;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DictionaryInfo;
import cn.mivevex.doctor.mode.DoctorServiceDetailinfo;
import cn.mivevex.doctor.mode.Promotion;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.InnerGridView;
import cn.mivevex.doctor.view.widget.ScrollEditText;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑服务
 */
public class UpdateServiceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.service_icon_rl)
	private RelativeLayout serviceIconRl;
	@ViewInject(R.id.service_icon)
	private ImageView serviceIcon;
	@ViewInject(R.id.update_service_state)
	private Button updateServiceState;
	@ViewInject(R.id.delete_service)
	private Button deleteService;
	@ViewInject(R.id.add_service_keywords)
	private EditText addServieLables;
	@ViewInject(R.id.add_service_name)
	private EditText serviceName;
	@ViewInject(R.id.add_service_price)
	private EditText servicePrice;
	@ViewInject(R.id.add_service_description)
	private ScrollEditText serviceDescription;
	@ViewInject(R.id.add_service_tag_gv)
	private InnerGridView doctorServiceTagGv;
	@ViewInject(R.id.add_service_time)
	private EditText serviceTime;
	@ViewInject(R.id.join_volunteer_activity)
	private RelativeLayout joinActivity;
	@ViewInject(R.id.join_volunteer_activity_name)
	private TextView joinActivityName;
	@ViewInject(R.id.save)
	private TextView save;
	@ViewInject(R.id.select_service_button)
	private LinearLayout selectServiceButton;
	private DictionaryInfo dicLables;
	/**
	 * Every SERVICE_LABEL entry; dictionaryListPart holds the first five of them when there are
	 * six or more, otherwise it is this same list.
	 */
	private List<DictionaryInfo.DictionaryList> dictionaryListAll;
	private List<DictionaryInfo.DictionaryList> dictionaryListPart;
	private AddServiceLablesAdapter adapter;
	/**
	 * Reused by onItemClick for the text it builds and by saveService for the normalized keyword
	 * text that is sent.
	 */
	private String label = "";
	private String serviceIconUrl = "";
	/**
	 * True while the grid shows dictionaryListAll, so onItemClick knows which list its positions
	 * index into.
	 */
	private boolean isMore = false;
	private ServiceManager manager;
	private DoctorServiceDetailinfo serviceDetailInfo;
	private Gson gson;
	private String sname;
	private String sintroduction;
	private String dprice;
	private String nserviceTime;
	private UserManager userManager;
	private boolean joinActivityState = false; //参加了活动
	private boolean updateActivity = false; //修改了活动
	/**
	 * promConfigID, num, beginTime and endTime are filled only from the activity picker result and
	 * are sent only when updateActivity is true.
	 */
	private int promConfigID;
	private int num;
	private Long beginTime;
	private Long endTime;
	/**
	 * Read from the "id" extra, -1 when absent; the sell, delete and save requests all use it,
	 * even when the details came from the extras.
	 */
	private int serviceId;
	
	@Override
	protected int initLayout() {
		return R.layout.activity_add_service;
	}

	@Override
	protected void initView() {
		save.setVisibility(View.VISIBLE);
		selectServiceButton.setVisibility(View.VISIBLE);
		title.setText("编辑服务");
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		updateServiceState.setOnClickListener(this);
		deleteService.setOnClickListener(this);
		doctorServiceTagGv.setOnItemClickListener(this);
		serviceIconRl.setOnClickListener(this);
		joinActivity.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		manager = new ServiceManager(this);
		// The passed detail object wins; the id is used for a fetch only when no object was
		// passed, and with neither the form stays empty.
		serviceDetailInfo = (DoctorServiceDetailinfo) getIntent().getExtras().getSerializable("doctorservicedetailinfo");
		serviceId = getIntent().getIntExtra("id", -1);
		if (serviceDetailInfo == null) {
			if (serviceId != -1) {
				ServiceManager manager = new ServiceManager(this);
				manager.getServiceDetail(serviceId, new IRequestListener() {
					@Override
					public void onSuccess(String result) {
						if (gson == null) {
							gson = new Gson();
						}
						// The fetched object replaces the field, so later button clicks and saving
						// read the fetched data.
						serviceDetailInfo = gson.fromJson(result, DoctorServiceDetailinfo.class);
						showData(serviceDetailInfo.data.service);
					}
					@Override
					public boolean onError(String error) {
						return false;
					}
				});
			}
		} else {
			showData(serviceDetailInfo.data.service);
		}
	}

	/**
	 * Copies the service into the form, shows its promotion status and sell state, then starts
	 * loading the label dictionary.
	 */
	private void showData(DoctorServiceDetailinfo.ServiceDetail service) {
		serviceName.setText(service.getName());
		serviceDescription.setText(service.getIntroduction());
		servicePrice.setText(service.getPrice()+"");
		serviceTime.setText(service.getServiceTime()+"");
		addServieLables.setText(service.getLabel());
		serviceIconUrl = service.getIcon();
		
		// Any non-null promotion marks the service as joined, including an overdue one shown as
		// "未参加活动", so saving still resends its values.
		Promotion promotion = service.getPromotion();
		if (promotion == null) {
			joinActivityName.setText("未参加活动");
			joinActivityState = false;
		} else {
			joinActivityState = true;
			if (promotion.inTime == Constants.SERVICE_ACTIVITY_NO_START) {
				joinActivityName.setText(promotion.name + " (未开始)");
			} else if (promotion.inTime == Constants.SERVICE_ACTIVITY_NORMAL) {
				if (promotion.leftNumber > 0) {
					joinActivityName.setText(promotion.name + " (进行中)");
				} else {
					joinActivityName.setText(promotion.name + " (已售完)");
				}
			} else if (promotion.inTime == Constants.SERVICE_ACTIVITY_OVERDUE) {
				joinActivityName.setText("未参加活动");
			}
		}
		
		ImageUtil.displayNormalImg(service.getIcon(), serviceIcon);
		if (serviceDetailInfo.data.service.getIsSell() == 0) {
			updateServiceState.setText("上架");
		} else {
			updateServiceState.setText("下架");
		}
		// isSell 0 means off sale, so the button offers listing; 1 offers removal. These resource
		// texts replace the literals set just above.
		if(service.getIsSell()==0)
			updateServiceState.setText(R.string.grounding);
		else if(service.getIsSell()==1){
			updateServiceState.setText(R.string.undercarriage);
		}
		//得到服务的所有标签
		userManager=new UserManager(this);
		// The dictionary is fetched each time showData runs and rebuilds the grid adapter from the
		// short list.
		userManager.getDictionary("SERVICE_LABEL", new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				if (gson == null) {
					gson = new Gson();
				}
				dicLables = gson.fromJson(result, DictionaryInfo.class);
				
				dictionaryListAll = dicLables.data.dictionaryList;
				if (dictionaryListAll == null || dictionaryListAll.size() == 0) {
					return;
				}
				dictionaryListPart = new ArrayList<DictionaryInfo.DictionaryList>();
				// With 4 labels the grid gets all 4; with 8 it gets indices 0 to 4, and the full
				// list is shown only after the toggle cell is clicked.
				if (dictionaryListAll.size() < 6) {
					dictionaryListPart = dictionaryListAll;
				} else {
					for(int i=0;i<dictionaryListAll.size();i++) {
						if (i < 5) {
							dictionaryListPart.add(dictionaryListAll.get(i));
						}
					}
				}
				adapter = new AddServiceLablesAdapter(UpdateServiceActivity.this,dictionaryListPart);
				doctorServiceTagGv.setAdapter(adapter);
			}
			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_icon_rl:
			Intent intent = new Intent(UpdateServiceActivity.this,SelectServiceIconActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.join_volunteer_activity:
			Intent volunteerService = new Intent(UpdateServiceActivity.this, VolunteerServiceActivity.class);
			startActivityForResult(volunteerService, 1);
			break;
		// The request is picked from the local isSell value, and on success that value is flipped
		// so the next click sends the opposite request.
		case R.id.update_service_state:
			if (serviceDetailInfo.data.service.getIsSell() == 0) {
				manager.resellService(serviceId, new IRequestListener() {
					@Override
					public void onSuccess(String result) {
						ToastUtils.show(UpdateServiceActivity.this, "上架成功");
						updateServiceState.setText(R.string.undercarriage);
						serviceDetailInfo.data.service.setIsSell(1);
					}
					@Override
					public boolean onError(String error) {
						return false;
					}
				});
			} else if (serviceDetailInfo.data.service.getIsSell() == 1) {
				manager.soldoutService(serviceId, new IRequestListener() {
					@Override
					public void onSuccess(String result) {
						ToastUtils.show(UpdateServiceActivity.this, "下架成功");
						updateServiceState.setText(R.string.grounding);
						serviceDetailInfo.data.service.setIsSell(0);
					}
					@Override
					public boolean onError(String error) {
						return false;
					}
				});
				
			}
			break;
		case R.id.delete_service:
			// Deletion runs only from the dialog's submit callback.
			new DRDialog(this, "提示", "是否确定删除服务", new DRDialog.DRDialogOnclickListener() {
				@Override
				public void submit() {
					deleteService();
				}
				@Override
				public void cancel() {
				}
			}).show();
			break;
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.save:
			saveService();
			break;
		default:
			break;
		}
	}
	
	private void deleteService() {
		manager.deleteService(serviceId, new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				ToastUtils.show(UpdateServiceActivity.this, "删除成功");
				// Tells the caller the service is gone, as opposed to the edited-result code 0 set
				// by showDialog.
				setResult(Constants.RESULTCODEDELETESERVICE);
				finish();
			}
			@Override
			public boolean onError(String error) {
				return false;
			}
		});
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure with a toast: icon, keywords,
	 * name, introduction, price, price above zero, time, label count, label length.
	 */
	private void saveService() {
		sname=serviceName.getText().toString().trim();
		sintroduction=serviceDescription.getText().toString().trim();
		dprice=servicePrice.getText().toString().trim();
		
		nserviceTime=serviceTime.getText().toString().trim();
		// Full-width commas are turned into ASCII ones, so "头痛，发烧" becomes "头痛,发烧" and counts as
		// two groups.
		label = addServieLables.getText().toString().trim().replaceAll("，",",");
		if(StringUtils.isEmpty(serviceIconUrl)){
			ToastUtils.show(this, "请选择服务图标");
			return;
		}
		if(StringUtils.isEmpty(label)){
			ToastUtils.show(this, "请输入服务关键字");
			return;
		}
		if(StringUtils.isEmpty(sname)){
			ToastUtils.show(this, "请输入服务名称");
			return;
		}
		if(StringUtils.isEmpty(sintroduction)){
			ToastUtils.show(this, "请输入服务介绍");
			return;
		}
		if(StringUtils.isEmpty(dprice)){
			ToastUtils.show(this, "请输入服务价格");
			return;
		}
		// The whole amount is checked, so "0.8" and ".8" pass while "0" and "." are refused. The
		// leading "0" lets a text without an integer part parse; dprice is still what gets sent.
		double price=Double.valueOf("0"+dprice);
		if(price<=0){
			ToastUtils.show(this, "价格必须大于0元");
			return;
		}
		if(StringUtils.isEmpty(nserviceTime)){
			ToastUtils.show(this, "请输入服务时间");
			return;
		}
		// split drops trailing empty strings, so "a,b," gives 2 groups, but "a,,b" gives 3 with an
		// empty one that passes the length check.
		String[] str=label.split(",");
		if(str.length>3){
			ToastUtils.show(this, "最多选择3组标签");
			return;
		}
		for (int i = 0; i < str.length; i++) {
			if(str[i].length()>6){
				ToastUtils.show(this, "每组标签用逗号隔开,不能超过6个字");
				return;
			}
		}
		// Three request paths: a newly picked promotion, the service's existing promotion
		// unchanged, or no promotion at all.
		if (joinActivityState) {
			//修改了活动信息
			if (updateActivity) {
				manager.updateServiceActivity(serviceId, nserviceTime, dprice, sname, label, sintroduction, serviceIconUrl, promConfigID, num, beginTime, endTime,
						new IRequestListener() {
							@Override
							public void onSuccess(String result) {
								showDialog();
							}
							@Override
							public boolean onError(String error) {
								return false;
							}
				});
			} else {
				// Resends the promotion as loaded; reaching here requires updateActivity false,
				// and then onActivityResult has not cleared the promotion.
				Promotion promotion = serviceDetailInfo.data.service.getPromotion();
				manager.updateServiceActivity(serviceId, nserviceTime, dprice, sname, label, sintroduction, serviceIconUrl, promotion.promotionConfigId, 
						promotion.number, promotion.startTime, promotion.endTime, new IRequestListener() {
							@Override
							public void onSuccess(String result) {
								showDialog();
							}
							
							@Override
							public boolean onError(String error) {
								return false;
							}
				});
			}
		} else {
			manager.updateService(serviceId, nserviceTime, dprice, sname, label, sintroduction, serviceIconUrl, new IRequestListener() {
				@Override
				public void onSuccess(String result) {
					showDialog();
				}
				
				@Override
				public boolean onError(String error) {
					return false;
				}
			});
		}
	}
	
	/**
	 * Only the left button, relabelled "确定", stays visible; the edits are written back in the
	 * cancel callback, while submit does nothing.
	 */
	protected void showDialog() {
		DRDialog dialog = new DRDialog(this, "恭喜您", "编辑服务成功", new DRDialog.DRDialogOnclickListener() {
			@Override
			public void submit() {
				
			}
			@Override
			public void cancel() {
				// Updates the loaded model in place with the saved strings, parsing time as an int
				// and price as a double, so the caller receives the edited service without
				// fetching it again.
				DoctorServiceDetailinfo.ServiceDetail service = serviceDetailInfo.data.service;
				service.setServiceTime(Integer.valueOf(nserviceTime));
				service.setPrice(Double.valueOf(dprice));
				service.setName(sname);
				service.setLabel(label);
				service.setIntroduction(sintroduction);
				service.setIcon(serviceIconUrl);
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putSerializable("doctorservicedetailinfo", serviceDetailInfo);
				i.putExtras(b);
				setResult(0, i);
				finish();
			}
		});
		dialog.setRightButtonGone();
		dialog.setLeftButtonText("确定");
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the icon picker; a cancelled pick or one without data keeps the current
		// icon.
		if (requestCode == 0 && resultCode ==  RESULT_OK && data != null) {
			serviceIconUrl = data.getStringExtra("serviceIconUrl");
			ImageUtil.displayNormalImg(serviceIconUrl, serviceIcon);
		} else if (requestCode == 1) {//活动响应
			// Leaving the activity clears the local promotion, and saving then takes the plain
			// updateService path.
			if (resultCode == Constants.RESULTCODECANCELACTIVITY) {//取消参加
				joinActivityState = false;
				if (serviceDetailInfo.data.service.getPromotion() != null) {
					serviceDetailInfo.data.service.setPromotion(null);
				}
				joinActivityName.setText("未参加活动");
			} else if (resultCode == RESULT_OK) {
				joinActivityState = true;
				updateActivity = true;
				promConfigID = data.getIntExtra("id", -1);
				num = data.getIntExtra("personCount", -1);
				beginTime = data.getLongExtra("beginTime", -1);
				endTime = data.getLongExtra("endTime", -1);
				if (serviceDetailInfo.data.service.getPromotion() != null) {
					serviceDetailInfo.data.service.setPromotion(null);
				}
				joinActivityName.setText(data.getStringExtra("serviceActivityName"));
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Positions index into whichever list is shown; a click on the position equal to that
		// list's size swaps the adapter between the short and full lists instead of adding a
		// label.
		if (!isMore) {
			if (position == dictionaryListPart.size()) {
				adapter = new AddServiceLablesAdapter(UpdateServiceActivity.this,dictionaryListAll);
				doctorServiceTagGv.setAdapter(adapter);
				isMore = true;
			} else {
				// The cap is checked before appending, so with two labels present a third can
				// still be added, and with three the click is refused.
				if (getLableCount() >= 3) {
					ToastUtils.show(this, "最多选择3组标签");
					return;
				}
				// Starts the text without a comma when the field is blank, otherwise joins the new
				// name with ",".
				if(StringUtils.isEmpty(addServieLables.getText().toString().trim())){
					label = addServieLables.getText().toString().trim();
					label = label+dictionaryListPart.get(position).name;
				}else{
					label = addServieLables.getText().toString().trim();
					label = label+","+dictionaryListPart.get(position).name;
				}
				addServieLables.setText(label);
			}
		} else {
			// In the full list the toggle position is dictionaryListAll.size(), and clicking it
			// returns to the five-item list.
			if (position == dictionaryListAll.size()) {
				adapter = new AddServiceLablesAdapter(UpdateServiceActivity.this,dictionaryListPart);
				doctorServiceTagGv.setAdapter(adapter);
				isMore = false;
			} else {
				if (getLableCount() >= 3) {
					ToastUtils.show(this, "最多选择3组标签");
					return;
				}
				if(StringUtils.isEmpty(addServieLables.getText().toString().trim())){
					label = addServieLables.getText().toString().trim();
					label = label+dictionaryListAll.get(position).name;
				}else{
					label = addServieLables.getText().toString().trim();
					label = label+","+dictionaryListAll.get(position).name;
				}
				addServieLables.setText(label);
			}
		}
	}

	/**
	 * Counts groups the same way saveService splits them; an empty field still counts as 1,
	 * because splitting "" yields one empty string.
	 */
	private int getLableCount() {
		return addServieLables.getText().toString().trim().replaceAll("，",",").split(",").length;
	}
	
}
