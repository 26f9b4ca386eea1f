/*
 * Shows one patient's profile and lets the doctor save a remark name for that patient. initView
 * requests the patient data by the "customerId" extra and fills the text fields and a refund-rate
 * view. Save sends the trimmed remark to the server, then copies it into the local message record
 * and sets isRemarName. Leaving by the back icon or the back key returns the remark with result
 * code Constants.REMARK_NAME, but only after a save succeeded.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.CustomerInfo;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;
import cn.mivevex.doctor.view.widget.RefundTateView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 患者信息
 */
public class CustomerInfoActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.save)
	private TextView save;
	/**
	 * -1 when the extra is missing; getCustomerInfo is still called with it, but save refuses to
	 * send.
	 */
	private int customerId;
	@ViewInject(R.id.customer_headpic)
	private CircleImageView headPicIv;
	@ViewInject(R.id.customer_name)
	private TextView nameTv;
	@ViewInject(R.id.customer_sex)
	private TextView sexTv;
	@ViewInject(R.id.customer_age)
	private TextView ageTv;
	@ViewInject(R.id.customer_work)
	private TextView workTv;
	@ViewInject(R.id.customer_height)
	private TextView heightTv;
	@ViewInject(R.id.customer_weight)
	private TextView weightTv;
	@ViewInject(R.id.remark_name_et)
	private EditText remarkEt;
	@ViewInject(R.id.refund_tate_ll)
	private LinearLayout refundTateLl;

	/**
	 * Set only by a successful save; it decides whether leaving returns the remark to the caller.
	 */
	private boolean isRemarName = false;
	/**
	 * Set from the field on every save tap before the request is sent, so leaving returns the text
	 * of the latest tap.
	 */
	private String remarkName;
	private UserManager userManager;
	private MessageRecordsDBService recordDBService;

	@Override
	protected int initLayout() {
		return R.layout.activity_customer_info;
	}

	@Override
	protected void initView() {
		customerId = getIntent().getIntExtra("customerId", -1);
		userManager = new UserManager(this);
		title.setText("详情");
		userManager.getCustomerInfo(customerId, new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				CustomerInfo customerInfo = new Gson().fromJson(result,
						CustomerInfo.class);
				CustomerInfo.Customer customer = customerInfo.data.customer;
				if (customer != null) {
					ImageUtil.displayNormalImgCustomer(customer.getAvatar()
							+ "@!compress640", headPicIv);

					nameTv.setText(customer.getName());
					String sex = "";
					// Any sex code other than 0, 1 or 2 leaves the field empty.
					switch (customer.getSex()) {
					case 0:
						sex = "未知";
						break;
					case 1:
						sex = "男";
						break;
					case 2:
						sex = "女";
						break;
					default:
						break;
					}
					sexTv.setText(sex);
					// 设置年龄
					if (null != customer.getBirthday()) {
						ageTv.setText(TimeUtil.getAge(customer.getBirthday())
								+ "岁");
					} else {
						// A missing birthday is shown as zero years.
						ageTv.setText("0岁");
					}
					weightTv.setText(customer.getWeight() + "kg");
					heightTv.setText(customer.getHeight() + "cm");
					if (!StringUtils.isEmpty(customer.getWork())) {
						workTv.setText(customer.getWork());
					} else {
						workTv.setText("--");
					}
					// An empty remark leaves the field as the layout defines it, so the hint or
					// default text stays.
					if (!StringUtils.isEmpty(customer.getRemarkName())) {
						remarkEt.setText(customer.getRemarkName());
					}
					// 设置退款比率

					long refundSum = customer.getRefundedCount()
							+ customer.getRefundingCount()
							+ customer.getRefundRefusedCount();
					// Float division, so it never throws. Example: 1 refunded + 0 refunding + 1
					// refused = 2 out of 8 bought gives 25.0, shown as "25". With 0 bought, 0/0 is
					// NaN and casts to 0, while 2/0 is Infinity and casts to Integer.MAX_VALUE.
					float refundRate = refundSum * 1.0f
							/ customer.getBuyServiceCount() * 100;
					// The cast truncates, so 33.3 becomes 33.
					int refundPercent = (int) refundRate;
					RefundTateView customerView = new RefundTateView(
							CustomerInfoActivity.this, refundPercent + "");
					// A 140dp square, converted to pixels for the current screen density.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							StringUtils.dip2px(CustomerInfoActivity.this, 140),
							StringUtils.dip2px(CustomerInfoActivity.this, 140));
					customerView.setLayoutParams(params);
					refundTateLl.addView(customerView);
				}
			}

			@Override
			public boolean onError(String error) {
				return false;
			}
		});
		back.setOnClickListener(this);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(this);
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			// The result is set only if a save succeeded during this visit; otherwise the caller
			// gets the default result.
			if (isRemarName) {
				Intent intent = new Intent();
				intent.putExtra("remarkName", remarkName);
				setResult(Constants.REMARK_NAME, intent);
			}
			finish();
			break;
		case R.id.save:
			remarkName = remarkEt.getText().toString().trim();
			// A missing patient id gets the same toast as an empty remark.
			if (customerId == -1 || StringUtils.isEmpty(remarkName)) {
				ToastUtils.show(this, "请输入您对该患者的备注名！");
				return;
			} else {
				UserManager remarkCustomerName = new UserManager(this);
				remarkCustomerName.remarkCustomerName(customerId, remarkName,
						new IRequestListener() {

							@Override
							public void onSuccess(String result) {
								ToastUtils.show(CustomerInfoActivity.this,
										"备注添加成功！");
								// 更新消息列表数据库中该患者记录的备注名
								if (recordDBService == null) {
									recordDBService = new MessageRecordsDBService(
											IDRApplication.getInstance());
								}
								// The local record is looked up by the logged-in doctor's id
								// together with the patient id.
								MessageRecords records = recordDBService
										.findById(
												MessageRecords.class,
												IDRApplication.getInstance()
														.getDoctor().data.doctor
														.getId(), customerId);
								// A patient with no conversation yet has no record to update.
								if (records != null) {
									records.setRemarkName(remarkName);
									recordDBService.update(records);
								}
								isRemarName = true;
								// The flag is also written to shared preferences under
								// "remarkName", apart from the result sent back on leaving.
								SpUtils.putBoolean(CustomerInfoActivity.this,
										"remarkName", isRemarName);
							}

							@Override
							public boolean onError(String error) {
								ToastUtils.show(CustomerInfoActivity.this,
										"设置失败，请重试！");
								return false;
							}
						});
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a progress dialog shows, the first back press only dismisses it and the screen
			// stays open.
			if (DialogUtil.isDialogShowing()) {
				DialogUtil.dismissProgessDirectly();
			} else {
				if (isRemarName) {
					Intent intent = new Intent();
					intent.putExtra("remarkName", remarkName);
					setResult(Constants.REMARK_NAME, intent);
				}
				finish();
			}
			// Returning true stops default back handling, so the screen is not finished twice and
			// no unset result goes back.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
