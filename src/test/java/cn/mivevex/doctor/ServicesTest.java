/*
 * Drives the doctor app's service screens under Robolectric against the test server from
 * AppTestBase. It covers listing, adding a service with an icon, labels and a promotion, viewing
 * with paged reviews, editing, taking off sale, deleting, dropping a promotion and joining the
 * free clinic. The static helpers at the top chain screens together: next builds the screen that
 * the previous one started, returnTo feeds a finished screen's result back, and loaded or services
 * wait for loading to end before anything is asserted. Server state is read back through onServer,
 * which opens a fresh list screen, so row numbers follow the order in which the server lists a
 * doctor's services. Some steps run inside offline(...) so that one request fails and is then
 * repeated.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.mivevex.doctor.adapter.DoctorServiceAdapter;
import cn.mivevex.doctor.adapter.MyServiceAdapter;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.mode.MyServiceInfo;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.view.ActivityDetailActivity;
import cn.mivevex.doctor.view.AddServiceActivity;
import cn.mivevex.doctor.view.DoctorServiceActivity;
import cn.mivevex.doctor.view.DoctorServiceDetailActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.JoinActivityActivity;
import cn.mivevex.doctor.view.LoginActivity;
import cn.mivevex.doctor.view.NewDoctorServiceDetailActivity;
import cn.mivevex.doctor.view.SelectServiceIconActivity;
import cn.mivevex.doctor.view.UpdataPhotoActivity;
import cn.mivevex.doctor.view.UpdateServiceActivity;
import cn.mivevex.doctor.view.VolunteerDesActivity;
import cn.mivevex.doctor.view.VolunteerServiceActivity;

/** My services, adding, viewing, editing, selling, deleting them, promotions and the free clinic. */
public class ServicesTest extends AppTestBase {

	/**
	 * Takes the intent the source screen started last, asserts that it targets the expected class,
	 * then builds that activity with the same intent so its extras arrive, and runs it through
	 * setup (create, start, resume). If nothing was started the intent is null and the call throws
	 * before any assertion.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a screen's result back to the screen that started it. */
	static void returnTo(Activity parent, Activity child) {
		// Only a finished child is handed back, so a screen that set a result but stayed open
		// fails here instead of passing on a result that may still change; the child's own intent
		// lets the shadow match it to the request it came from.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/**
	 * The cast to TextView also covers EditText fields, so the same helper reads both labels and
	 * inputs.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText runs the field's text watchers, as typing would, but sends no key events.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The clicked view is passed as null and the id equals the position, so a listener that reads
	 * its view argument gets null here.
	 */
	static void tap(AdapterView<?> list, int position) {
		list.performItemClick(null, position, position);
	}

	/**
	 * A fresh row is built with no recycled view, so it shows the adapter's current data even if
	 * the list has not been laid out.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The app's loading dialog is tracked by DialogUtil, so waiting until it reports no dialog
	 * means the screen's request has ended.
	 */
	static void loaded() {
		idleUntil(() -> !DialogUtil.isDialogShowing());
	}

	/**
	 * Logs in before the home screen is built, so the screen starts as a logged-in doctor.
	 */
	private HomeActivity home() {
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idleUntil(() -> true);
		return home;
	}

	/**
	 * Opens the list screen directly, without going through the home screen.
	 */
	private DoctorServiceActivity myServices() {
		logIn();
		return services(Robolectric.buildActivity(DoctorServiceActivity.class).setup().get());
	}

	/**
	 * Either outcome ends the wait: an adapter for a doctor with services, or the empty view for a
	 * doctor without any, so callers on both paths can use it.
	 */
	private static DoctorServiceActivity services(DoctorServiceActivity list) {
		ListView lv = list.findViewById(R.id.doctor_service_lv);
		idleUntil(() -> lv.getAdapter() != null || list.findViewById(R.id.no_data_rl).isShown());
		return list;
	}

	/** The services as the server now has them, read through a fresh list screen. */
	private static MyServiceInfo.Services onServer(int row) {
		// Every call builds a new list screen and so asks the server again. If the list came back
		// empty, the wait ends on the empty view with no adapter, and this line throws.
		ListView lv = services(Robolectric.buildActivity(DoctorServiceActivity.class).setup().get()).findViewById(R.id.doctor_service_lv);
		return (MyServiceInfo.Services) lv.getAdapter().getItem(row);
	}

	/**
	 * Tapping a row opens the newer detail screen; the wait for the loading dialog makes sure its
	 * fields are filled before callers read them.
	 */
	private static NewDoctorServiceDetailActivity detail(DoctorServiceActivity list, int row) {
		tap((ListView) list.findViewById(R.id.doctor_service_lv), row);
		NewDoctorServiceDetailActivity detail = next(list, NewDoctorServiceDetailActivity.class);
		loaded();
		return detail;
	}

	/**
	 * The detail screen's save button opens the editor and does not save anything.
	 */
	private static UpdateServiceActivity editor(NewDoctorServiceDetailActivity detail) {
		detail.findViewById(R.id.save).performClick();
		UpdateServiceActivity edit = next(detail, UpdateServiceActivity.class);
		loaded();
		return edit;
	}

	/** Fills JoinActivityActivity: places, from today to tomorrow, then joins. */
	static void join(JoinActivityActivity join, String places) {
		type(join, R.id.join_service_preson_count, places);
		// Pass 0 sets the begin field to today and pass 1 sets the end field to tomorrow.
		// Calendar.add rolls across month ends, so on the 31st the end date becomes the 1st of the
		// next month, and the year, zero-based month and day are passed on as DatePicker expects.
		for (int day = 0; day < 2; day++) {
			join.findViewById(day == 0 ? R.id.join_activity_service_begin_time : R.id.join_activity_service_over_time).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, day);
			picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waiting for the picker to close keeps the next pass from finding this dialog again
			// through getLatestDialog.
			idleUntil(() -> !picker.isShowing());
		}
		join.findViewById(R.id.join_activity_select).performClick();
	}

