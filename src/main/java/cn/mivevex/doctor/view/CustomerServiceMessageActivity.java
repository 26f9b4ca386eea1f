/*
 * Hosts a DoctorChatFragment and holds the customer id, admin id, display name and avatar from the
 * starting Intent, which it exposes through public getters. Both the title-bar button and a back
 * key that the fragment lets through set the same result code before finishing.
 */
package cn.mivevex.doctor.view;

import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.fragment.DoctorChatFragment;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

public class CustomerServiceMessageActivity extends BaseActivity implements View.OnClickListener {

	private FragmentTransaction beginTransaction;
	private DoctorChatFragment doctorChatFragment;

	@ViewInject(R.id.open_left_menu)
	private ImageView back;

	@ViewInject(R.id.user_center_title)
	private TextView title;
	/**
	 * Filled by initData, and -1 when the Intent lacks the extra; before initData runs these read
	 * as 0 or null.
	 */
	private int customerId;
	private int adminId;
	private String systemName;
	private String systemAvatar;

	@Override
	protected int initLayout() {
		return R.layout.activity_customer_service_message;
	}

	@Override
	protected void initView() {

		back.setOnClickListener(this);

		doctorChatFragment = new DoctorChatFragment();
		beginTransaction = getSupportFragmentManager().beginTransaction();
		beginTransaction.replace(R.id.customer_service_message, doctorChatFragment);
		// commit only schedules the transaction, so the fragment attaches after this method
		// returns.
		beginTransaction.commit();
	}

	@Override
	protected void initData() {
		customerId = getIntent().getIntExtra("customerId", -1);
		adminId = getIntent().getIntExtra("adminId", -1);

		systemName = getIntent().getStringExtra("systemName");
		systemAvatar = getIntent().getStringExtra("systemAvatar");

		title.setText(systemName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			// Same result code as the back-key path, so the caller can handle either exit the same
			// way.
			setResult(Constants.UPDATE_FREE_CASES_DATA);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. An open progress dialog is closed first; otherwise the
		// fragment's backPress decides, and when it returns false the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (DialogUtil.isDialogShowing()) {
				DialogUtil.dismissProgessDirectly();
			} else {
				if (doctorChatFragment.backPress()) {
					CustomerServiceMessageActivity.this.setResult(Constants.UPDATE_FREE_CASES_DATA);
					CustomerServiceMessageActivity.this.finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public String getSystemName() {

		return systemName;
	}

	public String getSystemAvatar() {

		return systemAvatar;
	}

	public int getCustomerId() {
		return customerId;
	}

	public int getAdminId() {
		return adminId;
	}
}
