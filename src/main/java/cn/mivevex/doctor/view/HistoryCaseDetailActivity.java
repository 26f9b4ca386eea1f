/*
 * Shows one past case: its date as the title, the next consultation time, medication notes, advice
 * and a drug list. The case arrives either as a HistoryCaseInfo.Solutions under "solution" or as a
 * DoctorTimeLinesInfo.TimeLineData under "solutions". Whichever one of them is present picks the
 * fields and the adapter used.
 */
package cn.mivevex.doctor.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.HistoryCaseDetailAdapter;
import cn.mivevex.doctor.adapter.NewHistoryCaseDetailAdapter;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;
import cn.mivevex.doctor.mode.HistoryCaseInfo;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.InnerListView;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 历史病例详情
 */
public class HistoryCaseDetailActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.history_case_detail_lv)
	private InnerListView mListView;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;//返回按钮
	@ViewInject(R.id.further_time)
	private TextView furtherTime;
	@ViewInject(R.id.pharmacy_careful)
	private TextView pharmacyCareful;
	@ViewInject(R.id.doctor_advice)
	private TextView doctorAdvice;

	/**
	 * Filled from the "solution" extra, which HistoryCaseActivity puts in.
	 */
	private HistoryCaseInfo.Solutions solution;
	/**
	 * Filled from the "solutions" extra; only one of the two is expected at a time.
	 */
	private DoctorTimeLinesInfo.TimeLineData solutions;

	@Override
	protected int initLayout() {
		return R.layout.activity_history_case_detial;
	}

	@Override
	protected void initView() {
		solution = (HistoryCaseInfo.Solutions) getIntent().getExtras().getSerializable(
				"solution");
		solutions = (DoctorTimeLinesInfo.TimeLineData) getIntent().getExtras().getSerializable(
				"solutions");
		// When both extras or neither are present, both branches are skipped and the text views
		// and list keep their layout content.
		if (solution == null && solutions != null) {
			// Times go through TimeUtil.time for display; the title shows the creation time.
			title.setText(TimeUtil.time(solutions.createTime));
			furtherTime.setText(TimeUtil.time(solutions.nextConsultationTime));
			pharmacyCareful.setText(solutions.attention);
			doctorAdvice.setText(solutions.enjoin);
			mListView.setAdapter(new NewHistoryCaseDetailAdapter(this,
					solutions.drugs));
			// 原来的历史病历详情
		} else if (solutions == null && solution != null) {
			title.setText(TimeUtil.time(solution.createTime));
			furtherTime.setText(TimeUtil.time(solution.nextConsultationTime));
			pharmacyCareful.setText(solution.attention);
			doctorAdvice.setText(solution.enjoin);
			// This case type uses HistoryCaseDetailAdapter for its drugs, while the timeline type
			// uses NewHistoryCaseDetailAdapter.
			mListView.setAdapter(new HistoryCaseDetailAdapter(this,
					solution.drugs));
		}

		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		}
	}
}
