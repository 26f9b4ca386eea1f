/*
 * Collects a person count and a begin and end date, checks them in a fixed order, then either
 * returns them to the caller or sends them to the server. For the free clinic, the promotion
 * config id comes from an asynchronous request started in initData, and join refuses until that id
 * has arrived. Both dates are kept as epoch milliseconds in two long fields that the date picker
 * fills and join reads.
 */
package cn.mivevex.doctor.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.dialog.NoKeyBoardDatePickerDialog;
import cn.mivevex.doctor.manager.JoinActivityManager;
import cn.mivevex.doctor.manager.ServiceManager;
import cn.mivevex.doctor.mode.MyServiceInfo;
import cn.mivevex.doctor.mode.VolunteerServiceInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Calendar;
import java.util.List;

/**
 * 参加活动：填写参加人数和活动起止日期。
 * From ActivityDetailActivity (extra "id") the values go back with RESULT_OK. From
 * DoctorServiceActivity (extras "isHomeJoin", "service") the service joins the free clinic
 * (config 1) on the server, and the result is HOME_FRAGMENT_JOIN_ACTIVITY_CODE.
 */
public class JoinActivityActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.join_service_preson_count)
	private EditText personCountEt;
	@ViewInject(R.id.join_activity_service_begin_time)
	private RelativeLayout beginTimeRl;
	@ViewInject(R.id.activity_service_begin_time_day)
	private TextView beginTimeTv;
	@ViewInject(R.id.join_activity_service_over_time)
	private RelativeLayout overTimeRl;
	@ViewInject(R.id.activity_service_over_time_day)
	private TextView overTimeTv;
	@ViewInject(R.id.join_activity_select)
	private Button joinButton;

	private boolean isHomeJoin;
	/**
	 * The service being joined. It is read from the "service" extra only in the free-clinic case,
	 * and join sends its fields back together with the promotion.
	 */
	private MyServiceInfo.Services service;
	/**
	 * -1 until known: from the "id" extra, or for the free clinic from getPromotionConfigList(1).
	 */
	private int promotionConfigId = -1;
	/**
	 * 0 means the date has not been picked yet. Begin is local midnight of its day, end is the
	 * last second of its day.
	 */
	private long beginTime = 0;
	private long endTime = 0;

	@Override
	protected int initLayout() {
		return R.layout.activity_join_activity;
	}

	@Override
	protected void initView() {
		// Read in initView, before initData runs, because both the title and the data branch
		// depend on it.
		isHomeJoin = getIntent().getBooleanExtra("isHomeJoin", false);
		title.setText(isHomeJoin ? "参加义诊" : "参加活动");
		back.setOnClickListener(this);
		beginTimeRl.setOnClickListener(this);
		overTimeRl.setOnClickListener(this);
		joinButton.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		if (isHomeJoin) {
			service = (MyServiceInfo.Services) getIntent().getSerializableExtra("service");
			// 义诊的活动配置与 VolunteerDesActivity 相同（config 1）
			new JoinActivityManager(this).getPromotionConfigList(1, new IRequestListener() {
				@Override
				public void onSuccess(String result) {
					VolunteerServiceInfo info = new Gson().fromJson(result, VolunteerServiceInfo.class);
					List<VolunteerServiceInfo.PromotionConfigList> list = info.data.promotionConfigList;
					if (list != null && list.size() != 0) {
						promotionConfigId = list.get(0).promotionConfigId;
					}
				}

				@Override
				public boolean onError(String error) {
					return false;
				}
			});
		} else {
			// -1 when the caller passed no id, and that value is then returned unchanged.
			promotionConfigId = getIntent().getIntExtra("id", -1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.join_activity_service_begin_time:
			showDatePicker(true);
			break;
		case R.id.join_activity_service_over_time:
			showDatePicker(false);
			break;
		case R.id.join_activity_select:
			join();
			break;
		default:
			break;
		}
	}

	private void showDatePicker(final boolean isBegin) {
		Calendar calendar = Calendar.getInstance();
		// The picker opens on the date picked before, or on today when none has been picked yet.
		long picked = isBegin ? beginTime : endTime;
		if (picked != 0) {
			calendar.setTimeInMillis(picked);
		}
		NoKeyBoardDatePickerDialog datePicker = new NoKeyBoardDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				// clear() zeroes the time fields, so the begin time is local midnight of the
				// picked day.
				c.clear();
				c.set(year, monthOfYear, dayOfMonth);
				// monthOfYear is zero-based, so a value of 2 is shown as 3月.
				String text = year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日";
				if (isBegin) {
					beginTime = c.getTimeInMillis();
					beginTimeTv.setText(text);
				} else {
					// The end time moves to 23:59:59 of its day, so a begin and end on the same
					// day still pass the endTime > beginTime check.
					c.set(Calendar.HOUR_OF_DAY, 23);
					c.set(Calendar.MINUTE, 59);
					c.set(Calendar.SECOND, 59);
					endTime = c.getTimeInMillis();
					overTimeTv.setText(text);
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePicker.setTitle(isBegin ? "开始日期" : "结束日期");
		datePicker.show();
	}

	private void join() {
		String count = personCountEt.getText().toString().trim();
		if (StringUtils.isEmpty(count)) {
			ToastUtils.show(this, "请输入参加人数");
			return;
		}
		final int personCount = Integer.valueOf(count);
		// The checks run from top to bottom, and only the first one that fails shows its toast.
		if (personCount <= 0) {
			ToastUtils.show(this, "参加人数必须大于0");
		} else if (beginTime == 0) {
			ToastUtils.show(this, "请选择开始时间");
		} else if (endTime == 0) {
			ToastUtils.show(this, "请选择结束时间");
		} else if (endTime <= beginTime) {
			ToastUtils.show(this, "结束时间不能早于开始时间");
		} else if (endTime < System.currentTimeMillis()) {
			ToastUtils.show(this, "结束时间必须大于当前时间");
		} else if (!isHomeJoin) {
			// The caller reads the extras id, personCount, beginTime and endTime from this
			// RESULT_OK intent.
			Intent intent = new Intent();
			intent.putExtra("id", promotionConfigId);
			intent.putExtra("personCount", personCount);
			intent.putExtra("beginTime", beginTime);
			intent.putExtra("endTime", endTime);
			setResult(RESULT_OK, intent);
			finish();
		} else if (promotionConfigId == -1) {
			ToastUtils.show(this, "未获取到义诊活动信息");
		} else {
			// The service is resent with its own fields plus the promotion, as UpdateServiceActivity does.
			new ServiceManager(this).updateServiceActivity(service.id, String.valueOf(service.serviceTime), String.valueOf(service.price),
					service.name, service.label, service.introduction, service.icon, promotionConfigId, personCount, beginTime, endTime,
					new IRequestListener() {
						@Override
						public void onSuccess(String result) {
							ToastUtils.show(JoinActivityActivity.this, "参加义诊成功");
							// This result code, not RESULT_OK, tells the caller that the free
							// clinic was joined.
							setResult(Constants.HOME_FRAGMENT_JOIN_ACTIVITY_CODE);
							finish();
						}

						@Override
						public boolean onError(String error) {
							return false;
						}
					});
		}
	}
}