	/** Waits for the app's DRDialog, checks its message and taps a button. */
	static void confirm(String message, int button) {
		// The latest dialog may be a loading dialog or a date picker without a message view, so
		// the wait also requires the app dialog's message view before reading it.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mivevex_dialog_message) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(R.id.mivevex_dialog_message)).getText().toString());
		dialog.findViewById(button).performClick();
	}

	/**
	 * The default doctor has three services. Row 0 carries a promotion, so it shows both a sale
	 * price and an original price; row 1 shows its remaining places in a different format.
	 */
	@Test
	public void listsMyServicesAndNoneForADoctorWithout() {
		HomeActivity home = home();
		home.findViewById(R.id.doctor_service).performClick();
		DoctorServiceActivity list = services(next(home, DoctorServiceActivity.class));
		assertEquals("馆中服务", text(list, R.id.user_center_title));
		ListView lv = list.findViewById(R.id.doctor_service_lv);
		assertEquals(3, lv.getAdapter().getCount());
		View first = row(lv, 0);
		assertEquals("图文咨询", text(first, R.id.service_name));
		assertEquals("￥25/7天", text(first, R.id.now_price));
		assertEquals("原价￥50/7天", text(first, R.id.pre_price));
		assertEquals("还剩7个机会", text(first, R.id.last_chance));
		assertEquals("剩余接诊人数  10人", text(row(lv, 1), R.id.last_chance));
		assertTrue(list.findViewById(R.id.save_tv).isClickable());

		// A second account then logs in. The wait covers both the finished login screen and the
		// server now serving doctor 3, so the next list is loaded for the new session.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_username, "13800000003");
		type(login, R.id.login_password, "654321");
		login.findViewById(R.id.login_button).performClick();
		idleUntil(() -> login.isFinishing() && server.currentDoctorId() == 3);
		DoctorServiceActivity none = services(Robolectric.buildActivity(DoctorServiceActivity.class).setup().get());
		assertEquals(View.GONE, none.findViewById(R.id.doctor_service_lv).getVisibility());
		// The empty state is checked by the drawable resource the background was created from.
		assertEquals(R.drawable.doctor_service_no_data, shadowOf(none.findViewById(R.id.no_data_iv).getBackground()).getCreatedFromResId());
	}

