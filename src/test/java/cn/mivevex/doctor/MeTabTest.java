/*
 * Exercises the Me tab and the screens it opens. These cover profile display, edits, bank choice,
 * avatar upload, cache clearing, password change, feedback, links, logout and input checks. The
 * open helper clicks a view, checks which activity the resulting intent targets and builds that
 * activity from the intent. back returns that screen's result code and data to the home activity
 * through its shadow, which is how edits reach the tab. After a save, serverDoctor fetches the
 * doctor again to confirm the server stored the change.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.Gson;

import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.AboutUsActivity;
import cn.mivevex.doctor.view.ChangePasswordActivity;
import cn.mivevex.doctor.view.FeedBackActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.LoginActivity;
import cn.mivevex.doctor.view.SelectBankNameActivity;
import cn.mivevex.doctor.view.SettingActivity;
import cn.mivevex.doctor.view.ShowChatImageActivity;
import cn.mivevex.doctor.view.SplashActivity;
import cn.mivevex.doctor.view.UpdateUserInfoActivity;
import cn.mivevex.doctor.view.UpdateUserPhotoActivity;
import cn.mivevex.doctor.view.UserCenterActivity;
import cn.mivevex.doctor.view.WebViewActivity;
import cn.mivevex.doctor.view.widget.ExpandableTextView;

public class MeTabTest extends AppTestBase {

	private HomeActivity openMe() {
		// Logs in, builds home and switches to Me, then waits until the settings entry is shown.
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.me).performClick();
		idleUntil(() -> home.findViewById(R.id.setting).isShown());
		return home;
	}

	/** Taps the view, checks the screen it starts and builds that screen with the intent. */
	private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
		from.findViewById(viewId).performClick();
		// peek leaves the intent queued, so back can later take it with getNextStartedActivity and
		// pair it with the result.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands the finished screen's result back to Home, which passes it to the Me tab. */
	private static void back(HomeActivity home, Activity screen) {
		// Waits for the screen to finish, so its result code and data are final before they are
		// read.
		idleUntil(screen::isFinishing);
		// receiveResult uses the started intent to find the request the home activity made, then
		// delivers the screen's code and data to it.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// ExpandableTextView is read through its own getText, and any other view is cast to
		// TextView.
		return (v instanceof ExpandableTextView ? ((ExpandableTextView) v).getText() : ((TextView) v).getText()).toString();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The doctor as getDoctorInfo answers now. */
	private static DoctorInfo.Doctor serverDoctor(Activity a) {
		// A one-element array, so the callback can hand the parsed answer out to the polling loop.
		DoctorInfo[] info = {null};
		new UserManager(a).getDoctorInfo(new IRequestListener() {
			@Override
			public void onSuccess(String result) {
				info[0] = new Gson().fromJson(result, DoctorInfo.class);
			}

			@Override
			public boolean onError(String error) {
				throw new AssertionError(error);
			}
		});
		idleUntil(() -> info[0] != null);
		return info[0].data.doctor;
	}

	@Test
	public void profileShowsCacheThenServerCopyAndOpensCertificate() {
		logIn();
		// Changes only the cached doctor, so the first render can be told apart from the server's
		// copy.
		IDRApplication.getInstance().getDoctor().data.doctor.setIntroduction("旧简介");
		HomeActivity home;
		synchronized (server) { // the stand-in answers nothing meanwhile: the tab shows the cached copy first
			home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			home.findViewById(R.id.me).performClick();
			assertEquals("旧简介", text(home, R.id.info_content));
		}
		// Once the synchronized block ends, the server's profile replaces the cached introduction,
		// both on screen and in the application's doctor object.
		idleUntil(() -> text(home, R.id.info_content).startsWith("从事中医内科"));
		assertTrue(IDRApplication.getInstance().getDoctor().data.doctor.getIntroduction().startsWith("从事中医内科"));
		assertEquals("王明远", text(home, R.id.user_name));
		assertEquals("北京中医药大学东直门医院(审核通过)", text(home, R.id.user_hospital));
		assertEquals("6222020200112233445(审核通过)", text(home, R.id.user_bank_number));
		assertEquals("中国工商银行", text(home, R.id.user_bank_place));
		assertEquals("110108000012345", text(home, R.id.user_certificates_number));
		ViewGroup tags = home.findViewById(R.id.doctor_good_at1);
		// With this profile the expertise tags fit in the first row, so the second row stays gone.
		assertEquals("月经不调", ((TextView) tags.getChildAt(2)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.doctor_good_at2).getVisibility());

		// The certificate viewer gets the image URL as the chatimage extra and must load a picture
		// 320 pixels wide.
		ShowChatImageActivity viewer = open(home, R.id.certificates_image, ShowChatImageActivity.class);
		assertEquals("http://file.example:80/files/cert1.png", viewer.getIntent().getStringExtra("chatimage"));
		ImageView image = viewer.findViewById(R.id.show_chat_image);
		idleUntil(() -> image.getDrawable() != null);
		assertEquals(320, image.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void editIntroHospitalCardAndExpertise() {
		HomeActivity home = openMe();
		int[] fields = {R.id.info_content, R.id.user_hospital, R.id.user_bank_number, R.id.doctor_good_at};
		// The settype each field passes: 1 for the introduction, 2 for the hospital, 3 for the
		// bank card and 6 for expertise.
		int[] settypes = {1, 2, 3, 6};
		// The expertise value mixes a full-width comma with ASCII ones; the server copy must come
		// back with ASCII commas only.
		String[] values = {"专注脾胃病二十年", "北京协和医院", "6222020200112233", "针灸，推拿,脾胃病,失眠"};
		for (int i = 0; i < fields.length; i++) {
			UpdateUserInfoActivity edit = open(home, fields[i], UpdateUserInfoActivity.class);
			assertEquals(settypes[i], edit.getIntent().getIntExtra("settype", 0));
			type(edit, R.id.update_userinfo_edittext, values[i]);
			edit.findViewById(R.id.save).performClick();
			// Each edit is handed back before the next screen opens, so the tab updates one field
			// at a time.
			back(home, edit);
			assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		}
		assertEquals("专注脾胃病二十年", text(home, R.id.info_content));
		// Hospital and card changes show the pending-review suffix, and the server resets their
		// check results to 0.
		assertEquals("北京协和医院(审核中)", text(home, R.id.user_hospital));
		assertEquals("6222020200112233(审核中)", text(home, R.id.user_bank_number));
		ViewGroup row2 = home.findViewById(R.id.doctor_good_at2);
		// The first row holds three tags, so the fourth moves to the second row, which then
		// becomes visible.
		assertEquals("失眠", ((TextView) row2.getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, row2.getVisibility());

		DoctorInfo.Doctor d = serverDoctor(home);
		assertEquals("专注脾胃病二十年", d.getIntroduction());
		assertEquals("北京协和医院", d.getHospital());
		assertEquals(0, d.getHospitalCheckResult());
		assertEquals("6222020200112233", d.getBankCard());
		assertEquals(0, d.getBankCheckResult());
		assertEquals("针灸,推拿,脾胃病,失眠", d.getExpertiseArea());
	}

	@Test
	public void chooseOpeningBankFromDictionary() {
		HomeActivity home = openMe();
		SelectBankNameActivity select = open(home, R.id.user_bank_place, SelectBankNameActivity.class);
		ListView banks = select.findViewById(R.id.select_bank_listView);
		idleUntil(() -> banks.getAdapter() != null);
		// The bank dictionary has four entries; choosing row 1 and saving changes the opening bank
		// and also puts the card number back under review.
		assertEquals(4, banks.getAdapter().getCount());
		banks.performItemClick(null, 1, 1);
		select.findViewById(R.id.save).performClick();
		back(home, select);
		assertEquals("中国建设银行", text(home, R.id.user_bank_place));
		assertEquals("6222020200112233445(审核中)", text(home, R.id.user_bank_number));
		DoctorInfo.Doctor d = serverDoctor(home);
		assertEquals("中国建设银行", d.getOpeningBank());
		assertEquals(0, d.getBankCheckResult());
	}

	@Test
	public void avatarFromImageFolderIsUploadedAndShown() throws Exception {
		MediaProvider.install(null);
		File picture = new File(Constants.IMG_PATH, "me.png");
		picture.getParentFile().mkdirs();
		// Writes a 37 by 23 PNG into the app's image folder, so the photo grid lists it; the width
		// 37 later identifies it as the avatar shown.
		ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", picture);
		HomeActivity home = openMe();
		UpdateUserPhotoActivity photos = open(home, R.id.user_center_avatar, UpdateUserPhotoActivity.class);
		GridView grid = photos.findViewById(R.id.activity_photo_gridview);
		idleUntil(() -> grid.getAdapter() != null);
		int at = 0;
		// Finds the file's grid position by comparing each item with the file's path string.
		while (!picture.getPath().equals(grid.getAdapter().getItem(at))) {
			at++;
		}
		grid.performItemClick(null, at, at);
		back(home, photos);
		// The photo screen returns DOCTOR_AVATAR_PATH_RESULT, and the new URL must then match on
		// the server, in the cached doctor and in preferences.
		assertEquals(Constants.DOCTOR_AVATAR_PATH_RESULT, shadowOf(photos).getResultCode());
		String url = serverDoctor(home).getAvatar();
		assertTrue(url.endsWith(".png"));
		assertEquals(url, IDRApplication.getInstance().getDoctor().data.doctor.getAvatar());
		assertEquals(url, SpUtils.getString(home, "doctoravatar", ""));
		ImageView avatar = home.findViewById(R.id.user_center_avatar);
		idleUntil(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 37);
	}

	@Test
	public void profileScreenAvatarOpensThePhotoEditor() {
		logIn();
		UserCenterActivity profile = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		profile.findViewById(R.id.user_center_avatar).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(UpdateUserPhotoActivity.class.getName(), intent.getComponent().getClassName());
		// From the profile screen, the photo editor starts with settype 1001.
		assertEquals(1001, intent.getIntExtra("settype", 0));
	}

	@Test
	public void cacheSizeShownThenClearedAfterConfirm() throws Exception {
		logIn();
		File cache = new File(Constants.IMG_LOAD_CACHE_PATH);
		// Deletes every file under the cache folder first, keeping the directories, so the size
		// shown counts only the two files written next.
		for (File f : Files.walk(cache.toPath()).map(Path::toFile).filter(File::isFile).toList()) {
			f.delete();
		}
		new File(cache, "a").mkdirs();
		Files.write(new File(cache, "1").toPath(), new byte[2048]);
		Files.write(new File(cache, "a/2").toPath(), new byte[1024]);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// 2048 plus 1024 bytes, one of them in a subfolder, show as 3.0KB, so the size includes
		// nested files.
		assertEquals("3.0KB", text(settings, R.id.activity_setting_picture_cache_tv));

		settings.findViewById(R.id.activity_setting_picture_cache).performClick();
		// The left dialog button keeps the files; the right one clears them, after which the size
		// reads 0.0B and the folder is empty, subfolder included.
		ShadowDialog.getLatestDialog().findViewById(R.id.mivevex_dialog_nea_leftbutton).performClick();
		assertTrue(new File(cache, "1").exists());
		settings.findViewById(R.id.activity_setting_picture_cache).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mivevex_dialog_nea_rightbutton).performClick();
		assertEquals("清除完毕", Toasts.latest());
		assertEquals("0.0B", text(settings, R.id.activity_setting_picture_cache_tv));
		assertEquals(0, cache.listFiles().length);
	}

	private SettingActivity openSettings() {
		return open(openMe(), R.id.setting, SettingActivity.class);
	}

	@Test
	public void changePasswordThenLogInWithIt() {
		SettingActivity settings = openSettings();
		ChangePasswordActivity change = open(settings, R.id.activity_setting_change_pwd, ChangePasswordActivity.class);
		// The first commit uses a wrong old password and the screen stays open; the second, with
		// the right one, succeeds and saves the new password in preferences.
		type(change, R.id.activity_change_pwd_old, "wrong1");
		type(change, R.id.activity_change_pwd_new, "abc789");
		type(change, R.id.activity_change_pwd_newsecond, "abc789");
		change.findViewById(R.id.activity_change_pwd_commit).performClick();
		idleUntil(() -> "原密码错误".equals(Toasts.latest()));
		assertFalse(change.isFinishing());
		type(change, R.id.activity_change_pwd_old, "123456");
		change.findViewById(R.id.activity_change_pwd_commit).performClick();
		idleUntil(change::isFinishing);
		assertEquals("密码修改成功", Toasts.latest());
		assertEquals("abc789", SpUtils.getString(change, "password", ""));

		// A fresh login with the new password reaches home, so the change took effect on the
		// server.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, "13800000001");
		type(login, R.id.login_password, "abc789");
		login.findViewById(R.id.login_button).performClick();
		idleUntil(login::isFinishing);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackIsStoredOnServer() throws Exception {
		FeedBackActivity feedback = open(openSettings(), R.id.feedback, FeedBackActivity.class);
		type(feedback, R.id.update_userinfo_edittext, "希望增加夜间模式");
		// The counter shows the characters left: the eight typed leave 992 of 1000.
		assertEquals("992", text(feedback, R.id.update_userinfo_input_count));
		feedback.findViewById(R.id.save).performClick();
		idleUntil(feedback::isFinishing);
		assertEquals("提交反馈成功", Toasts.latest());
		// The stand-in keeps feedback only in its store; nothing in the app reads it back.
		Object first = ((List<?>) field(field(server, "store"), "feedbacks")).get(0);
		assertEquals("希望增加夜间模式", field(first, "content"));
		assertEquals(1, field(first, "doctorId"));
	}

	@Test
	public void rateAppAndAboutLinks() {
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.activity_setting_comment_us).performClick();
		// Confirming the rating dialog starts a view intent for the app's store page.
		ShadowDialog.getLatestDialog().findViewById(R.id.mivevex_dialog_nea_rightbutton).performClick();
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=cn.mivevex.doctor", market.getDataString());

		AboutUsActivity about = open(settings, R.id.activity_setting_about_us, AboutUsActivity.class);
		assertEquals("1.0", text(about, R.id.activity_about_us_version_number));
		int[] links = {R.id.activity_about_us_btn_weibo, R.id.activity_about_us_btn_guanwang, R.id.activity_about_us_service_agreement};
		String[] addresses = {"http://weibo.com/u/1000000000?from=myfollow_all", "http://www.qingchuan.example",
				"http://www.qingchuan.example/notice/doctor-handbook.html"};
		for (int i = 0; i < links.length; i++) {
			// Each About link opens a web screen that must load its own address.
			WebViewActivity web = open(about, links[i], WebViewActivity.class);
			assertEquals(addresses[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		}
	}

	@Test
	public void logoutClosesHomeAndStopsAutoLogin() {
		HomeActivity home = openMe();
		SettingActivity settings = open(home, R.id.setting, SettingActivity.class);
		settings.findViewById(R.id.activity_setting_logout).performClick();
		back(home, settings);
		// Logout returns FINISH_HOME_ACTIVITY, leaves the server with current doctor id 0 and
		// finishes home in favour of login.
		assertEquals(Constants.FINISH_HOME_ACTIVITY, shadowOf(settings).getResultCode());
		assertEquals(0, server.currentDoctorId());
		assertTrue(home.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Marks the app as launched before, so the splash screen does not take its first-start
		// path.
		SpUtils.putBoolean(home, "isFirstStart", false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper clock by 2100 ms, so the splash screen's delayed work runs; it
		// must then go to login because auto-login was turned off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inputChecks() {
		HomeActivity home = openMe();
		// Each case holds the settype, the input and the expected toast: an empty introduction, a
		// 14-digit card number and seven expertise items.
		String[][] cases = {{"1", "", "输入的内容不能为空"}, {"3", "62220202001122", "请输入正确的银行卡号！"},
				{"6", "一,二,三,四,五,六,七", "擅长项最多为6个，每项不超过5个字"}};
		int[] fields = {R.id.info_content, R.id.user_bank_number, R.id.doctor_good_at};
		for (int i = 0; i < cases.length; i++) {
			UpdateUserInfoActivity edit = open(home, fields[i], UpdateUserInfoActivity.class);
			type(edit, R.id.update_userinfo_edittext, cases[i][1]);
			edit.findViewById(R.id.save).performClick();
			assertEquals(cases[i][2], Toasts.latest());
			assertFalse(edit.isFinishing());
			// Drops the intent that open left queued, because the screen never finished and back
			// is not called.
			shadowOf(home).getNextStartedActivity();
		}
		SelectBankNameActivity select = open(home, R.id.user_bank_place, SelectBankNameActivity.class);
		select.findViewById(R.id.save).performClick();
		assertEquals("请选择开户银行", Toasts.latest());
		shadowOf(home).getNextStartedActivity();

		SettingActivity settings = open(home, R.id.setting, SettingActivity.class);
		ChangePasswordActivity change = open(settings, R.id.activity_setting_change_pwd, ChangePasswordActivity.class);
		type(change, R.id.activity_change_pwd_old, "123456");
		type(change, R.id.activity_change_pwd_new, "abc789");
		change.findViewById(R.id.activity_change_pwd_commit).performClick();
		// With the repeat field still empty, the screen asks for every field; a repeat that
		// differs from the new password gets its own message.
		assertEquals("请输入完整", Toasts.latest());
		type(change, R.id.activity_change_pwd_newsecond, "abc788");
		change.findViewById(R.id.activity_change_pwd_commit).performClick();
		assertEquals("两次新密码输入不一样.请确认", Toasts.latest());
		FeedBackActivity feedback = open(settings, R.id.feedback, FeedBackActivity.class);
		// A value made only of spaces counts as empty feedback.
		type(feedback, R.id.update_userinfo_edittext, "  ");
		feedback.findViewById(R.id.save).performClick();
		assertEquals("输入的内容不能为空", Toasts.latest());
		assertFalse(change.isFinishing() || feedback.isFinishing());
		// None of the rejected inputs reached the server, so the hospital is still the original
		// one.
		assertEquals("北京中医药大学东直门医院", serverDoctor(home).getHospital());
	}
}
