package cn.mivevex.doctor.view.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import cn.mivevex.doctor.app.IDRApplication;

import com.lidroid.xutils.ViewUtils;

/**
 * Base of the app's screens: sets the layout from initLayout(), injects the @ViewInject fields,
 * then builds the views and data. When the process was restarted without a login, initLogin()
 * runs instead and has to build them itself.
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(initLayout());
		ViewUtils.inject(this);
		if (IDRApplication.getInstance().isLogin()) {
			initView();
			initData();
		} else {
			initLogin();
		}
	}

	protected abstract int initLayout();

	protected abstract void initView();

	protected void initData() {
	}

	protected void initLogin() {
		initView();
		initData();
	}
}
