/*
 * Shows an about screen with the app's version name and three buttons, each of which opens a fixed
 * web page in WebViewActivity, passing the page under the "address" extra; the back icon closes
 * the screen. onClick builds at most one intent per tap and starts it only if one was set, so the
 * back case and any unmatched id launch nothing.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.AppUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 关于界面
 */
public class AboutUsActivity extends BaseActivity implements OnClickListener{

	//微博地址
	private static String weiboAddress="http://weibo.com/u/1000000000?from=myfollow_all";
	//官网
	private static String guanwangAddress="http://www.qingchuan.example";
	//服务协议
	private static String serviceAgreementAddress="http://www.qingchuan.example/notice/doctor-handbook.html";
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.activity_about_us_btn_weibo)
	private Button weibo;
	@ViewInject(R.id.activity_about_us_btn_guanwang)
	private Button guanwang;
	//服务协议
	@ViewInject(R.id.activity_about_us_service_agreement)
	private Button serviceAgreement;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.activity_about_us_version_number)
	private TextView versionNum;
	
	/**
	 * Layout resource id handed to the base activity for this screen.
	 */
	@Override
	protected int initLayout() {
		return R.layout.activity_about_us;
	}

	@Override
	protected void initView() {
		title.setText("关于晴川");
		//获取版本号
		versionNum.setText(AppUtils.getAppVersionName(this));
		// The activity itself listens on all four views, so onClick must tell them apart by view
		// id.
		back.setOnClickListener(this);
		weibo.setOnClickListener(this);
		guanwang.setOnClickListener(this);
		serviceAgreement.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Stays null for the back icon and for any id not matched below, and the null check after
		// the switch relies on this to skip startActivity.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.activity_about_us_btn_weibo:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("address", weiboAddress);
			break;
		case R.id.activity_about_us_btn_guanwang:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("address", guanwangAddress);
			break;
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.activity_about_us_service_agreement:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("address", serviceAgreementAddress);
			break;
		}
		if (null != intent) {
			startActivity(intent);
		}
	}

}
