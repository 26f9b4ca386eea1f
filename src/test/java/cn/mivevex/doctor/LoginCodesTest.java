/*
 * Checks which outcome reaches the listener for each login answer, by calling UserManager.login
 * directly against the server the base class runs. It then drives the login screen twice: once
 * with an outdated stored token, where login must succeed and save fresh credentials, and once
 * with every request answered by an empty data object, where the screen must stay open. The login
 * helper turns the asynchronous callback into a return value by setting a flag and idling until
 * the flag flips. Passwords are encrypted with the current token, so the first call uses an empty
 * token and later calls reuse the one it returned.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.MivevexEncrypt;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.LoginActivity;

public class LoginCodesTest extends AppTestBase {

	/** What one UserManager.login call delivered: the body given to onSuccess, or the onError message. */
	private static final class Answer {
		JSONObject body;
		String error;
	}

	@Test
	public void loginAnswersReachTheListenerByCode() throws Exception {
		// The first login encrypts with an empty token and must succeed, returning doctor 1 and a
		// non-empty token.
		Answer ok = login("13800000001", MivevexEncrypt.encrypt("123456", ""));
		assertEquals(0, ok.body.getInt("code"));
		assertEquals(1, ok.body.getJSONObject("data").getJSONObject("doctor").getInt("id"));
		String token = ok.body.getJSONObject("data").getJSONObject("token").getString("token");
		assertFalse(token.isEmpty());
		// Encrypting the same password again with the returned token is accepted with code 0.
		assertEquals(0, login("13800000001", MivevexEncrypt.encrypt("123456", token)).body.getInt("code"));

		// A wrong password comes back through onSuccess with code 4012, not through onError.
		assertEquals(4012, login("13800000001", MivevexEncrypt.encrypt("654321", token)).body.getInt("code"));

		// An unknown phone number is the case that reaches onError: the listener gets the generic
		// network error text, while the server's own message appears as a toast.
		Answer unknown = login("13900000000", MivevexEncrypt.encrypt("123456", token));
		assertNull(unknown.body);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), unknown.error);
		assertEquals("用户不存在，请注册!", Toasts.latest());

		// The second account's answer also arrives through onSuccess, as code 2003, and carries
		// the reason inside data.
		Answer disabled = login("13800000002", MivevexEncrypt.encrypt("123456", token));
		assertEquals(2003, disabled.body.getInt("code"));
		assertEquals("您的执业资格证书已过期，账户暂停使用。", disabled.body.getJSONObject("data").getString("disable_reason"));

		// A token the server never issued yields code 4002.
		assertEquals(4002, login("13800000001", MivevexEncrypt.encrypt("123456", "stale")).body.getInt("code"));
	}

	@Test
	public void loginScreenRenewsAStaleTokenAndLogsIn() {
		Context app = RuntimeEnvironment.getApplication();
		// Seeds a token the server does not hold, so the screen must get a new one before the
		// login can succeed.
		SpUtils.putString(app, "token", "stale");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_username)).setText("13800000001");
		((EditText) activity.findViewById(R.id.login_password)).setText("123456");
		activity.findViewById(R.id.login_button).performClick();

		// The activity finishes only once login has gone through, so finishing is the wait
		// condition.
		idleUntil(activity::isFinishing);
		String token = SpUtils.getString(app, "token", "");
		assertNotEquals("stale", token);
		assertFalse(token.isEmpty());
		assertTrue(SpUtils.getBoolean(app, "isautologin", false));
		assertEquals("13800000001", SpUtils.getString(app, "username", ""));
		assertEquals("123456", SpUtils.getString(app, "password", ""));
		assertEquals(1, SpUtils.getInt(app, "doctorid", -1));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The token that was stored is the one the server handed out last, so the next login is accepted with it.
		assertEquals(0, login("13800000001", MivevexEncrypt.encrypt("123456", token)).body.optInt("code", -1));
	}

	@Test
	public void loginScreenStopsAtAnAnswerWithoutItsToken() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SpUtils.putString(app, "token", "t1");
		// From here on, every request gets code 0 with an empty data object, so the screen never
		// receives the token field it reads.
		answerEveryRequestWith("{\"code\":0,\"msg\":\"成功\",\"data\":{}}");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_username)).setText("13800000001");
		((EditText) activity.findViewById(R.id.login_password)).setText("123456");
		activity.findViewById(R.id.login_button).performClick();

		// The parse-error toast shows that the screen has handled the answer; at that point
		// nothing may be saved and the app must not be logged in.
		idleUntil(() -> "数据解析错误".equals(Toasts.latest()));
		assertFalse(activity.isFinishing());
		assertFalse(IDRApplication.getInstance().isLogin());
		assertFalse(SpUtils.getBoolean(app, "isautologin", false));
	}

	private Answer login(String phone, String encryptedPassword) {
		Answer answer = new Answer();
		// A one-element array, so the anonymous listener can set the flag that idleUntil polls.
		boolean[] done = {false};
		new UserManager(RuntimeEnvironment.getApplication()).login(phone, encryptedPassword, false, new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				try {
					// A body that is not JSON fails the test from inside the callback.
					answer.body = new JSONObject(result);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				done[0] = true;
			}

			@Override
			public boolean onError(String msg) {
				answer.error = msg;
				done[0] = true;
				return false;
			}
		});
		idleUntil(() -> done[0]);
		return answer;
	}
}
