/*
 * Tests how pushed YunBa messages, system notices and the home screen's conversation and patient
 * lists behave for logged-in doctor 1 on Robolectric. openDatabase runs before each test and binds
 * the application context, the two message tables and the notification manager's shadow. push
 * builds a message payload, clears notifications and a stored receive time, broadcasts the payload
 * as a YunBa delivery and runs the main looper. The tests then check stored rows, unread counts,
 * badges, notifications and their intents, logging in again when the session or the patient is
 * unknown, paging through footer and toFoot, pull-to-refresh through made-up touches, and
 * searches.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.SystemMessageActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;
import io.yunba.android.manager.YunBaManager;

public class PushMessageTest extends AppTestBase {

	/**
	 * The fields are reassigned in openDatabase before each test, so no state carries over from
	 * the previous test.
	 */
	private Context app;
	private MessagesDBService messages;
	private MessageRecordsDBService records;
	private ShadowNotificationManager notifications;

	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		messages = new MessagesDBService(app);
		records = new MessageRecordsDBService(app);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** YunBa delivers a message of doctor 1's conversation with this patient (dir 2 = from the patient). */
	private void push(int id, int customerId, int dir, String text) {
		// The text is placed between the JSON quotes without escaping, so it must not hold a quote
		// or backslash; ste lies 4 × 86,400,000 = 345,600,000 ms after ts.
		long now = System.currentTimeMillis();
		String payload = "{\"id\":" + id + ",\"cid\":" + customerId + ",\"did\":1,\"ty\":\"text\",\"dir\":" + dir
				+ ",\"content\":\"" + text + "\",\"ts\":" + now + ",\"ste\":" + (now + 4 * 86_400_000L) // 张伟's service end
				+ ",\"verCode\":1,\"ter\":3}";
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The stored receive time is reset to 0 before each delivery, so every push starts from
		// the same value.
		SpUtils.putLong(app, "receiveMessageTime_doctor", 0L);
		app.sendBroadcast(new Intent(YunBaManager.MESSAGE_RECEIVED_ACTION).putExtra(YunBaManager.MQTT_MSG, payload));
		// Running the main looper makes the receiver's work finish before the caller asserts on
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int unread(int customerId) {
		// Records are keyed by doctor 1 and the customer; if a customer has no conversation,
		// findById gives nothing to read and this line fails.
		return records.findById(MessageRecords.class, 1, customerId).getUnReadMessageCount();
	}

	@Test
	public void pushedMessagesAreStoredCountedAndNotified() {
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.message).performClick();
		idleUntil(() -> home.findViewById(R.id.listview_Contact) != null);
		ListView conversations = home.findViewById(R.id.listview_Contact);
		TextView badge = home.findViewById(R.id.msg_txt_Badge);
		idleUntil(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() > 4);
		// Before any push, the message badge shows 7 unread messages.
		assertEquals("7", badge.getText().toString());

		push(100, 101, 2, "吃了药胃好多了");
		assertTrue(messages.findByMessageId(Message.class, 100));
		// The patient's message raises that conversation's unread count to 3 and the badge from 7
		// to 8, and moves the conversation to position 1 with the new text.
		assertEquals(3, unread(101));
		assertEquals("8", badge.getText().toString());
		MessageRecords top = (MessageRecords) conversations.getAdapter().getItem(1);
		assertEquals("吃了药胃好多了", top.getLastMessage());
		Notification n = notifications.getNotification(0);
		// The notification's sound is the app's raw receive_message resource, and its intent opens
		// the chat with patient 101 and his remark name.
		assertEquals("android.resource://cn.mivevex.doctor/" + R.raw.receive_message, n.sound.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, DoctorInterrogationActivity.class), open.getComponent());
		assertEquals(101, open.getIntExtra("customerId", 0));
		assertEquals("张伟(胃病)", open.getStringExtra("remarkName"));

		// A repeated delivery, the doctor's own message and a message while the chat is in front notify nobody.
		push(100, 101, 2, "吃了药胃好多了");
		// A second delivery of id 100 is not stored again, leaving 12 messages; the doctor's own
		// message (dir 1) adds one row but no unread count.
		assertEquals(12, messages.count(Message.class));
		assertEquals(3, unread(101));
		push(101, 101, 1, "好的，继续按方服用");
		assertEquals(13, messages.count(Message.class));
		assertEquals(3, unread(101));
		// push cancels every notification before broadcasting, so a size of 0 means neither of
		// these deliveries raised a notification.
		assertEquals(0, notifications.size());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, DoctorInterrogationActivity.class);
		// With the chat reported as the top task, the patient's message still counts as unread (4)
		// but raises no notification; the task list is cleared again afterwards so later pushes
		// notify.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		push(102, 101, 2, "还需要复诊吗");
		assertEquals(4, unread(101));
		assertEquals(0, notifications.size());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());

		// 郑洁 never wrote before: the app logs in again, asks the server who she is, then lists her.
		String token = SpUtils.getString(app, "token", "");
		// Patient 108 has no conversation yet; the token read before the push must change, which
		// shows that a new login took place before she was listed at position 1.
		push(103, 108, 2, "医生您好，我想咨询痤疮");
		idleUntil(() -> "郑洁".equals(((MessageRecords) conversations.getAdapter().getItem(1)).getName()));
		assertNotEquals(token, SpUtils.getString(app, "token", ""));
		assertEquals(1, unread(108));
		assertEquals("郑洁", shadowOf(notifications.getNotification(0)).getContentTitle().toString());
	}

	/** A notice of the system conversation (admin 1, type notice) as the server sends it. */
	private static Message notice(int id, long time) {
		// The notice belongs to no patient (customerId 0) and is sent by admin 1 with systemType
		// notice; its text is 通知 followed by its id.
		return new Gson().fromJson("{\"id\":" + id + ",\"doctorId\":1,\"customerId\":0,\"adminId\":1,\"systemType\":\"notice\","
				+ "\"type\":\"text\",\"recordContent\":\"通知" + id + "\",\"time\":" + time + ",\"sendDirection\":2,\"state\":1}", Message.class);
	}

	private static void pullDown(RefreshListView list) {
		// The list is laid out at 480 × 800 so touches can land on it; the drag then runs from y 0
		// to 1200 in steps of 60: one DOWN, 19 MOVEs and an UP at 1200, 21 events in all, each
		// timed y ms after t.
		list.setSelection(0);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		for (int y = 0; y <= 1200; y += 60) {
			MotionEvent event = MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : y == 1200 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0);
			list.dispatchTouchEvent(event);
			// Each obtained event is recycled once dispatched.
			event.recycle();
		}
	}

	@Test
	public void systemNoticesPullEachOlderOneOnceAfterANewOne() {
		logIn();
		long now = System.currentTimeMillis();
		for (int id = 1; id <= 25; id++) {
			// Notice id is sent (30 − id) minutes ago: id 1 at 29 minutes, id 25 at 5 minutes, so
			// ids rise with time.
			messages.insert(notice(id, now - (30 - id) * 60_000L));
		}
		SystemMessageActivity notices = Robolectric.buildActivity(SystemMessageActivity.class, new Intent(app, SystemMessageActivity.class)
				.putExtra("customerId", 0).putExtra("adminId", 1).putExtra("systemType", "notice")).setup().get();
		RefreshListView list = notices.findViewById(R.id.activity_system_listview);
		pullDown(list);
		// Notice 26 is stored at now and announced by the chat broadcast before the second pull.
		messages.insert(notice(26, now));
		app.sendBroadcast(new Intent("cn.mivevex.customer.ACTION_CHAT").putExtra("customerId", 0).putExtra("adminId", 1)
				.putExtra("systemType", "notice").putExtra("messageId", 26));
		shadowOf(Looper.getMainLooper()).idle();
		pullDown(list);
		// The header/footer wrapper is removed so only message rows are counted; the ids must run
		// 1 to 26 once each, with no older notice shown twice after the new one.
		Adapter shown = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < shown.getCount(); i++) {
			ids.add(((Message) shown.getItem(i)).getId());
		}
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26), ids);
	}

	@Test
	public void notificationOpensTheChatAfterTheLoginWasLost() {
		logIn();
		push(100, 101, 2, "吃了药胃好多了");
		Intent open = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
		// The notification's intent is captured first; then the login flag is cleared and the
		// token recorded, so opening the chat must log in again and store a new token.
		IDRApplication.getInstance().setLogin(false);
		String token = SpUtils.getString(app, "token", "");

		DoctorInterrogationActivity chat = Robolectric.buildActivity(DoctorInterrogationActivity.class, open).setup().get();
		idleUntil(() -> {
			ListView lines = chat.findViewById(R.id.activity_communication_listview);
			return lines != null && lines.getAdapter() != null && lines.getAdapter().getCount() > 0;
		});
		assertTrue(IDRApplication.getInstance().isLogin());
		assertNotEquals(token, SpUtils.getString(app, "token", ""));
		assertEquals("张伟(胃病)", ((TextView) chat.findViewById(R.id.user_center_title)).getText().toString());
	}

	@Test
	public void conversationsAndPatientsAreSearchedAndOpened() {
		logIn();
		// A conversation not refreshed for more than a day gets the patient's name from the server again.
		MessageRecords old = records.findById(MessageRecords.class, 1, 103);
		old.setName("陈");
		old.setLastUpdataTime(System.currentTimeMillis() - 2 * 86_400_000L);
		records.update(old);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.message).performClick();
		idleUntil(() -> ((ViewGroup) home.findViewById(R.id.home_vp)).getChildCount() == 2);
		ViewGroup pages = home.findViewById(R.id.home_vp);
		EditText search = pages.getChildAt(0).findViewById(R.id.searcher);
		ListView conversations = pages.getChildAt(0).findViewById(R.id.listview_Contact);
		idleUntil(() -> "陈强".equals(records.findById(MessageRecords.class, 1, 103).getName()));
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键字", Toasts.latest());
		search.setText("王五");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("联系人不存在", Toasts.latest());
		search.setText("胃病");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The list adapter holds two rows besides the data, hence the − 2; a search for 胃病 leaves
		// one conversation, at position 1.
		assertEquals(1, conversations.getAdapter().getCount() - 2);
		conversations.performItemClick(null, 1, 1);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(101, chat.getIntExtra("customerId", 0));
		assertEquals("张伟(胃病)", chat.getStringExtra("remarkName"));
		search.setText("");
		// Clearing the text brings back all four conversations without another search action.
		assertEquals(4, conversations.getAdapter().getCount() - 2);

		home.findViewById(R.id.patient_button).performClick();
		EditText find = pages.getChildAt(1).findViewById(R.id.searcher);
		ListView patients = pages.getChildAt(1).findViewById(R.id.listview_Contact);
		// The patient page loads on its own; four patients are expected before the search.
		idleUntil(() -> patients.getAdapter() != null && patients.getAdapter().getCount() - 2 == 4);
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键字", Toasts.latest());
		find.setText("刘");
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> patients.getAdapter().getCount() - 2 == 1);
		patients.performItemClick(null, 1, 1);
		chat = shadowOf(home).getNextStartedActivity();
		assertEquals(DoctorInterrogationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(102, chat.getIntExtra("customerId", 0));
	}

	/** Scrolls the list to its foot and returns what the foot says. */
	private static String footer(ListView list) {
		// Putting row count − 2 at the top brings the foot row (count − 1) into view, whose
		// load_more_tv says whether more pages exist.
		list.setSelectionFromTop(list.getCount() - 2, 0);
		return CaseTabTest.text(CaseTabTest.row(list, list.getCount() - 1), R.id.load_more_tv);
	}

	/** Scrolls the list to its foot and stops there, where it loads the next page. */
	private static void toFoot(RefreshListView list) {
		footer(list);
		// An idle scroll state with the foot in view starts the next page load.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void conversationsPageToTheLastAndSearchResultsLoadNoMore() {
		logIn();
		// The 27 records added here plus the four seeded ones make 31; times 1 to 27 ms are tiny
		// timestamps, and pages of 15 give 15, then 30, then 31.
		for (int i = 1; i <= 27; i++) { // 31 conversations: two pages of 15 and one more
			MessageRecords older = new MessageRecords();
			older.setDoctorId(1);
			older.setCustomerId(300 + i);
			older.setName("旧患者" + i);
			older.setTime((long) i);
			older.setType("text");
			older.setLastMessage("好的");
			older.setLastUpdataTime(System.currentTimeMillis());
			records.insert(older);
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.message).performClick();
		idleUntil(() -> ((ViewGroup) home.findViewById(R.id.home_vp)).getChildCount() == 2);
		View page = ((ViewGroup) home.findViewById(R.id.home_vp)).getChildAt(0);
		RefreshListView conversations = page.findViewById(R.id.listview_Contact);
		idleUntil(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() - 2 == 15);
		toFoot(conversations);
		assertEquals(30, conversations.getAdapter().getCount() - 2);
		assertEquals("上拉加载更多", footer(conversations));
		toFoot(conversations);
		assertEquals(31, conversations.getAdapter().getCount() - 2);
		assertEquals("没有更多数据", footer(conversations));

		EditText search = page.findViewById(R.id.searcher);
		search.setText("胃病");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Search results show 没有更多数据 straight away, and a scroll to the foot adds nothing to the
		// single match.
		assertEquals("没有更多数据", footer(conversations));
		toFoot(conversations);
		assertEquals(1, conversations.getAdapter().getCount() - 2);
	}

	@Test
	public void patientsAreSearchedAndPagedAfterFailedLoads() {
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.message).performClick();
		idleUntil(() -> ((ViewGroup) home.findViewById(R.id.home_vp)).getChildCount() == 2);
		View page = ((ViewGroup) home.findViewById(R.id.home_vp)).getChildAt(1);
		EditText find = page.findViewById(R.id.searcher);
		RefreshListView patients = page.findViewById(R.id.listview_Contact);
		// Two patients a page, so the four seeded ones (杨丽, 刘芳, 张伟, 陈强) take two pages.
		ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(home, "homeMenuFragment"), "patientPager"), "pageSize", 2);
		offline(() -> home.findViewById(R.id.patient_button).performClick()); // the first load fails
		idleUntil(() -> page.findViewById(R.id.no_data_rl).isShown());

		// An unknown name still gives the not-found toast after the failed first load.
		find.setText("王五");
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> "联系人不存在".equals(Toasts.latest()));
		find.setText("");
		// Clearing the search loads the first page again; with two per page, two patients show.
		idleUntil(() -> patients.isShown() && patients.getAdapter() != null && patients.getAdapter().getCount() - 2 == 2);
		find.setText("刘");
		find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> patients.getAdapter().getCount() - 2 == 1);
		patients.performItemClick(null, 1, 1);
		assertEquals(102, shadowOf(home).getNextStartedActivity().getIntExtra("customerId", 0));

		find.setText("");
		idleUntil(() -> patients.getAdapter().getCount() - 2 == 2);
		// The second page fails while offline; the foot goes back to 上拉加载更多, and the retry online
		// brings the list to 4.
		offline(() -> toFoot(patients));
		idleUntil(() -> "上拉加载更多".equals(footer(patients)));
		toFoot(patients);
		idleUntil(() -> patients.getAdapter().getCount() - 2 == 4);
		// Position 3 is the third patient in the seeded order 杨丽, 刘芳, 张伟, so the started chat is
		// for 张伟, customer 101.
		patients.performItemClick(null, 3, 3);
		assertEquals(101, shadowOf(home).getNextStartedActivity().getIntExtra("customerId", 0));
	}
}
