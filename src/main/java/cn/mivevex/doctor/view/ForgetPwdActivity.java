/*
 * Lets the user reset a password by phone. The user asks for a verification code, then submits the
 * phone number, the code and a new password typed twice. One text watcher on all four fields keeps
 * the submit button red and clickable only while every field has text, and gray otherwise. Asking
 * for a code starts a per-second countdown run by the handle Handler, which keeps the code button
 * gray and unclickable until the count runs out, and then sends the number through UserManager.
 * Submitting checks that the two passwords match, then calls UserManager.findPassword and closes
 * the screen on success.
 */
package cn.mivevex.doctor.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ToastUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

/**
 * 找回密码的父容器
 * 
 */

public class ForgetPwdActivity extends Activity implements View.OnClickListener,
		TextWatcher {

	/**
	 * Countdown length in seconds; also the value the timer label is reset to when a countdown
	 * ends.
	 */
	private static final int DEFAULT_TIME = 60;
	/**
	 * Seconds left in the current countdown; onClick sets it and the handler decrements it on each
	 * tick.
	 */
	private int now_time;
	@ViewInject(R.id.user_center_title)
	private TextView title; // 标题
	@ViewInject(R.id.activity_find_pwd_back_phonenumber)
	private EditText phoneNumber; // 手机号码
	@ViewInject(R.id.activity_find_pwd_back_edittext_registcode)
	private EditText registcode; // 验证码
	@ViewInject(R.id.activity_find_pwd_back_edittext_password)
	private EditText newPassword; // 新密码
	@ViewInject(R.id.activity_find_pwd_back_yanzheng_time)
	private TextView yanzhengTime; // 验证时间
	@ViewInject(R.id.activity_find_pwd_back_edittext_password2)
	private EditText newPassword2; // 确认密码
	@ViewInject(R.id.activity_find_pwd_back_button_regist)
	private RelativeLayout commit; // 提交
	@ViewInject(R.id.activity_find_pwd_back_button_get_registcode)
	private RelativeLayout getRegistcode; // 发送验证码
	@ViewInject(R.id.activity_find_pwd_back_text)
	private TextView textView; // 获取验证码按钮的文本
	@ViewInject(R.id.open_left_menu)
	private ImageView back; // 返回按钮

	/**
	 * Created in initView; both network calls in onClick go through it.
	 */
	private UserManager userManager;
	/**
	 * These four flags are recomputed together on every text change and only feed the
	 * submit-button decision.
	 */
	private boolean hasPassword; // 是否有密码
	private boolean hasPassword2; // 是否有确认密码
	private boolean hasRegistCode; // 是否有注册码
	private boolean hasPhoneNumber; // 是否有手机号码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_pwd);
		// Fills the @ViewInject fields from the layout just set; initView uses them right after.
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		title.setText("找回密码");
		userManager = new UserManager(this);
		getRegistcode.setOnClickListener(this);
		commit.setOnClickListener(this);
		// The same watcher, this activity, serves all four fields, so onTextChanged cannot tell
		// which field changed and rechecks all of them.
		phoneNumber.addTextChangedListener(this);
		registcode.addTextChangedListener(this);
		newPassword.addTextChangedListener(this);
		newPassword2.addTextChangedListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page name reported to the analytics SDK; onPageStart here pairs with onPageEnd in
		// onPause.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.activity_find_pwd_back_button_get_registcode:
			String temp_phoneNumber = phoneNumber.getText().toString();
			if (temp_phoneNumber.length() > 0 && !"".equals(temp_phoneNumber)) {
				// The countdown starts before the request is sent, so the button locks even if the
				// request later fails.
				now_time = DEFAULT_TIME;
				// Message 1 is the only kind the handler acts on; this first one shows 60 at once.
				handle.sendEmptyMessage(1);
				userManager.getRegistCode(temp_phoneNumber,
						new IRequestListener() {

							@Override
							public void onSuccess(String result) {

								ToastUtils.show(ForgetPwdActivity.this,
										"验证码已发送到您手机，请查收~");
							}

							@Override
							public boolean onError(String error) {
								// Failure shows nothing here and does not stop the countdown.
								return false;
							}
						});
			} else {
				ToastUtils.show(this, "请输入手机号码~");
			}
			break;
		case R.id.activity_find_pwd_back_button_regist: // 提交
			String temp_phoneNum = phoneNumber.getText().toString();
			String temp_password = newPassword.getText().toString();
			String temp_password2 = newPassword2.getText().toString();
			String temp_registcode = registcode.getText().toString();
			// Only the two new passwords are compared here; whether fields are filled is handled
			// by the clickable state set in onTextChanged.
			if (!temp_password.equals(temp_password2)) {
				ToastUtils.show(this, "两次密码输入不一样，请确认~");
			} else {
				userManager.findPassword(temp_phoneNum, temp_password,
						temp_registcode, new IRequestListener() {

							@Override
							public void onSuccess(String result) {
								ToastUtils.show(ForgetPwdActivity.this,
										"密码已找回，请重新登录");
								// The screen closes only after the server call succeeds.
								finish();
							}

							@Override
							public boolean onError(String error) {
								return false;
							}
						});
				break;
			}
		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads every field's current text instead of using s, because s belongs to whichever
		// field fired.
		String temp_password = newPassword.getText().toString();
		if (temp_password.length() > 0) {
			hasPassword = true;
		} else {
			hasPassword = false;
		}
		String temp_password2 = newPassword2.getText().toString();
		if (temp_password2.length() > 0) {
			hasPassword2 = true;
		} else {
			hasPassword2 = false;
		}
		String temp_registcode = registcode.getText().toString();
		if (temp_registcode.length() > 0) {
			hasRegistCode = true;
		} else {
			hasRegistCode = false;
		}
		String temp_phoneNumber = phoneNumber.getText().toString();
		if (temp_phoneNumber.length() > 0) {
			hasPhoneNumber = true;
		} else {
			hasPhoneNumber = false;
		}
		// All four must have text; for example, phone, code and first password filled with the
		// confirmation empty leaves the button gray and unclickable.
		if (hasPassword2 && hasPassword && hasPhoneNumber && hasRegistCode) {
			setCommitButtonClickable(true);
		} else {
			setCommitButtonClickable(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Both branches set colour and clickable state together, so red means clickable and gray means
	 * not.
	 */
	private void setCommitButtonClickable(boolean isClickable) {
		if (isClickable) {
			commit.setBackgroundColor(getResources().getColor(R.color.dr_red));
			commit.setClickable(isClickable);
		} else {
			commit.setBackgroundColor(getResources()
					.getColor(R.color.dr_gray));
			commit.setClickable(isClickable);
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so its messages run on
	 * the UI thread and may update views.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Shows the count before decrementing: the first tick shows 60, and the 61st shows
				// 0.
				yanzhengTime.setText(now_time + "");
				getRegistcode.setBackgroundColor(getResources().getColor(
						R.color.dr_gray));
				getRegistcode.setClickable(false);
				now_time--;
				// Reschedules itself every 1000 ms while the count is 0 or more; after showing 0
				// the count drops to -1 and the else branch ends the countdown about 60 seconds
				// after the first tick.
				if (now_time >= 0) {
					handle.sendEmptyMessageDelayed(1, 1000);
				} else {
					// Relabels the button and resets the time label to DEFAULT_TIME, then makes
					// the button clickable and red again for another request.
					textView
							.setText("重新获取");
					yanzhengTime.setText(DEFAULT_TIME + "");
					getRegistcode.setClickable(true);
					getRegistcode.setBackgroundColor(getResources().getColor(
							R.color.dr_red));
				}
			}
		};
	};
}
