package cn.mivevex.doctor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.fragment.HomeFragment;
import cn.mivevex.doctor.fragment.HomeMenuFragment;
import cn.mivevex.doctor.fragment.MeFragment;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 首页：底部三个标签（首页、消息、我），三个页面一次加入，切换时只显示/隐藏
 */
public class HomeActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	@ViewInject(R.id.radiogroup)
	private RadioGroup radioGroup;
	@ViewInject(R.id.msg_txt_Badge)
	private TextView badge;

	private HomeFragment homeFragment;
	private HomeMenuFragment homeMenuFragment;
	private MeFragment meFragment;
	/**
	 * The fragment now visible. showFragment hides this one before showing the next, so exactly
	 * one of the three is ever shown.
	 */
	private Fragment currentFragment;

	private MessageRecordsDBService recordsDBService;
	private MsgReceiver receiver;

	@Override
	protected int initLayout() {
		return R.layout.activity_home1;
	}

	@Override
	protected void initView() {
		homeFragment = new HomeFragment();
		homeMenuFragment = new HomeMenuFragment();
		meFragment = new MeFragment();
		// After this first commit only homeFragment is visible, which matches the currentFragment
		// set next.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment, homeFragment)
				.add(R.id.fragment, homeMenuFragment)
				.add(R.id.fragment, meFragment)
				.hide(homeMenuFragment).hide(meFragment).commit();
		currentFragment = homeFragment;
		radioGroup.setOnCheckedChangeListener(this);

		// 新消息广播到达时刷新未读数
		receiver = new MsgReceiver();
		// Registered here and unregistered in onDestroy. The receiver is an inner class, so each
		// broadcast recomputes the badge of this Activity.
		registerReceiver(receiver, new IntentFilter(Constants.ACTION_MSG));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.home:
			showFragment(homeFragment);
			break;
		case R.id.message:
			showFragment(homeMenuFragment);
			break;
		case R.id.me:
			showFragment(meFragment);
			break;
		default:
			break;
		}
	}

	private void showFragment(Fragment fragment) {
		// Selecting the tab that is already shown does nothing, so no empty hide-and-show
		// transaction is committed.
		if (fragment != currentFragment) {
			getSupportFragmentManager().beginTransaction()
					.hide(currentFragment).show(fragment).commit();
			currentFragment = fragment;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateBadge();
		// The message page is refreshed on every resume, not only when a result code asks for it.
		homeMenuFragment.refreshMsgPageData();
	}

	/**
	 * 未读消息总数：本医生所有会话的未读数之和，为0时隐藏
	 */
	private void updateBadge() {
		// The database service is created on first use with the application context, and the
		// MessageRecords table is created before the first query runs.
		if (recordsDBService == null) {
			recordsDBService = new MessageRecordsDBService(
					IDRApplication.getInstance());
			recordsDBService.createTable(MessageRecords.class);
		}
		// -1 when no doctor id has been stored; the query then runs with that value.
		int doctorId = SpUtils.getInt(this, "doctorid", -1);
		List<MessageRecords> records = recordsDBService.findAll(
				MessageRecords.class, doctorId);
		int count = 0;
		if (records != null) {
			for (MessageRecords record : records) {
				count += record.getUnReadMessageCount();
			}
		}
		if (count == 0) {
			badge.setVisibility(View.GONE);
		} else {
			badge.setVisibility(View.VISIBLE);
			// For example, records with 2 and 3 unread messages give the text "5".
			badge.setText(count + "");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatch is on resultCode, not requestCode, so any child screen that sets one of these
		// codes triggers its action. FINISH_HOME_ACTIVITY opens the login screen and closes this
		// one.
		switch (resultCode) {
		case Constants.UPDATE_FREE_CASES_DATA:
			homeMenuFragment.refreshMsgPageData();
			break;
		case Constants.SERVICE_SHOW_HELP:
			homeFragment.updateHelpView();
			break;
		case Constants.FINISH_HOME_ACTIVITY:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards the case where initView has not run and so no receiver was registered.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateBadge();
		}
	}
}
