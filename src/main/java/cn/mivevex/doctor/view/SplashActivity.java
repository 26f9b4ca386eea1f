/*
 * Splash screen that shows a welcome picture and makes sure an API token is available. After a
 * fixed delay it routes to the guide, to the login screen, or through an automatic login to the
 * home screen. initView starts the welcome-picture and token requests, reads saved preferences,
 * then posts message 0 after Constants.SPLASH_DELAY_TIME; the handler picks the route from isFirst
 * and isAutoLogin. Auto-login encrypts the saved password with the token field and passes the
 * reply to AutoLoginCallback, which stores the new token and doctor data in the application and in
 * preferences. Every route out ends with finish().
 */
package cn.mivevex.doctor.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.mode.FirstComeInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.MivevexEncrypt;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.LoginUtils;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	/**
	 * Saved credentials. Auto-login happens only when both are non-empty and "isautologin" is
	 * true.
	 */
	private String username;
	private String pwd;
	// 是否自动登录
	private boolean isAutoLogin = false;
	/**
	 * Defaults to true when "isFirstStart" was never saved, so the first run goes to
	 * GuideActivity.
	 */
	private boolean isFirst;
	/**
	 * Starts as the saved token and is replaced by the token from getTokenFromNet when that
	 * request succeeds. It is the key used to encrypt the password for auto-login.
	 */
	private String token;
	private UserManager userManager;
	@ViewInject(R.id.welcom_iv)
	private ImageView welcomIv;
	private FirstComeInfo firstComeInfo;
	private Gson gson;
	private FirstComeInfo.Welcome welcome;
	private IDRApplication app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gson = new Gson();
		app = IDRApplication.getInstance();
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		ViewUtils.inject(this);
		initView();

	}

	private void initView() {
		userManager = new UserManager(this);
		userManager.getFirst(Constants.TERMINAL, IDRApplication.APP_VERSION_CODE, 1, new IRequestListener() {

					@Override
					public void onSuccess(String result) {
						// The raw reply is cached so that onError can still show a welcome picture
						// when a later request fails.
						SpUtils.putString(SplashActivity.this, "firstShowData",
								result);
						firstComeInfo = gson.fromJson(result,
								FirstComeInfo.class);
						welcome = firstComeInfo.data.first.welcome;
						// A missing welcome entry or an empty picture URL falls back to the
						// bundled welcome drawable.
						if (welcome == null) {
							welcomIv.setImageResource(R.drawable.welcome);
						} else {
							if (StringUtils.isEmpty(welcome.picture)) {
								welcomIv.setImageResource(R.drawable.welcome);
							} else {
								ImageUtil.displayNormalImgNoDefault(
										welcome.picture, welcomIv);
							}
						}
					}

					@Override
					public boolean onError(String error) {
						String data = SpUtils.getString(SplashActivity.this,
								"firstShowData", "");
						if (!StringUtils.isEmpty(data)) {
							FirstComeInfo firstComeInfo = gson.fromJson(data,
									FirstComeInfo.class);
							FirstComeInfo.Welcome wl = firstComeInfo.data.first.welcome;
							// endTime is compared with System.currentTimeMillis(), so it is read
							// as epoch milliseconds. A cached picture whose endTime has already
							// passed gives way to the default drawable, which the online path
							// never checks.
							if (wl != null
									&& !StringUtils.isEmpty(wl.picture)
									&& wl.endTime > System.currentTimeMillis()) {
								ImageUtil.displayNormalImgNoDefault(
										wl.picture, welcomIv);
							} else {
								welcomIv.setImageResource(R.drawable.welcome);
							}
						} else {
							welcomIv.setImageResource(R.drawable.welcome);
						}
						return false;
					}
				});
		isFirst = SpUtils.getBoolean(this, "isFirstStart", true);
		token = SpUtils.getString(this, "token", "");
		// When no token is saved, one is fetched from the network. It is set on the application
		// only and is not written to preferences here.
		if ("".equals(token) || token.length() <= 0) {
			userManager.getTokenFromNet(new IRequestListener() {
				@Override
				public void onSuccess(String result) {
					try {
						JSONObject object = new JSONObject(result);
						JSONObject dataStr = object.getJSONObject("data");
						token = dataStr.getString("token");
						app.setToken(token);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public boolean onError(String error) {
					return false;
				}
			});
		} else {
			IDRApplication.getInstance().setToken(token);
		}
		username = SpUtils.getString(this, "username", "");
		pwd = SpUtils.getString(this, "password", "");
		boolean isautologin = SpUtils.getBoolean(this, "isautologin", false);

		if (!"".equals(username) && !"".equals(pwd) && isautologin) {
			isAutoLogin = true;
		}
		// 0 is the only what value the handler acts on.
		handle.sendEmptyMessageDelayed(0, Constants.SPLASH_DELAY_TIME);
	}
	
	private class AutoLoginCallback implements IRequestListener {
		@Override
		public void onSuccess(String result) {
			try {

				JSONObject jsonObject = new JSONObject(result);
				JSONObject jsonObject2 = jsonObject.getJSONObject("data");
				String tokenStr = "";
				if (jsonObject2.has("token")) {
					JSONObject json = jsonObject2.getJSONObject("token");
					tokenStr = json.getString("token");
				}
				// code stays -1 when the reply has no "code", and that case is treated like 4002:
				// the user is sent to LoginActivity.
				int code = -1;
				if (jsonObject.has("code")) {
					code = jsonObject.getInt("code");
				}
				if (code == -1 || code == 4002) {
					startActivity(new Intent(SplashActivity.this,
							LoginActivity.class));
					// A return inside the try still runs the finally block, so finish() closes the
					// splash after LoginActivity starts.
					return;
				} else if (code == 4012) {
					startActivity(new Intent(SplashActivity.this,
							LoginActivity.class));
					ToastUtils.show(SplashActivity.this, "用户名或密码错误");
					return;
				}else if(code == 2003){
					// For 2003 the reason comes from "disable_reason", falls back to built-in text
					// when empty, and has the advisory telephone string resource appended.
					// LoginActivity receives it together with isBan=true.
					String reason = jsonObject2.getString("disable_reason");
					if(StringUtils.isEmpty(reason)){
						reason = "您的账户被禁用，请与客服联系 ！咨询电话 400-5550123";
					}
					String advisory = getResources().getString(R.string.advisory_telephone); 
					reason = reason + advisory;
					Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
					intent.putExtra("isBan", true);
					intent.putExtra("reason", reason);
					startActivity(intent);
					finish();
					return;
				}

				// Only a non-empty token overwrites the stored one; otherwise the earlier token
				// stays in preferences.
				if (!"".equals(tokenStr) && tokenStr.length() > 0) {
					SpUtils.putString(SplashActivity.this, "token", tokenStr);
					app.setToken(tokenStr);
				}
				IDRApplication.getInstance().setLogin(true);
				IDRApplication.getInstance().setAutoLogin(true);
				
				// The same reply is parsed again into DoctorInfo. Its data.doctor supplies the
				// avatar, name, id and push id used below.
				DoctorInfo doctorInfo = gson.fromJson(result,
						DoctorInfo.class);
				IDRApplication.getInstance().setDoctor(doctorInfo);
				
				SpUtils.putString(SplashActivity.this, "doctoravatar", doctorInfo.data.doctor.getAvatar());
				SpUtils.putString(SplashActivity.this, "doctorname", doctorInfo.data.doctor.getName());
				SpUtils.putInt(SplashActivity.this, "doctorid", doctorInfo.data.doctor.getId());
				Intent intent = new Intent(SplashActivity.this,
						HomeActivity.class);				
				
				//更新极光推送信息
				LoginUtils.updateJGRegistrationId(SplashActivity.this,doctorInfo.data.doctor.getPushId());
				LoginUtils.setAlias(SplashActivity.this,doctorInfo.data.doctor.getId());
				//获取历史消息
				LoginUtils.getMessageRecords(SplashActivity.this, doctorInfo.data.doctor.getId());
				//得到所有的药品信息
				LoginUtils.getAllDrugsInfo(SplashActivity.this);
				startActivity(intent);
			} catch (Exception e) {
				startActivity(new Intent(SplashActivity.this,
						LoginActivity.class));
			} finally {
				finish();
			}
		}

		@Override
		public boolean onError(String error) {
				// A failed login request leads to the login screen, the same as a rejected login.
				Intent intent = new Intent(SplashActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
				return false;
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * can start activities.
	 */
	private Handler handle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				if (isFirst) {
					startActivity(new Intent(SplashActivity.this,
							GuideActivity.class));
					SplashActivity.this.finish();
				} else {
					if (isAutoLogin) {
						// The saved password is sent encrypted by MivevexEncrypt with the current
						// token as key.
						String password = MivevexEncrypt.encrypt(pwd, token);
						userManager.loginNoDailog(username, password,
								new AutoLoginCallback());
					} else {
						startActivity(new Intent(SplashActivity.this,
								LoginActivity.class));
						finish();
					}
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause, so each visit to this page is counted and
		// timed once.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