	/**
	 * Checks the add form's validation one rule at a time, then saves with a promotion and checks
	 * the new fourth row on the list.
	 */
	@Test
	public void addsAServiceWithIconLabelsAndPromotion() {
		DoctorServiceActivity list = myServices();
		list.findViewById(R.id.save_tv).performClick();
		AddServiceActivity add = next(list, AddServiceActivity.class);
		AdapterView<?> tags = add.findViewById(R.id.add_service_tag_gv);
		idleUntil(() -> tags.getAdapter() != null);
		type(add, R.id.add_service_name, "膏方定制");
		type(add, R.id.add_service_description, "冬令进补，一人一方。");
		type(add, R.id.add_service_time, "7");
		type(add, R.id.add_service_price, "99");
		type(add, R.id.add_service_keywords, "养生");
		// Tapping a tag adds its text to the keywords field after a comma, so the field goes from
		// one label to two.
		tap(tags, 0);
		assertEquals("养生,脾胃调理", text(add, R.id.add_service_keywords));
		add.findViewById(R.id.save).performClick();
		// With every text field filled, saving is refused first for the missing icon.
		assertEquals("请选择服务图标", Toasts.latest());

		add.findViewById(R.id.service_icon_rl).performClick();
		SelectServiceIconActivity icons = next(add, SelectServiceIconActivity.class);
		AdapterView<?> grid = icons.findViewById(R.id.doctor_select_service_icon_gv);
		idleUntil(() -> grid.getAdapter() != null);
		tap(grid, 3);
		returnTo(add, icons);

		// ".0" parses to zero, so saving is refused because the price must be above zero.
		type(add, R.id.add_service_price, ".0");
		add.findViewById(R.id.save).performClick();
		assertEquals("价格必须大于0元", Toasts.latest());
		type(add, R.id.add_service_price, "99");
		// With three labels already typed, tapping another tag is refused; a fourth label typed by
		// hand is refused again when saving.
		type(add, R.id.add_service_keywords, "养生,脾胃调理,失眠");
		tap(tags, 1);
		assertEquals("最多选择3组标签", Toasts.latest());
		type(add, R.id.add_service_keywords, "养生,脾胃调理,失眠,妇科");
		add.findViewById(R.id.save).performClick();
		assertEquals("最多选择3组标签", Toasts.latest());
		type(add, R.id.add_service_keywords, "养生,脾胃调理");

		pickPromotion(add);
		assertEquals("新春半价", text(add, R.id.join_volunteer_activity_name));

		add.findViewById(R.id.save).performClick();
		confirm("服务添加成功", R.id.mivevex_dialog_nea_leftbutton);
		returnTo(list, add);
		ListView lv = list.findViewById(R.id.doctor_service_lv);
		idleUntil(() -> lv.getAdapter().getCount() == 4);
		View added = row(lv, 3);
		assertEquals("膏方定制", text(added, R.id.service_name));
		// A price of 99 under the half-price promotion shows as 49.5, and the 5 places given in
		// pickPromotion show as the remaining chances.
		assertEquals("￥49.5/7天", text(added, R.id.now_price));
		assertEquals("还剩5个机会", text(added, R.id.last_chance));
		// Grid position 3 was tapped and the stored icon ends in service_icon4, so grid positions
		// count from 0 while the icon files count from 1.
		assertEquals("http://file.example:80/files/service_icon4.png", ((MyServiceInfo.Services) lv.getAdapter().getItem(3)).icon);
		// Once the doctor has four services, the add button is no longer clickable and takes the
		// hidden-button color.
		assertFalse(list.findViewById(R.id.save_tv).isClickable());
		assertEquals(list.getResources().getColor(R.color.hide_add_service_bt), ((TextView) list.findViewById(R.id.save_tv)).getCurrentTextColor());
	}

