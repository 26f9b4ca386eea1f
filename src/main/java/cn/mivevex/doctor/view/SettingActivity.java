/*
 * Settings screen whose rows open other screens, ask for a store rating, clear the image cache or
 * log out. initView wires every row to the one onClick and shows the current size of the folder at
 * Constants.IMG_LOAD_CACHE_PATH. onClick does one of three things: it starts an activity directly,
 * fills a local intent that is started after the switch, or shows a DRDialog whose submit callback
 * does the work. Logging out clears the auto-login flag and returns Constants.FINISH_HOME_ACTIVITY
 * as the result code to the activity that started this one.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.FileUtils;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.ToastUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.activity_setting_about_us)
	private RelativeLayout aboutUs;
	@ViewInject(R.id.activity_setting_comment_us)
	private RelativeLayout commentUs;
	@ViewInject(R.id.activity_setting_change_pwd)
	private RelativeLayout changePwd;
	@ViewInject(R.id.activity_setting_logout)
	private RelativeLayout logout;
	@ViewInject(R.id.activity_setting_picture_cache)
	private RelativeLayout pictureCache;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.activity_setting_picture_cache_tv)
	private TextView cacheTv;
	@ViewInject(R.id.feedback)
	private RelativeLayout feedback;
	@ViewInject(R.id.doctor_service_share)
	private RelativeLayout doctorServiceShare;
	/**
	 * Created in initView and reused by the cache-clearing dialog, so the folder that was measured
	 * is the same one that gets deleted.
	 */
	private FileUtils fileUtils;
	@Override
	protected int initLayout() {
		return R.layout.activity_setting;
	}

	@Override
	protected void initView() {
		title.setText("设置");
		fileUtils = new FileUtils();
		back.setOnClickListener(this);
		aboutUs.setOnClickListener(this);
		commentUs.setOnClickListener(this);
		changePwd.setOnClickListener(this);
		logout.setOnClickListener(this);
		pictureCache.setOnClickListener(this);
		feedback.setOnClickListener(this);
		doctorServiceShare.setOnClickListener(this);
		File file = new File(Constants.IMG_LOAD_CACHE_PATH);
		// Errors while measuring the cache folder are swallowed, so the size label keeps whatever
		// text it had when the folder can't be read.
		try {
			String size = fileUtils.getFolderSizeStr(file);
			cacheTv.setText(size);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Cases that only need to open a screen set this intent, and the single check after the
		// switch starts it. Cases that start their own activity or show a dialog leave it null.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.feedback:
			startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
			break;
		case R.id.activity_setting_about_us:// 关于我们
			intent = new Intent(this, AboutUsActivity.class);
			break;
		case R.id.activity_setting_comment_us:// 我们给好评
			new DRDialog(SettingActivity.this, "亲，给我们好评", "请前往应用市场给我们做出评价",
					new DRDialog.DRDialogOnclickListener() {

						@Override
						public void submit() {
							Uri uri = Uri.parse("market://details?id="
									+ getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}

						@Override
						public void cancel() {
						}
					}).show();
			break;
		case R.id.activity_setting_change_pwd:// 修改密码
			intent = new Intent(this, ChangePasswordActivity.class);
			break;
		case R.id.activity_setting_picture_cache:// 图片缓存
			new DRDialog(SettingActivity.this, "是否清除缓存", "",
					new DRDialog.DRDialogOnclickListener() {

						@Override
						public void submit() {
							try {
								// When FileUtils reports through AfterCleanFile that the folder
								// has been cleaned, the label is set to "0.0B" rather than
								// measured again, and a toast confirms.
								fileUtils.deleteFolderFile(Constants.IMG_LOAD_CACHE_PATH, false, new FileUtils.AfterCleanFile() {
									
									@Override
									public void doSomething() {
										ToastUtils.show(SettingActivity.this, "清除完毕");
										cacheTv.setText("0.0B");
									}
								});
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void cancel() {
						}
					}).show();
			break;
		case R.id.doctor_service_share:
			startActivity(new Intent(SettingActivity.this, DoctorInquiryShare.class));
			break;
		case R.id.activity_setting_logout:// 注销
			UserManager manager = new UserManager(SettingActivity.this);
			manager.logout(new IRequestListener() {
				@Override
				public void onSuccess(String result) {
					// Clearing "isautologin" stops SplashActivity from logging in with the saved
					// username and password on the next start. The application-wide login flag is
					// cleared as well.
					SpUtils.putBoolean(SettingActivity.this, "isautologin",
							false);
					IDRApplication.getInstance().setLogin(false);
					
					// Constants.FINISH_HOME_ACTIVITY is sent back as the result code. It is set
					// before finish() so the caller receives it.
					setResult(Constants.FINISH_HOME_ACTIVITY);
					finish();
				}

				@Override
				public boolean onError(String error) {
					return false;
				}
			});
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}

	}

}
