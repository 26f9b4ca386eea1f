/*
 * Walks through the password reset screen. It covers the empty-phone check, sending a code, the
 * countdown that locks the button, and a mismatched password pair. It then resets with the code
 * the local backend recorded and tries logging in with the new and old passwords. A second test
 * answers every request with two other codes and shows the screen treats them as success too.
 * loginCode calls UserManager.login directly and reduces the answer to its JSON code.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.MivevexEncrypt;
import cn.mivevex.doctor.view.ForgetPwdActivity;

public class ForgetPasswordTest extends AppTestBase {

	private static final String PHONE = "13800000001";

	@Test
	public void codeCountdownMismatchResetThenLogin() throws Exception {
		ForgetPwdActivity activity = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		activity.findViewById(R.id.activity_find_pwd_back_button_get_registcode).performClick();
		assertEquals("请输入手机号码~", Toasts.latest());

		((EditText) activity.findViewById(R.id.activity_find_pwd_back_phonenumber)).setText(PHONE);
		activity.findViewById(R.id.activity_find_pwd_back_button_get_registcode).performClick();
		// Waiting for both the code on the server side and the toast ensures the code is read only
		// after the request has landed.
		idleUntil(() -> server.lastSmsCode(PHONE) != null && "验证码已发送到您手机，请查收~".equals(Toasts.latest()));
		// The button is not clickable while the countdown runs.
		assertFalse(activity.findViewById(R.id.activity_find_pwd_back_button_get_registcode).isClickable());
		TextView seconds = activity.findViewById(R.id.activity_find_pwd_back_yanzheng_time);
		// Ten seconds of main-looper time tick the countdown below its start of 60.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(Integer.parseInt(seconds.getText().toString()) < 60);

		((EditText) activity.findViewById(R.id.activity_find_pwd_back_edittext_registcode)).setText(server.lastSmsCode(PHONE));
		((EditText) activity.findViewById(R.id.activity_find_pwd_back_edittext_password)).setText("newpass1");
		((EditText) activity.findViewById(R.id.activity_find_pwd_back_edittext_password2)).setText("newpass2");
		activity.findViewById(R.id.activity_find_pwd_back_button_regist).performClick();
		// Differing passwords are refused on the phone with a toast.
		assertEquals("两次密码输入不一样，请确认~", Toasts.latest());

		((EditText) activity.findViewById(R.id.activity_find_pwd_back_edittext_password2)).setText("newpass1");
		activity.findViewById(R.id.activity_find_pwd_back_button_regist).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("密码已找回，请重新登录", Toasts.latest());

		// Another 60 seconds use up the countdown, which relabels the button text and makes it
		// clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重新获取", ((TextView) activity.findViewById(R.id.activity_find_pwd_back_text)).getText().toString());
		assertTrue(activity.findViewById(R.id.activity_find_pwd_back_button_get_registcode).isClickable());

		// The new password logs in with code 0, and the old one is refused with 4012.
		assertEquals(0, loginCode(activity, "newpass1"));
		assertEquals(4012, loginCode(activity, "123456"));
	}

	@Test
	public void codeSentAndOperationDoneAreSuccesses() throws Exception {
		ForgetPwdActivity activity = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.activity_find_pwd_back_phonenumber)).setText(PHONE);
		// Every request is now answered with 1008, and the reset below with 1016. The sent-code
		// toast and the finished screen show both codes count as success.
		answerEveryRequestWith("{\"code\":1008,\"msg\":\"\",\"data\":{}}");
		activity.findViewById(R.id.activity_find_pwd_back_button_get_registcode).performClick();
		idleUntil(() -> "验证码已发送到您手机，请查收~".equals(Toasts.latest()));

		((EditText) activity.findViewById(R.id.activity_find_pwd_back_edittext_registcode)).setText("123456");
		((EditText) activity.findViewById(R.id.activity_find_pwd_back_edittext_password)).setText("newpass1");
		((EditText) activity.findViewById(R.id.activity_find_pwd_back_edittext_password2)).setText("newpass1");
		answerEveryRequestWith("{\"code\":1016,\"msg\":\"\",\"data\":{}}");
		activity.findViewById(R.id.activity_find_pwd_back_button_regist).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("密码已找回，请重新登录", Toasts.latest());
	}

	private int loginCode(ForgetPwdActivity activity, String password) {
		// A one-element array lets the anonymous listener write the result. The value -1 means no
		// answer has come yet.
		final int[] code = {-1};
		// Logs in through UserManager itself, without the login screen, with the password passed
		// through MivevexEncrypt.
		new UserManager(activity).login(PHONE, MivevexEncrypt.encrypt(password, ""), false, new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				try {
					// Keeps only the code field of the answer. Unparsable text fails the test.
					code[0] = new JSONObject(result).getInt("code");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public boolean onError(String error) {
				// A network error stores Integer.MAX_VALUE, which no backend code in these tests
				// uses, and returns false.
				code[0] = 0x7fffffff;
				return false;
			}
		});
		// Runs the looper until a callback has written a code.
		idleUntil(() -> code[0] != -1);
		return code[0];
	}
}
