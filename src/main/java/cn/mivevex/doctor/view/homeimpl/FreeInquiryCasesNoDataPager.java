/*
 * Empty-state home page for free-inquiry cases: it inflates a placeholder layout whose "more
 * admissions" text opens the full case list.
 */
package cn.mivevex.doctor.view.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.view.CustomerCasesActivity;
import cn.mivevex.doctor.view.base.HomeBasePager;

/**
 * 免费问诊案源页面（无数据时）
 * 
 */
public class FreeInquiryCasesNoDataPager extends HomeBasePager implements
		View.OnClickListener {

	private TextView moreAdmissions;

	public FreeInquiryCasesNoDataPager(Context context) {
		super(context);
	}

	@Override
	public View initView() {
		LinearLayout rootView;
		rootView = (LinearLayout) View.inflate(mContext,
				R.layout.free_inquiry_cases_view_no_data_page, null);
		moreAdmissions = (TextView) rootView
				.findViewById(R.id.doctor_more_admissions_tv);
		moreAdmissions.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cast requires the context given to the constructor to be an Activity; the list is
		// started with request code 0, so any result comes back to that activity.
		case R.id.doctor_more_admissions_tv:
			((Activity) mContext).startActivityForResult(new Intent(mContext,
					CustomerCasesActivity.class), 0);
			break;
		}
	}
}
