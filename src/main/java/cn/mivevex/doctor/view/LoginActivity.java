/*
 * Shows the login screen, checks the typed name and password, and logs in through UserManager with
 * the password encrypted by a token. The token is read from the "token" preference, or fetched
 * from the network when none is stored. If the server answers 4002, getTokenAndLogin fetches a
 * fresh token and logs in again. On success, login state, name, password, token and doctor details
 * go into preferences and the application object, push data is registered, HomeActivity starts and
 * this screen finishes. On creation it also shows cached system notices not yet seen, and a ban
 * dialog when started with the isBan extra.
 */
package cn.mivevex.doctor.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.dialog.DRDialog;
import cn.mivevex.doctor.dialog.DRDialogOneBtn;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.mode.FirstComeInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.MivevexEncrypt;
import cn.mivevex.doctor.utils.LoginUtils;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.ToastUtils;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private UserManager userManager;
	@ViewInject(R.id.login_username)
	private EditText loginUserName;
	@ViewInject(R.id.login_password)
	private EditText LoginPassword;
	@ViewInject(R.id.login_button)
	private Button loginButton;
	private String userName;
	@ViewInject(R.id.login_join_us)
	private TextView joinUs;
	@ViewInject(R.id.login_forget_pwd)
	private Button forgetPwd;

	/**
	 * Token used to encrypt the password: read from the "token" preference on each login tap, or
	 * replaced by the one from getTokenFromNet when none is stored or the server answers 4002.
	 */
	private String token;

	/**
	 * Trimmed text of the password field as typed; inside login() a parameter with the same name
	 * holds the encrypted form and hides this field.
	 */
	private String password;

	private Gson gson;

	@ViewInject(R.id.open_left_menu)
	private ImageView back;

	@ViewInject(R.id.user_center_title)
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checks for an app update through Umeng on any network type, not only on Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		// Has to run before setContentView; Android rejects a window feature request once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// Fills the @ViewInject fields, which initData uses right away, so it must come before
		// initData.
		ViewUtils.inject(this);
		initData();
		// When the launching intent flags a disabled account, its "reason" extra becomes the body
		// of a one-button dialog.
		boolean isBan = getIntent().getBooleanExtra("isBan", false);
		if(isBan){
			String msg = getIntent().getStringExtra("reason");
			new DRDialogOneBtn(this, "提示", msg).show();
		}
	}

	private void initData() {

		back.setVisibility(View.INVISIBLE);
		title.setText("冬日中医");

		showIdrNotify();
		loginButton.setOnClickListener(this);
		joinUs.setOnClickListener(this);
		forgetPwd.setOnClickListener(this);

		userManager = new UserManager(this);

		// Prefills the name that the last successful login saved.
		String username = SpUtils.getString(this, "username", "");
		if (!"".equals(username)) {
			loginUserName.setText(username);
		}
	}

	// 显示系统通知
	private void showIdrNotify() {
		String firstData = SpUtils.getString(this,
				"firstShowData", "");
		// Nothing shows until initFirstData has cached the notice data after an earlier login.
		if (!StringUtils.isEmpty(firstData)) {
			if (gson == null) {
				gson = new Gson();
			}
			FirstComeInfo fromJson = gson.fromJson(firstData,
					FirstComeInfo.class);
			FirstComeInfo.First first = fromJson.data.first;
			if (first.informList == null || first.informList.size() <= 0) {
				return;
			} else {
				// Reads the stored id again on every pass, so only ids above the highest shown so
				// far open a dialog. With stored id 3 and ids [2, 5, 4], only 5 is shown and 5 is
				// stored; with [4, 5], both are shown.
				for (int i = 0; i < first.informList.size(); i++) {
					int notifyId = SpUtils.getInt(this,
							"SYSTEMNOTIFYID", -1);
					if (first.informList.get(i).id > notifyId) {
						SpUtils.putInt(this, "SYSTEMNOTIFYID",
								first.informList.get(i).id);
						showIdrNotifyDialog(first.informList.get(i));
					}
				}
			}
		}
	}

	private void showIdrNotifyDialog(FirstComeInfo.InformList informList) {
		DRDialog dialog = new DRDialog(this, informList.title,
				informList.content, new DRDialog.DRDialogOnclickListener() {

					@Override
					public void submit() {

					}

					@Override
					public void cancel() {

					}
				});
		// Only the right button remains, and both listener callbacks are empty.
		dialog.setLeftButtonGone();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			// Both fields are trimmed, so input made only of spaces is treated as missing.
			userName = loginUserName.getText().toString().trim();
			password = LoginPassword.getText().toString().trim();
			if (StringUtils.isEmpty(userName)) {
				ToastUtils.show(LoginActivity.this, R.string.no_username);
				return;
			}
			if (StringUtils.isEmpty(password)) {
				ToastUtils.show(LoginActivity.this, R.string.no_password);
				return;
			}
			// A stored token is used directly; if the server rejects it with 4002, login() gets a
			// new one through getTokenAndLogin.
			token = SpUtils.getString(this, "token", "");
			if (!StringUtils.isEmpty(token)) {
				String encryptPwd = MivevexEncrypt.encrypt(password, token);
				login(encryptPwd, true);
			} else {
				// With no stored token, one is fetched first, read from data.token, and used to
				// encrypt the typed password before logging in.
				userManager.getTokenFromNet(new IRequestListener() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject data = new JSONObject(result)
									.getJSONObject("data");
							token = data.getString("token");

							String encryptPwd = MivevexEncrypt.encrypt(
									password, token);
							login(encryptPwd, true);
						} catch (Exception e) {
						}

					}

					@Override
					public boolean onError(String error) {
						return false;
					}

				});
			}
			break;
		case R.id.login_join_us:
			DRDialog dialog = new DRDialog(LoginActivity.this, "提示",
					getString(R.string.join_us_dialog), null);
			dialog.setRightButtonGone();
			dialog.setLeftButtonText("知道了");
			dialog.show();
			break;

		case R.id.login_forget_pwd:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;
		default:
			break;
		}

	}

	/**
	 * Retry path for code 4002: the password it receives is the already encrypted value, so it is
	 * deciphered and the first element of the result is encrypted again with the new token.
	 */
	private void getTokenAndLogin(final String username, final String password) {
		userManager.getTokenFromNet(new IRequestListener() {

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject data = new JSONObject(result)
							.getJSONObject("data");
					token = data.getString("token");
					String[] s = MivevexEncrypt.decipher(password);
					String encryptPwd = MivevexEncrypt.encrypt(s[0], token);
					login(encryptPwd, true);
				} catch (Exception e) {
				}

			}

			@Override
			public boolean onError(String error) {
				return false;
			}

		});

	}

	// 登录逻辑
	private void login(final String password, boolean hasDialog) {
		// The password here is the encrypted value; hasDialog is passed straight on to
		// UserManager.login.
		userManager.login(userName, password, hasDialog,
				new IRequestListener() {

					@Override
					public boolean onError(String error) {
						return false;
					}

					@Override
					public void onSuccess(String result) {
						String tokenStr = "";
						try {
							JSONObject root = new JSONObject(result);
							// Codes 4012, 4002 and 2003 each stop here without logging in. Any
							// other code is handled as success and must carry data.token.token;
							// otherwise the JSON error toast is shown and nothing is saved.
							int code = root.getInt("code");
							if (code == 4012) {
								// toast
								ToastUtils.show(LoginActivity.this, "用户名或密码错误");
								return;
							}
							if (code == 4002) {
								// token过期或错误，再次拿token
								getTokenAndLogin(userName, password);
								return;
							}
							if (code == 2003) {
								// 医生账号被禁用
								String reason = root.getJSONObject("data")
										.getString("disable_reason");
								if (StringUtils.isEmpty(reason)) {
									reason = "您的账户被禁用，请与客服联系 ！咨询电话 400-0000000";
								}
								// The advisory telephone string is appended to whichever reason is
								// shown.
								String tel = getResources().getString(
										R.string.advisory_telephone);
								new DRDialogOneBtn(LoginActivity.this, "提示",
										reason + tel).show();
								return;
							} else {
								tokenStr = root.getJSONObject("data")
										.getJSONObject("token")
										.getString("token");
							}
						} catch (Exception e) {
							ToastUtils.show(LoginActivity.this, R.string.json_erro);
							return;
						}

						// Saves auto-login state, the name, the deciphered password and the new
						// token so later launches and requests can reuse them.
						IDRApplication.getInstance().setLogin(true);
						SpUtils.putBoolean(LoginActivity.this,
								"isautologin", true);
						SpUtils.putString(LoginActivity.this,
								"username", userName);
						String[] s = MivevexEncrypt.decipher(password);
						SpUtils.putString(LoginActivity.this,
								"password", s[0]); // 保存解密密码
						// When the response carries an empty token, the token already stored is
						// kept.
						if (!"".equals(tokenStr) && tokenStr.length() > 0) {
							SpUtils.putString(LoginActivity.this,
									"token", tokenStr);
							IDRApplication.getInstance().setToken(tokenStr);
						}
						gson = new Gson();
						// The same response is parsed again as DoctorInfo to read the doctor's
						// avatar, name, id and push id.
						DoctorInfo doctorInfo = gson.fromJson(result,
								DoctorInfo.class);
						SpUtils.putString(LoginActivity.this,
								"doctoravatar",
								doctorInfo.data.doctor.getAvatar());
						SpUtils.putString(LoginActivity.this,
								"doctorname",
								doctorInfo.data.doctor.getName());
						SpUtils.putInt(LoginActivity.this,
								"doctorid",
								doctorInfo.data.doctor.getId());

						IDRApplication.getInstance().setDoctor(doctorInfo);
						LoginUtils.updateJGRegistrationId(LoginActivity.this,
								doctorInfo.data.doctor.getPushId());
						LoginUtils.setAlias(LoginActivity.this,
								doctorInfo.data.doctor.getId());
						// HomeActivity starts before the background fetches and finish(), so
						// leaving home does not return to this screen.
						startActivity(new Intent(LoginActivity.this,
								HomeActivity.class));
						// Caches the notice data that showIdrNotify reads the next time this
						// screen opens.
						initFirstData();
						LoginUtils.getMessageRecords(LoginActivity.this,
								doctorInfo.data.doctor.getId());
						LoginUtils.getAllDrugsInfo(LoginActivity.this);
						finish();
					}
				});
	}

	private void initFirstData() {

		String firstData = SpUtils.getString(this,
				"firstShowData", "");
		// Requests the notice data only when no copy is cached; the raw response is stored
		// unchanged under "firstShowData".
		if (StringUtils.isEmpty(firstData)) {
			userManager.getFirst(Constants.TERMINAL,
					IDRApplication.APP_VERSION_CODE,
					1,
					new IRequestListener() {

						@Override
						public void onSuccess(String result) {
							SpUtils.putString(LoginActivity.this,
									"firstShowData", result);
						}

						@Override
						public boolean onError(String error) {
							return false;
						}
					});
		}
	}

	/** 友盟统计 **/
	@Override
	public void onResume() {
		super.onResume();
		// Analytics report this screen under the page name "SplashScreen".
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
}
