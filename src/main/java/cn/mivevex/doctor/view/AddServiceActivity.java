/*
 * Collects the fields for a new doctor service and submits it through ServiceManager. Loading
 * fetches the SERVICE_LABEL dictionary into a tag grid whose clicks append label names to the
 * keyword field. The icon and an optional volunteer activity come back from two child screens
 * through onActivityResult, using request codes 0 and 1. Saving reads the text inputs and checks
 * them in a fixed order, showing a toast for the first failure. It then calls addServiceActivity
 * when an activity was picked, or addService otherwise, and a success dialog hands RESULT_OK back
 * to the caller.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.adapter.AddServiceLablesAdapter;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.manager.ServiceManager;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DictionaryInfo;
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
 * Acts as its own click listener for the back, save, icon and activity views, and as the item
 * listener for the tag grid, so each callback dispatches on view id or grid position.
 */
public class AddServiceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.service_icon_rl)
	private RelativeLayout serviceIconRl;
	@ViewInject(R.id.service_icon)
	private ImageView serviceIcon;
	@ViewInject(R.id.add_service_keywords)
	private EditText addServieLables;
	@ViewInject(R.id.add_service_tag_gv)
	private InnerGridView doctorServiceTagGv;
	@ViewInject(R.id.join_volunteer_activity)
	private RelativeLayout joinActivity;
	@ViewInject(R.id.join_volunteer_activity_name)
	private TextView joinActivityName;
	@ViewInject(R.id.add_service_name)
	private EditText serviceName;
	@ViewInject(R.id.add_service_price)
	private EditText addSericePrice;
	@ViewInject(R.id.add_service_time)
	private EditText serviceTime;
	@ViewInject(R.id.add_service_description)
	private ScrollEditText serviceDescription;
	@ViewInject(R.id.save)
	private TextView save;
	/**
	 * Promotion settings returned by the volunteer activity screen; each falls back to -1 when its
	 * extra is absent, and they are sent only when updateActivity is true.
	 */
	private int promConfigID;
	private int num;
	private Long beginTime;
	private Long endTime;
	private ServiceManager serviceManager;
	private UserManager userManager;
	private DictionaryInfo dicLables;
	private Gson gson;
	private AddServiceLablesAdapter adapter;
	/**
	 * Comma-separated keyword text, rebuilt from the field on each tag click and on save, so
	 * keywords typed by hand are kept.
	 */
	private String label = "";
	/**
	 * The collapsed label list: the first five entries when six or more exist, otherwise the very
	 * same list object as dictionaryListAll.
	 */
	private List<DictionaryInfo.DictionaryList> dictionaryListPart;
	private List<DictionaryInfo.DictionaryList> dictionaryListAll;
	/**
	 * True while the grid shows the full list; onItemClick uses it to choose which list a position
	 * indexes and where the toggle cell sits.
	 */
	private boolean isMore = false;
	/**
	 * Stays empty until the icon screen returns one, and saving is refused while it is empty.
	 */
	private String serviceIconUrl = "";
	private String sname;
	private String sintroduction;
	private String dprice;
	private String nserviceTime;
	/**
	 * Set from the activity screen's result; decides which ServiceManager call saveService makes.
	 */
	private boolean updateActivity = false;

	@Override
	protected int initLayout() {
		return R.layout.activity_add_service;
	}

	@Override
	protected void initView() {
		serviceTime.setText(nserviceTime);
		addSericePrice.setText(dprice);

		save.setVisibility(View.VISIBLE);
		title.setText("添加服务");
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		doctorServiceTagGv.setOnItemClickListener(this);
		serviceIconRl.setOnClickListener(this);
		joinActivity.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		serviceManager = new ServiceManager(this);
		userManager = new UserManager(this);

		// Labels arrive asynchronously, so until onSuccess sets an adapter the grid is empty and
		// dictionaryListPart is null.
		userManager.getDictionary("SERVICE_LABEL", new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				gson = new Gson();
				dicLables = gson.fromJson(result, DictionaryInfo.class);
				dictionaryListAll = dicLables.data.dictionaryList;
				// An empty or missing dictionary leaves the grid without an adapter.
				if (null == dictionaryListAll || dictionaryListAll.size() == 0)
					return;
				dictionaryListPart = new ArrayList<>();
				// Example: 8 labels give a part list of indexes 0 to 4, while 5 labels are shown
				// in full.
				if (dictionaryListAll.size() < 6) {
					dictionaryListPart = dictionaryListAll;
				} else {
					for (int i = 0; i < dictionaryListAll.size(); i++) {
						if (i < 5) {
							dictionaryListPart.add(dictionaryListAll.get(i));
						}
					}
				}
				adapter = new AddServiceLablesAdapter(AddServiceActivity.this, dictionaryListPart);
				doctorServiceTagGv.setAdapter(adapter);
			}

			@Override
			public boolean onError(String msg) {
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_icon_rl:
			Intent intent = new Intent(this, SelectServiceIconActivity.class);
			// Request code 0 is matched in onActivityResult to read the chosen icon URL.
			startActivityForResult(intent, 0);
			break;
		case R.id.join_volunteer_activity:
			startActivityForResult(new Intent(this, VolunteerServiceActivity.class), 1);
			break;
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.save:
			saveService();
			break;
		}
	}

	private void saveService() {
		sname = serviceName.getText().toString().trim();
		sintroduction = serviceDescription.getText().toString().trim();
		nserviceTime = serviceTime.getText().toString().trim();
		// Full-width commas are normalised so Chinese input splits like ASCII input, e.g. "头痛，发热"
		// becomes "头痛,发热".
		label = addServieLables.getText().toString().trim().replaceAll("，", ",");
		dprice = addSericePrice.getText().toString().trim();

		if (StringUtils.isEmpty(serviceIconUrl)) {
			ToastUtils.show(this, "请选择服务图标");
		} else if (StringUtils.isEmpty(label)) {
			ToastUtils.show(this, "请输入服务关键字");
		} else if (StringUtils.isEmpty(sname)) {
			ToastUtils.show(this, "请输入服务名称");
		} else if (StringUtils.isEmpty(sintroduction)) {
			ToastUtils.show(this, "请输入服务介绍");
		} else if (StringUtils.isEmpty(dprice)) {
			ToastUtils.show(this, "请输入服务价格");
		} else if (Double.valueOf("0" + dprice) <= 0) {
			ToastUtils.show(this, "价格必须大于0元");
		} else if (StringUtils.isEmpty(nserviceTime)) {
			ToastUtils.show(this, "请输入服务时间");
		} else {
			// split drops trailing empty strings, so "a,b," counts as two groups; more than three
			// groups, or any group over six characters, stops the save.
			String[] str = label.split(",");
			if (str.length <= 3) {
				for (int i = 0; i < str.length; i++) {
					if (str[i].length() > 6) {
						ToastUtils.show(AddServiceActivity.this, "每组标签用逗号隔开,不能超过6个字");
						return;
					}
				}

				// Only one of the two requests is sent; the activity variant adds the promotion
				// id, person count and time range.
				if (updateActivity) {
					serviceManager.addServiceActivity(nserviceTime, dprice, sname, label, sintroduction, serviceIconUrl, promConfigID, num, beginTime, endTime,
							new IRequestListener() {

								@Override
								public void onSuccess(String result) {
									showDialog();
								}

								@Override
								public boolean onError(String msg) {
									return false;
								}
							});
				} else {
					serviceManager.addService(nserviceTime, dprice, sname, label, sintroduction, serviceIconUrl, new IRequestListener() {

						@Override
						public void onSuccess(String result) {
							showDialog();
						}

						@Override
						public boolean onError(String msg) {
							return false;
						}
					});
				}
			} else {
				ToastUtils.show(AddServiceActivity.this, "最多选择3组标签");
			}
		}
	}

	/**
	 * Shows a single-button confirmation; submit does nothing, so only cancel ends the screen.
	 */
	protected void showDialog() {
		DRDialog dialog = new DRDialog(this, "恭喜您", "服务添加成功", new DRDialog.DRDialogOnclickListener() {

			@Override
			public void submit() {
				// do nothing
			}

			@Override
			public void cancel() {
				// RESULT_OK tells the launching screen that a service was added.
				setResult(RESULT_OK);
				finish();
			}
		});
		dialog.setRightButtonGone();
		dialog.setLeftButtonText("确定");
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The icon URL is kept both for display and for the save check on serviceIconUrl.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			serviceIconUrl = data.getStringExtra("serviceIconUrl");
			ImageUtil.displayNormalImg(serviceIconUrl, serviceIcon);
		} else if (requestCode == 1) {
			// 1110: the user chose not to join an activity
			if (resultCode == Constants.RESULTCODECANCELACTIVITY) {
				updateActivity = false;
				joinActivityName.setText("未参加活动");
			} else if (resultCode == RESULT_OK) {
				updateActivity = true;
				// A missing extra leaves -1 in the matching field.
				promConfigID = data.getIntExtra("id", -1);
				num = data.getIntExtra("personCount", -1);
				beginTime = data.getLongExtra("beginTime", -1L);
				endTime = data.getLongExtra("endTime", -1L);
				joinActivityName.setText(data.getStringExtra("serviceActivityName"));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isMore) {
			// A position equal to the list size is taken as the expand cell: the grid is rebuilt
			// with all labels and isMore flips, without adding a tag.
			if (position == dictionaryListPart.size()) {
				adapter = new AddServiceLablesAdapter(this, dictionaryListAll);
				doctorServiceTagGv.setAdapter(adapter);
				isMore = true;
			} else {
				// Counts what is in the field right now, so hand-typed keywords also count toward
				// the limit of three.
				if (getLableCount() >= 3) {
					ToastUtils.show(this, "最多选择3组标签");
				} else {
					// 可以添加
					if (StringUtils.isEmpty(addServieLables.getText().toString().trim())) {
						// A comma is added only when the field already holds text, e.g. "头痛" plus
						// "发热" becomes "头痛,发热".
						label = addServieLables.getText().toString().trim();
						label += dictionaryListPart.get(position).name;
					} else {
						label = addServieLables.getText().toString().trim();
						label += "," + dictionaryListPart.get(position).name;
					}
					addServieLables.setText(label);
				}
			}
		} else {
			// In expanded mode the toggle cell follows the full list, and clicking it restores the
			// five-entry list.
			if (position == dictionaryListAll.size()) {
				adapter = new AddServiceLablesAdapter(this, dictionaryListPart);
				doctorServiceTagGv.setAdapter(adapter);
				isMore = false;
			} else {
				if (getLableCount() >= 3) {
					ToastUtils.show(this, "最多选择3组标签");
				} else {
					// 可以添加
					if (StringUtils.isEmpty(addServieLables.getText().toString().trim())) {
						label = addServieLables.getText().toString().trim();
						// Positions index the full list here, since the grid is showing
						// dictionaryListAll.
						label += dictionaryListAll.get(position).name;
					} else {
						label = addServieLables.getText().toString().trim();
						label += "," + dictionaryListAll.get(position).name;
					}
					addServieLables.setText(label);
				}
			}
		}
	}

	/**
	 * "".split(",") yields one empty element, so an empty field counts as 1; "a,b" returns 2 and
	 * still allows one more tag, while "a,b,c" returns 3 and blocks the click.
	 */
	private int getLableCount() {
		return addServieLables.getText().toString().trim().replaceAll("，", ",").split(",").length;
	}
}