	/** Joins the third promotion (新春半价) with 5 places, from today to tomorrow, for the service on this screen. */
	private static void pickPromotion(Activity screen) {
		// Goes from the promotions list to the promotion's detail and then to the join form.
		// Results are handed back innermost first, because returnTo asserts that each child is
		// finishing before its parent receives the result.
		screen.findViewById(R.id.join_volunteer_activity).performClick();
		VolunteerServiceActivity promotions = next(screen, VolunteerServiceActivity.class);
		ListView pl = promotions.findViewById(R.id.volunteer_service_listview);
		idleUntil(() -> pl.getAdapter() != null);
		assertEquals(3, pl.getAdapter().getCount());
		tap(pl, 2);
		ActivityDetailActivity promotion = next(promotions, ActivityDetailActivity.class);
		assertEquals("活动期间服务半价，名额有限，先到先得。", text(promotion, R.id.activity_detail));
		promotion.findViewById(R.id.join_activity).performClick();
		JoinActivityActivity join = next(promotion, JoinActivityActivity.class);
		join(join, "5");
		returnTo(promotion, join);
		returnTo(promotions, promotion);
		returnTo(screen, promotions);
	}

	/**
	 * Sets a price of 0.5 and picks a promotion, then takes it off again, and checks that the
	 * service is saved at full price with no promotion.
	 */
	@Test
	public void addsAServiceUnderOneYuanWithThePromotionDropped() {
		DoctorServiceActivity list = myServices();
		list.findViewById(R.id.save_tv).performClick();
		AddServiceActivity add = next(list, AddServiceActivity.class);
		add.findViewById(R.id.service_icon_rl).performClick();
		SelectServiceIconActivity icons = next(add, SelectServiceIconActivity.class);
		AdapterView<?> grid = icons.findViewById(R.id.doctor_select_service_icon_gv);
		idleUntil(() -> grid.getAdapter() != null);
		tap(grid, 0);
		returnTo(add, icons);
		type(add, R.id.add_service_name, "体质测评");
		type(add, R.id.add_service_description, "一次问卷，看看体质。");
		type(add, R.id.add_service_time, "1");
		type(add, R.id.add_service_price, "0.5");
		type(add, R.id.add_service_keywords, "体质");
		pickPromotion(add);
		// Opening the promotions again and choosing row 0 sets the screen back to no promotion.
		add.findViewById(R.id.join_volunteer_activity).performClick();
		VolunteerServiceActivity promotions = next(add, VolunteerServiceActivity.class);
		ListView pl = promotions.findViewById(R.id.volunteer_service_listview);
		idleUntil(() -> pl.getAdapter() != null);
		tap(pl, 0);
		returnTo(add, promotions);
		assertEquals("未参加活动", text(add, R.id.join_volunteer_activity_name));

		add.findViewById(R.id.save).performClick();
		confirm("服务添加成功", R.id.mivevex_dialog_nea_leftbutton);
		returnTo(list, add);
		ListView lv = list.findViewById(R.id.doctor_service_lv);
		idleUntil(() -> lv.getAdapter().getCount() == 4);
		assertEquals("￥0.5/1天", text(row(lv, 3), R.id.now_price));
		assertNull(((MyServiceInfo.Services) lv.getAdapter().getItem(3)).promotion);
	}

