/*
 * Tests taking free consultation cases from Home's carousel and from the case library. The SQLite
 * services open before each test so the tests can check what a taking writes. It covers the wait
 * between takings, a case another doctor took meanwhile, a nameless patient on a reused row, and
 * library paging and refresh, including the retry after a failed page. It also covers a lost
 * session: logging in again with stored credentials, or a login refused after a password change.
 * openHome logs in, builds Home and waits for the carousel; most tests then reach the library
 * through the carousel's more link.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import cn.mivevex.doctor.adapter.CustomerCasesAdapter;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.FreeInquiryCasesInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.CustomerCasesActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;

public class FreeCasesTest extends AppTestBase {

	private MessagesDBService messages;
	private MessageRecordsDBService records;
	/**
	 * Kept so a test can pause and resume Home around the return from the library.
	 */
	private ActivityController<HomeActivity> homeController;

	@Before
	public void openDatabase() {
		// Both services use the application context, so they read the same databases the screens
		// write.
		messages = new MessagesDBService(RuntimeEnvironment.getApplication());
		records = new MessageRecordsDBService(RuntimeEnvironment.getApplication());
	}

	private HomeActivity openHome() {
		logIn();
		homeController = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = homeController.get();
		ViewGroup carousel = home.findViewById(R.id.home_fragment_admissions_vp);
		// The carousel is ready once a page showing that patient exists.
		idleUntil(() -> page(carousel, "周敏") != null);
		// Drains every start recorded so far, so later getNextStartedActivity calls return only
		// intents the test causes.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the login screen's start of this screen
		}
		return home;
	}

	/** The carousel page or library row that shows this patient. */
	private static View page(ViewGroup parent, String name) {
		// Searches only the parent's direct children, so in a list only rows currently laid out
		// are found. Returns null when none shows the name.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			TextView n = v.findViewById(R.id.customer_name);
			if (n != null && name.equals(n.getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** Checks that the taking landed in SQLite and that the chat with that patient was started. */
	private void assertTaken(Intent chat, int customerId, String name) {
		assertEquals(DoctorInterrogationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(customerId, chat.getIntExtra("customerId", 0));
		assertEquals(name, chat.getStringExtra("name"));
		// The first stored message with this patient is the notice of the taking, and its expected
		// id is 14.
		Message m = messages.findFirst(Message.class, 1, customerId);
		assertEquals("您已接诊" + name + "的问诊", m.getRecordContent());
		assertEquals(14, m.getId());
		MessageRecords r = records.findById(MessageRecords.class, 1, customerId);
		// The conversation row has no unread messages and shows the same notice.
		assertEquals(0, r.getUnReadMessageCount());
		assertEquals("您已接诊" + name + "的问诊", r.getLastMessage());
	}

	@Test
	public void takeFromCarouselThenWaitOrFindItTaken() {
		HomeActivity home = openHome();
		ViewGroup carousel = home.findViewById(R.id.home_fragment_admissions_vp);
		page(carousel, "周敏").findViewById(R.id.doctor_admissions_iv).performClick();
		// Waiting with peek leaves the intent in place for the get below.
		idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertTaken(shadowOf(home).getNextStartedActivity(), 106, "周敏");

		page(carousel, "周敏").findViewById(R.id.doctor_more_admissions_tv).performClick();
		CustomerCasesActivity library = Robolectric.buildActivity(CustomerCasesActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		ListView rows = library.findViewById(R.id.customer_cases_lv);
		idleUntil(() -> rows.getAdapter() != null && page(rows, "吴刚") != null);
		page(rows, "吴刚").findViewById(R.id.doctor_admissions_iv).performClick();
		// A second taking right after the first is refused with the wait toast.
		idleUntil(() -> "15分钟内只能接诊一个病患,请稍候".equals(Toasts.latest()));

		// 黄磊's case, still on the list this screen loaded, was taken by doctor 3 meanwhile.
		FreeInquiryCasesInfo.Cases stale = new Gson().fromJson(
				"{\"customerId\":105,\"caseMirrorId\":204,\"name\":\"黄磊\",\"sex\":1}", FreeInquiryCasesInfo.Cases.class);
		((CustomerCasesAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter())
				.addData(List.of(stale));
		// The stale case goes straight into the library's adapter, as if loaded earlier: patient
		// 105, already taken by doctor 3.
		idleUntil(() -> page(rows, "黄磊") != null);
		page(rows, "黄磊").findViewById(R.id.doctor_admissions_iv).performClick();
		idleUntil(() -> "患者已被其他医生接诊,请接诊其他患者".equals(Toasts.latest()));
		assertNull(shadowOf(library).getNextStartedActivity());
		// No chat starts and the message table keeps its 12 rows, so the refused taking wrote
		// nothing.
		assertEquals(12, messages.count(Message.class));

		// A patient who gave no name: a reused row does not keep the name it showed.
		CustomerCasesAdapter cases = (CustomerCasesAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		cases.addData(List.of(new Gson().fromJson("{\"customerId\":109,\"caseMirrorId\":205,\"name\":\"\",\"sex\":2}", FreeInquiryCasesInfo.Cases.class)));
		// Builds a view filled by row 0, then passes it back for the nameless case; the name must
		// come out blank, not left over from row 0.
		View reused = cases.getView(0, null, rows);
		assertEquals("", ((TextView) cases.getView(cases.getCount() - 1, reused, rows).findViewById(R.id.customer_name)).getText().toString());
	}

	@Test
	public void caseLibraryPagesRefreshesAndTakes() {
		HomeActivity home = openHome();
		page(home.findViewById(R.id.home_fragment_admissions_vp), "周敏").findViewById(R.id.doctor_more_admissions_tv).performClick();
		CustomerCasesActivity library = Robolectric.buildActivity(CustomerCasesActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		RefreshListView rows = library.findViewById(R.id.customer_cases_lv);
		idleUntil(() -> rows.getAdapter() != null);
		// One is subtracted for the list's one extra non-data view, leaving 3 cases.
		assertEquals(3, rows.getAdapter().getCount() - 1);
		assertNotNull(page(rows, "郑洁"));

		rows.setSelection(3);
		idleUntil(() -> rows.getLastVisiblePosition() == 3);
		// Showing the last position, then reporting an idle scroll, asks for page 2. That page is
		// empty, so the end-of-data toast appears.
		rows.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> "没有更多数据!".equals(Toasts.latest()));

		rows.setSelection(0);
		idleUntil(() -> page(rows, "周敏") != null);
		page(rows, "周敏").findViewById(R.id.doctor_admissions_iv).performClick();
		idleUntil(() -> shadowOf(library).peekNextStartedActivity() != null);
		Intent chat = shadowOf(library).getNextStartedActivity();
		assertTaken(chat, 106, "周敏");
		// Hands back result code 8989 from the chat. The library then drops the taken case, so 3
		// become 2.
		shadowOf(library).receiveResult(chat, 8989, null);
		idleUntil(() -> rows.getAdapter().getCount() - 1 == 2);
		assertNull(page(rows, "周敏"));

		TextView tips = library.findViewById(R.id.head_tipsTextView);
		long t = SystemClock.uptimeMillis();
		// A synthetic 990-pixel drag on the list. On release the header shows its refreshing text,
		// then returns to the pull text once the reload is done.
		rows.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		rows.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 1000, 0));
		rows.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 1000, 0));
		assertEquals("正在刷新...", tips.getText().toString());
		idleUntil(() -> "下拉刷新".equals(tips.getText().toString()));
		// The reload still shows 2 cases; the taken one stays gone.
		assertEquals(2, rows.getAdapter().getCount() - 1);

		// Back from the library to Home: the message tab lists the patient taken there.
		homeController.pause();
		// Home is paused before the library result and resumed after it, so Home goes through the
		// same lifecycle as on a real return.
		library.onBackPressed();
		shadowOf(home).receiveResult(library.getIntent(), Activity.RESULT_CANCELED, null);
		homeController.resume();
		home.findViewById(R.id.message).performClick();
		// The message tab is ready once the pager holds two children, and the first holds the
		// conversation list.
		idleUntil(() -> ((ViewGroup) home.findViewById(R.id.home_vp)).getChildCount() == 2);
		ListView conversations = ((ViewGroup) home.findViewById(R.id.home_vp)).getChildAt(0).findViewById(R.id.listview_Contact);
		boolean listed = false;
		// Checks every adapter item, skipping anything that is not a conversation row, for
		// customer 106.
		for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
			Object row = conversations.getAdapter().getItem(i);
			listed |= row instanceof MessageRecords && ((MessageRecords) row).getCustomerId() == 106;
		}
		assertTrue(listed);
	}

	@Test
	public void libraryPageThatFailedComesOnTheNextScroll() throws IOException {
		// Nine more open cases than seeded, so the library has a second page of two.
		JsonObject seed;
		// Reads the backend's bundled seed from the classpath.
		try (Reader in = new InputStreamReader(BackendServer.class.getResourceAsStream("/backend/seed.json"), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		}
		JsonArray cases = seed.getAsJsonArray("freeCases");
		// Copies the first case nine times with new case ids 210 to 218 and inquiry ids 310 to
		// 318. That makes 3 + 9 = 12 cases: a page of 10 and a page of 2.
		for (int i = 0; i < 9; i++) {
			JsonObject c = cases.get(0).getAsJsonObject().deepCopy();
			c.addProperty("caseMirrorId", 210 + i);
			c.addProperty("freeInquiryId", 310 + i);
			cases.add(c);
		}
		Path file = Files.createTempFile("seed", ".json");
		Files.writeString(file, seed.toString());
		server.stop();
		// Port 0 starts the backend on a free port with the enlarged seed, and http.proxyPort is
		// pointed at it.
		server = BackendServer.start(0, file);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		logIn();

		CustomerCasesActivity library = Robolectric.buildActivity(CustomerCasesActivity.class).setup().get();
		RefreshListView rows = library.findViewById(R.id.customer_cases_lv);
		idleUntil(() -> rows.getAdapter() != null);
		assertEquals(10, rows.getAdapter().getCount() - 1);
		rows.setSelection(10);
		idleUntil(() -> rows.getLastVisiblePosition() == 10);
		offline(() -> rows.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		rows.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the one failed try, the next idle scroll loads the 2 remaining cases, for 12.
		idleUntil(() -> rows.getAdapter().getCount() - 1 == 12);
	}

	@Test
	public void logsInAgainWhenTheSessionIsLost() throws IOException {
		HomeActivity home = openHome();
		// The old token is kept so a new login can be recognised by a changed token.
		String token = SpUtils.getString(home, "token", "");
		// Another client ends the session: the doctor calls now answer HTTP 403.
		postAsAnotherClient("/api/doctor/logout");
		// After the logout the backend reports no current doctor.
		assertEquals(0, server.currentDoctorId());

		page(home.findViewById(R.id.home_fragment_admissions_vp), "周敏").findViewById(R.id.doctor_more_admissions_tv).performClick();
		CustomerCasesActivity library = Robolectric.buildActivity(CustomerCasesActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// The library's load fails and the app logs in again with the stored credentials; tapping the error image
		// loads the cases.
		idleUntil(() -> server.currentDoctorId() == 1 && !token.equals(SpUtils.getString(home, "token", "")));
		// Meanwhile the library shows its no-data area, and tapping its image reloads.
		assertEquals(View.VISIBLE, library.findViewById(R.id.no_data_rl).getVisibility());
		library.findViewById(R.id.no_data_iv).performClick();
		RefreshListView rows = library.findViewById(R.id.customer_cases_lv);
		idleUntil(() -> rows.getAdapter() != null);
		assertEquals(3, rows.getAdapter().getCount() - 1);
	}

	@Test
	public void aRefusedLoginAgainKeepsTheDoctor() throws IOException {
		HomeActivity home = openHome();
		// Another client changes the password and ends the session: logging in again is answered 4012.
		postAsAnotherClient("/api/doctor/updatePassword?oldPassword=123456&password=654321");
		postAsAnotherClient("/api/doctor/logout");
		page(home.findViewById(R.id.home_fragment_admissions_vp), "周敏").findViewById(R.id.doctor_more_admissions_tv).performClick();
		Robolectric.buildActivity(CustomerCasesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// With no event to wait on, the test runs the looper for two seconds of wall time to let
		// the login attempt finish.
		long end = System.currentTimeMillis() + 2000;
		idleUntil(() -> System.currentTimeMillis() > end);
		// The backend has no doctor logged in, yet the app keeps the doctor it already held.
		assertEquals(0, server.currentDoctorId());
		assertEquals("王明远", IDRApplication.getInstance().getDoctor().data.doctor.getName());
	}

	/**
	 * Sends a POST with no body on a new connection that carries none of the app's session, and
	 * requires HTTP 200.
	 */
	private void postAsAnotherClient(String pathAndQuery) throws IOException {
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + pathAndQuery).openConnection();
		post.setRequestMethod("POST");
		assertEquals(200, post.getResponseCode());
	}
}
