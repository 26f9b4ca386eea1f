/*
 * Follows the app from a cold start to the home screen: the splash with its welcome picture, the
 * guide shown on first start, login checks, server notices shown at login, and auto-login from
 * stored preferences. splashThrough moves the main looper past the splash's wait and returns the
 * screen the splash went to. Values written through SpUtils carry state from one screen to the
 * next within a test, such as the welcome data, stored credentials and the auto-login flag. Tests
 * use the server set up by AppTestBase and may stop it or replace its answers.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.dialog.DRDialogOneBtn;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.GuideActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.LoginActivity;
import cn.mivevex.doctor.view.SplashActivity;

public class StartPathTest extends AppTestBase {

	private Intent splashThrough(Activity splash) {
		// First runs 2100 ms of main-looper time so that delayed posts within that span fire, then
		// waits in case the next screen is started later from background work.
		// getNextStartedActivity takes the intent off the queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsWelcomePictureThenGuideOnce() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView welcome = splash.findViewById(R.id.welcom_iv);
		// The picture must differ from the built-in one, meaning the server's picture arrived; its
		// data is then stored under firstShowData.
		idleUntil(() -> welcome.getDrawable() != null
				&& shadowOf(welcome.getDrawable()).getCreatedFromResId() != R.drawable.welcome);
		assertTrue(SpUtils.getString(splash, "firstShowData", "").contains("welcome"));
		assertEquals(GuideActivity.class.getName(), splashThrough(splash).getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.activity_guide_viewpager);
		// The guide has three pages, and the start button is clicked with the last one selected.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		guide.findViewById(R.id.play_now).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// A second splash goes straight to login, so the guide shows only once.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), splashThrough(again).getComponent().getClassName());
	}

	@Test
	public void welcomePictureIsBuiltInWhenServerDoesNotAnswer() {
		// With the server stopped, the splash falls back to the built-in welcome drawable.
		server.stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView welcome = splash.findViewById(R.id.welcom_iv);
		idleUntil(() -> welcome.getDrawable() != null);
		assertEquals(R.drawable.welcome, shadowOf(welcome.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void loginChecksCodesThenStoresDoctorAndSyncs() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText user = login.findViewById(R.id.login_username);
		EditText pwd = login.findViewById(R.id.login_password);
		// With empty fields the check happens locally, so the toast is there at once; the
		// wrong-password message comes from the server, so it is awaited.
		login.findViewById(R.id.login_button).performClick();
		assertEquals(login.getString(R.string.no_username), Toasts.latest());

		user.setText("13800000001");
		pwd.setText("wrong");
		login.findViewById(R.id.login_button).performClick();
		idleUntil(() -> "用户名或密码错误".equals(Toasts.latest()));

		user.setText("13800000002");
		pwd.setText("123456");
		login.findViewById(R.id.login_button).performClick();
		// The second account is refused with a one-button dialog that gives the reason and the
		// advisory phone, and no login takes effect.
		idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DRDialogOneBtn));
		String banned = dialogMessage(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DRDialogOneBtn).findFirst().get());
		assertTrue(banned.contains("执业资格证书已过期"));
		assertTrue(banned.contains(login.getString(R.string.advisory_telephone).trim()));
		assertFalse(IDRApplication.getInstance().isLogin());

		// The password field still holds the right password, so only the username changes.
		user.setText("13800000001");
		login.findViewById(R.id.login_button).performClick();
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(IDRApplication.getInstance().isLogin());
		assertEquals(1, SpUtils.getInt(login, "doctorid", -1));
		assertEquals("王明远", SpUtils.getString(login, "doctorname", ""));
		assertEquals("123456", SpUtils.getString(login, "password", ""));
		assertTrue(SpUtils.getBoolean(login, "isautologin", false));
		assertNotEquals("", SpUtils.getString(login, "token", ""));
		MessageRecordsDBService records = new MessageRecordsDBService(login);
		// After login the local message records fill in the background; the wait ends when 4 are
		// counted.
		idleUntil(() -> records.count(MessageRecords.class, 1) == 4);
	}

	@Test
	public void serverNoticesShowOnceAndJoinUsDialog() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		idleUntil(() -> !SpUtils.getString(RuntimeEnvironment.getApplication(), "firstShowData", "").isEmpty());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// ShadowDialog keeps every dialog shown during the test. Two notices appear for the first
		// login screen, and the count stays at two for the second screen, so each notice shows
		// once.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		login.findViewById(R.id.login_join_us).performClick();
		Dialog joinUs = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.join_us_dialog), dialogMessage(joinUs));
		assertEquals("知道了", ((TextView) joinUs.findViewById(R.id.mivevex_dialog_nea_leftbutton)).getText().toString());
	}

	@Test
	public void autoLoginOnlyWithStoredCredentials() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		SpUtils.putBoolean(app, "isFirstStart", false);
		SpUtils.putString(app, "username", "13800000001");
		SpUtils.putString(app, "password", "123456");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Stored credentials alone are not enough: without the auto-login flag the splash goes to
		// login.
		assertEquals(LoginActivity.class.getName(), splashThrough(splash).getComponent().getClassName());

		SpUtils.putBoolean(app, "isautologin", true);
		SplashActivity auto = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), splashThrough(auto).getComponent().getClassName());
		assertTrue(IDRApplication.getInstance().isAutoLogin());
		assertEquals("王明远", IDRApplication.getInstance().getDoctor().data.doctor.getName());
		assertEquals(1, server.currentDoctorId());

		// Once the welcome picture is in, the auto-login is answered without the doctor: the login screen opens.
		SplashActivity noDoctor = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView welcome = noDoctor.findViewById(R.id.welcom_iv);
		idleUntil(() -> shadowOf(welcome.getDrawable()).getCreatedFromResId() != R.drawable.welcome);
		// The canned reply has code 0 but an empty data object, so the doctor the splash needs is
		// missing.
		answerEveryRequestWith("{\"code\":0,\"msg\":\"成功\",\"data\":{}}");
		assertEquals(LoginActivity.class.getName(), splashThrough(noDoctor).getComponent().getClassName());
	}

	private static String dialogMessage(Dialog dialog) {
		// Reads the message view of the app's dialog layout; a dialog that does not use that
		// layout has no such view, and this throws.
		return ((TextView) dialog.findViewById(R.id.mivevex_dialog_message)).getText().toString();
	}
}