	/**
	 * The detail screen formats prices with one decimal, unlike the list, and shows the full
	 * review count in its header while loading only the first page.
	 */
	@Test
	public void showsAServiceWithPromotionAndPagedReviews() {
		DoctorServiceActivity list = myServices();
		NewDoctorServiceDetailActivity detail = detail(list, 0);
		assertEquals("图文咨询", text(detail, R.id.activity_service_detail_servicename_tv));
		assertEquals("失眠", text(detail, R.id.service_keyword2));
		assertEquals("￥25.0/7天", text(detail, R.id.activity_service_detail_priceandday_tv_now));
		assertEquals("￥50.0/7天", text(detail, R.id.activity_service_detail_priceandday_tv_ago));
		assertEquals("剩余7个机会", text(detail, R.id.activity_service_detail_activity_count));
		assertEquals("服务评价(11)", text(detail, R.id.activity_service_detail_commentinfo_tv));
		ListView comments = detail.findViewById(R.id.activity_service_detail_comment_lv);
		idleUntil(() -> comments.getAdapter() != null);
		// The list has a load-more footer, so its adapter is a HeaderViewListAdapter; only the
		// wrapped adapter counts the reviews: 10 on the first page, 11 after the second.
		HeaderViewListAdapter reviews = (HeaderViewListAdapter) comments.getAdapter();
		assertEquals(10, reviews.getWrappedAdapter().getCount());
		// The second page fails on the network once, then comes on the next load.
		offline(() -> detail.findViewById(R.id.load_more_view).performClick());
		detail.findViewById(R.id.load_more_view).performClick();
		idleUntil(() -> reviews.getWrappedAdapter().getCount() == 11);
		// After the last review arrives, the footer says there is no more data.
		assertEquals("没有更多数据", text(detail, R.id.load_more_tv));

		// Row 2 has no reviews, so the empty-review image shows and the list never gets an
		// adapter.
		NewDoctorServiceDetailActivity none = detail(list, 2);
		assertEquals("复诊随访", text(none, R.id.activity_service_detail_servicename_tv));
		View noComments = none.findViewById(R.id.load_faild_comment);
		assertEquals(View.VISIBLE, noComments.getVisibility());
		assertEquals(R.drawable.no_data_comment, shadowOf(noComments.getBackground()).getCreatedFromResId());
		assertNull(((ListView) none.findViewById(R.id.activity_service_detail_comment_lv)).getAdapter());
	}

	@Test
	public void olderDetailScreenTabsWithoutItsDetailAndLeftWhileLoading() {
		// The older detail screen is first set up offline, so its detail load fails; both tab
		// buttons must still respond without the detail.
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorServiceDetailActivity.class).putExtra("serviceId", 1);
		ActivityController<DoctorServiceDetailActivity> failed = Robolectric.buildActivity(DoctorServiceDetailActivity.class, intent);
		offline(failed::setup);
		failed.get().findViewById(R.id.activity_service_detail_detailbutton).performClick();
		failed.get().findViewById(R.id.activity_service_detail_commentbutton).performClick();

		// The user leaves for another app, or closes the screen, before the detail arrives.
		ActivityController<DoctorServiceDetailActivity> left = Robolectric.buildActivity(DoctorServiceDetailActivity.class, intent);
		ActivityController<DoctorServiceDetailActivity> closed = Robolectric.buildActivity(DoctorServiceDetailActivity.class, intent);
		// Both screens start and are left inside a block that holds the server object's lock, so
		// any server code that locks the same object waits until one screen is stopped and the
		// other destroyed.
		synchronized (server) {
			left.setup().pause().saveInstanceState(new Bundle()).stop();
			closed.setup().get().findViewById(R.id.activity_service_detail_header_back).performClick();
			closed.pause().stop().destroy();
		}
		// The loaded service name must still reach the stopped screen and the destroyed one.
		idleUntil(() -> "图文咨询".equals(text(left.get(), R.id.activity_service_detail_name))
				&& "图文咨询".equals(text(closed.get(), R.id.activity_service_detail_name)));
	}

	@Test
	public void servicePhotoTakenBeforeTheGalleryIsRead() {
		// The folder may not exist yet, so the count starts at zero in that case. The final
		// assertion needs exactly one new file in it.
		File folder = new File(Constants.IMG_PATH);
		int kept = folder.exists() ? folder.list().length : 0;
		// Taken at once: the gallery scan has not been handed to the screen yet.
		UpdataPhotoActivity photos = Robolectric.buildActivity(UpdataPhotoActivity.class).create().get();
		photos.findViewById(R.id.activity_photo_header_takepicture).performClick();
		Bundle shot = new Bundle();
		// A 4×4 bitmap under the "data" extra is the result the camera would return to the screen.
		shot.putParcelable("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtras(shot));
		assertEquals(kept + 1, folder.list().length);
	}

	/**
	 * Edits a service that has a promotion and checks that the detail screen shows the saved
	 * values after the editor returns.
	 */
	@Test
	public void editsAServiceAndTheDetailRefetches() {
		DoctorServiceActivity list = myServices();
		NewDoctorServiceDetailActivity detail = detail(list, 0);
		UpdateServiceActivity edit = editor(detail);
		assertEquals("图文咨询", text(edit, R.id.add_service_name));
		assertEquals("新春半价 (进行中)", text(edit, R.id.join_volunteer_activity_name));
		// A name of a single space counts as missing.
		type(edit, R.id.add_service_name, " ");
		edit.findViewById(R.id.save).performClick();
		assertEquals("请输入服务名称", Toasts.latest());
		type(edit, R.id.add_service_name, "图文咨询(加急)");
		type(edit, R.id.add_service_price, ".8");
		type(edit, R.id.add_service_keywords, "妇科");
		edit.findViewById(R.id.save).performClick();
		confirm("编辑服务成功", R.id.mivevex_dialog_nea_leftbutton);
		returnTo(detail, edit);
		idleUntil(() -> text(detail, R.id.activity_service_detail_servicename_tv).equals("图文咨询(加急)"));
		assertEquals("妇科", text(detail, R.id.service_keyword1));
		assertEquals(View.GONE, detail.findViewById(R.id.service_keyword2).getVisibility());
		// The promotion is kept, so the new price of 0.8 shows at half, 0.4, and the remaining
		// chances stay at 7.
		assertEquals("￥0.4/7天", text(detail, R.id.activity_service_detail_priceandday_tv_now));
		assertEquals("剩余7个机会", text(detail, R.id.activity_service_detail_activity_count));
		// Leaving the detail screen after an edit sets RESULT_OK, which tells the list screen that
		// started it that something changed.
		detail.findViewById(R.id.open_left_menu).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void putsAServiceOffSaleAndOnAgain() {
		DoctorServiceActivity list = myServices();
		NewDoctorServiceDetailActivity detail = detail(list, 0);
		UpdateServiceActivity edit = editor(detail);
		assertEquals("下架", text(edit, R.id.update_service_state));
		// Each tap flips the sale state and the button's label. After each of the first two taps
		// the server is read again to confirm isSell, which is 0 when off sale and 1 when on sale.
		// The third tap leaves the service off sale.
		edit.findViewById(R.id.update_service_state).performClick();
		idleUntil(() -> "上架".equals(text(edit, R.id.update_service_state)));
		assertEquals("下架成功", Toasts.latest());
		assertEquals(0, onServer(0).isSell);
		edit.findViewById(R.id.update_service_state).performClick();
		idleUntil(() -> "下架".equals(text(edit, R.id.update_service_state)));
		assertEquals("上架成功", Toasts.latest());
		assertEquals(1, onServer(0).isSell);
		edit.findViewById(R.id.update_service_state).performClick();
		idleUntil(() -> "上架".equals(text(edit, R.id.update_service_state)));
		edit.findViewById(R.id.open_left_menu).performClick();
		returnTo(detail, edit);
		detail.findViewById(R.id.open_left_menu).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		returnTo(list, detail);
		ListView lv = list.findViewById(R.id.doctor_service_lv);
		// Once the list has the results back, row 0 must show the off-sale badge, checked by the
		// drawable resource it was built from.
		idleUntil(() -> row(lv, 0).findViewById(R.id.service_state).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.service_no_sale, shadowOf(row(lv, 0).findViewById(R.id.service_state).getBackground()).getCreatedFromResId());
	}

	@Test
	public void deletesAServiceAfterConfirming() {
		DoctorServiceActivity list = myServices();
		NewDoctorServiceDetailActivity detail = detail(list, 1);
		UpdateServiceActivity edit = editor(detail);
		edit.findViewById(R.id.delete_service).performClick();
		// The right-hand button confirms the delete; the editor then finishes on its own.
		confirm("是否确定删除服务", R.id.mivevex_dialog_nea_rightbutton);
		idleUntil(edit::isFinishing);
		assertEquals("删除成功", Toasts.latest());
		returnTo(detail, edit);
		returnTo(list, detail);
		ListView lv = list.findViewById(R.id.doctor_service_lv);
		// The two remaining services keep their order, so the deleted row 1 was the middle one.
		idleUntil(() -> lv.getAdapter().getCount() == 2);
		assertEquals("图文咨询", text(row(lv, 0), R.id.service_name));
		assertEquals("复诊随访", text(row(lv, 1), R.id.service_name));
	}

	/**
	 * Choosing no promotion in the editor and saving must clear it on the server and on the detail
	 * screen.
	 */
	@Test
	public void dropsAPromotionWithThePlainUpdate() {
		DoctorServiceActivity list = myServices();
		NewDoctorServiceDetailActivity detail = detail(list, 0);
		UpdateServiceActivity edit = editor(detail);
		edit.findViewById(R.id.join_volunteer_activity).performClick();
		VolunteerServiceActivity promotions = next(edit, VolunteerServiceActivity.class);
		ListView pl = promotions.findViewById(R.id.volunteer_service_listview);
		idleUntil(() -> pl.getAdapter() != null);
		tap(pl, 0);
		returnTo(edit, promotions);
		assertEquals("未参加活动", text(edit, R.id.join_volunteer_activity_name));
		edit.findViewById(R.id.save).performClick();
		confirm("编辑服务成功", R.id.mivevex_dialog_nea_leftbutton);
		returnTo(detail, edit);
		// Without a promotion the remaining-chances line is hidden, and the current price falls
		// back to the original 50.0.
		idleUntil(() -> detail.findViewById(R.id.activity_service_detail_activity_count).getVisibility() == View.GONE);
		assertEquals("￥50.0/7天", text(detail, R.id.activity_service_detail_priceandday_tv_now));
		assertNull(onServer(0).promotion);
	}

	/**
	 * The same list screen opened from the free-clinic entry runs in join mode. It refuses to join
	 * with no service selected and offers a help page.
	 */
	@Test
	public void joinsTheFreeClinicWithAService() {
		HomeActivity home = home();
		home.findViewById(R.id.doctor_volunteer).performClick();
		DoctorServiceActivity list = services(next(home, DoctorServiceActivity.class));
		assertEquals("参加义诊", text(list, R.id.user_center_title));
		list.findViewById(R.id.join_activity_bt).performClick();
		assertEquals("请选择需要参加义诊的服务", Toasts.latest());

		list.findViewById(R.id.save_image).performClick();
		VolunteerDesActivity about = next(list, VolunteerDesActivity.class);
		loaded();
		assertEquals("什么是义诊", text(about, R.id.user_center_title));
		assertTrue(text(about, R.id.volunteer_des).startsWith("义诊是医生在活动期间免费为患者提供服务"));

		// Tapping row 1 selects that service for the free clinic before joining.
		tap((ListView) list.findViewById(R.id.doctor_service_lv), 1);
		list.findViewById(R.id.join_activity_bt).performClick();
		JoinActivityActivity join = next(list, JoinActivityActivity.class);
		loaded();
		join(join, "20");
		idleUntil(join::isFinishing);
		assertEquals("参加义诊成功", Toasts.latest());
		returnTo(list, join);
		// A successful join also finishes the list screen once it receives the result.
		assertTrue(list.isFinishing());
		MyServiceInfo.Services joined = onServer(1);
		assertEquals("调理方案", joined.name);
		// The 20 places typed in the form become leftNumber, and the final price under the free
		// clinic is zero.
		assertEquals(1, joined.promotion.promotionConfigId);
		assertEquals(1, joined.promotion.inTime);
		assertEquals(20, joined.promotion.leftNumber);
		assertEquals(0.0, joined.promotion.finalPrice, 0);
	}

	@Test
	public void joinListShowsServicesThatARefreshAddsUnchecked() {
		DoctorServiceActivity list = myServices();
		ListView lv = list.findViewById(R.id.doctor_service_lv);
		// The third argument true builds the adapter in join mode, starting from an empty list.
		DoctorServiceAdapter join = new DoctorServiceAdapter(list, new ArrayList<>(), true);
		join.refresh(List.of(onServer(0), onServer(1)));
		// A service added by refresh must show the unchecked mark.
		ImageView mark = join.getView(1, null, lv).findViewById(R.id.select_service_join_activity);
		assertEquals(R.drawable.unchecked_service, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	/** The label views of a service cell that are shown. */
	private static int labelsShown(View cell) {
		// Counts the visible views among the six label slots, from 0 to 6.
		int shown = 0;
		for (int id : new int[] {R.id.label1, R.id.label2, R.id.label3, R.id.label4, R.id.label5, R.id.label6}) {
			shown += cell.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void serviceGridPlacesFiveLabelsAtMostAndNoneForAServiceWithout() throws Exception {
		DoctorServiceActivity list = myServices();
		MyServiceInfo.Services labelled = onServer(0);
		// Six labels are given, one more than the five the cell may place.
		labelled.label = "脾胃调理,失眠,妇科,慢病随访,养生,膏方";
		MyServiceAdapter grid = new MyServiceAdapter(list, new ArrayList<>(List.of(labelled)));
		// Bound on a thread of its own, so that a cell that never finishes fails the test.
		FutureTask<View> bind = new FutureTask<>(() -> grid.getView(0, null, null));
		Thread binder = new Thread(bind);
		// As a daemon, a binding thread that never ends does not keep the test JVM from exiting
		// after the timeout fails the test.
		binder.setDaemon(true);
		binder.start();
		View cell = bind.get(10, TimeUnit.SECONDS);
		assertEquals(5, labelsShown(cell));
		MyServiceInfo.Services unlabelled = onServer(1);
		unlabelled.label = "";
		grid.refresh(List.of(unlabelled));
		// Rebinding into the same cell with no labels must hide every slot that the previous
		// binding showed.
		assertEquals(0, labelsShown(grid.getView(0, cell, null)));
	}

	/**
	 * Reaches the older detail screen's comments after the first comment load fails, through a
	 * switch to the detail tab and back.
	 */
	@Test
	public void olderServiceDetailShowsCommentsAfterAFailedLoad() {
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorServiceDetailActivity.class).putExtra("serviceId", 1);
		DoctorServiceDetailActivity detail = Robolectric.buildActivity(DoctorServiceDetailActivity.class, intent).setup().get();
		idleUntil(() -> text(detail, R.id.activity_service_detail_commentbutton_text).equals("评论(11)"));
		offline(() -> detail.findViewById(R.id.activity_service_detail_commentbutton).performClick()); // the first comments fail
		idleUntil(() -> detail.findViewById(R.id.no_data_rl) != null && detail.findViewById(R.id.no_data_rl).isShown());
		detail.findViewById(R.id.activity_service_detail_detailbutton).performClick();
		// Switching to the detail tab removes the comment list from the screen, so the later wait
		// finds a newly built one.
		idleUntil(() -> detail.findViewById(R.id.fragment_servicedetail_comment_listview) == null);
		detail.findViewById(R.id.activity_service_detail_commentbutton).performClick();
		idleUntil(() -> {
			ListView comments = detail.findViewById(R.id.fragment_servicedetail_comment_listview);
			return comments != null && comments.isShown() && comments.getAdapter() != null && comments.getAdapter().getCount() > 10;
		});
	}
}
