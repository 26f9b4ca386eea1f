/*
 * Robolectric tests that drive the consultation chat screen through its own views and then check
 * the result in three places: the rows the chat shows, the local SQLite tables, and the server's
 * replies to HTTP calls. Each test builds the screen from an intent shaped like the conversation
 * list's, feeds it clicks, touch events, broadcasts and activity results, and waits through the
 * base class's idleUntil for asynchronous work. The shared db field exists only after loggedIn, so
 * every test but the last calls it first. Rows are addressed by message index, with the list
 * header taking position 0.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.CreateSendLanguageActivity;
import cn.mivevex.doctor.view.CustomerInfoActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.ShowChatImageActivity;
import cn.mivevex.doctor.view.widget.RefundTateView;

/** The chat tab of a consultation: history, text, resend, photo, voice, phrases, copy, the patient's profile. */
public class ChatTest extends AppTestBase {

	/**
	 * The Robolectric application context, used to build intents, open the database services, send
	 * broadcasts and reach the clipboard.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Null until loggedIn runs; it reads and writes the same message table the chat uses.
	 */
	private MessagesDBService db;

	/**
	 * Logs in before the message table is opened, so the table belongs to the logged-in doctor,
	 * whom these tests address as doctor id 1.
	 */
	private void loggedIn() {
		logIn();
		db = new MessagesDBService(app);
	}

	/** Opens the consultation with a patient, as the conversation list does. */
	private DoctorInterrogationActivity open(int customerId, String name, String remarkName) {
		// The avatar address is built from the id, so each patient gets a distinct avatar file.
		// For example, patient 101 gets customer101.png.
		Intent intent = new Intent(app, DoctorInterrogationActivity.class).putExtra("customerId", customerId).putExtra("name", name)
				.putExtra("avatar", "http://file.example:80/files/customer" + customerId + ".png").putExtra("remarkName", remarkName);
		// setup() takes the activity through create, start, resume and visible, so the first page
		// of messages is already loaded when it returns.
		DoctorInterrogationActivity chat = Robolectric.buildActivity(DoctorInterrogationActivity.class, intent).setup().get();
		// The condition already holds, so this returns as soon as idleUntil first checks it; the
		// tests use this form to let queued work run once.
		idleUntil(() -> true);
		return chat;
	}

	/** The messages the chat shows, oldest first. */
	private static List<Message> shown(Activity chat) {
		// The list carries a header row for the pull-down, so its adapter is a
		// HeaderViewListAdapter; reading the wrapped adapter skips the header and yields message
		// indexes from 0.
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.activity_communication_listview)).getAdapter();
		List<Message> messages = new ArrayList<>();
		// If no adapter has been set yet, the result is an empty list rather than an exception.
		for (int i = 0; adapter != null && i < adapter.getWrappedAdapter().getCount(); i++) {
			messages.add((Message) adapter.getWrappedAdapter().getItem(i));
		}
		return messages;
	}

	private static Message last(Activity chat) {
		// Throws IndexOutOfBoundsException when nothing is shown, because the index becomes -1.
		return shown(chat).get(shown(chat).size() - 1);
	}

	/** The chat list scrolled to a position (0 = the pull-down header) and laid out. */
	private static ListView scrolled(Activity chat, int position) {
		ListView list = chat.findViewById(R.id.activity_communication_listview);
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static View row(Activity chat, int i) {
		ListView list = scrolled(chat, i + 1);
		// getChildAt counts only visible children, so the list position is offset by the first
		// visible one. For example, if position 5 is requested and position 2 is first visible,
		// the child index is 3.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	private static void pullDown(Activity chat) {
		ListView list = scrolled(chat, 0);
		// The loop sends 21 events: DOWN at y 0, nineteen MOVEs 60 pixels apart, and UP at y 1200.
		// This is one long downward drag starting with the header on screen.
		for (int y = 0; y <= 1200; y += 60) {
			touch(list, y == 0 ? MotionEvent.ACTION_DOWN : y == 1200 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y);
		}
	}

	private static void touch(View view, int action, int x, int y) {
		// downTime and eventTime are both the current uptime and the meta state is 0. recycle
		// returns the event to the pool once dispatch is done.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.activity_communication_edittext)).setText(text);
		// Whether the text is sent is decided by the chat itself; the tests check its toasts for
		// blank or over-long text.
		chat.findViewById(R.id.activity_communication_send_messeng).performClick();
	}

	private static void more(Activity chat, int entry) {
		// Opens the extra-actions panel first; the entry's view is clicked only after that.
		chat.findViewById(R.id.activity_communication_foot1_right).performClick();
		chat.findViewById(entry).performClick();
	}

	/** The data of a call to the server stand-in, made through the proxy as the app makes it. */
	private static JsonObject server(String path, String form) throws IOException {
		// The call goes through HttpURLConnection like the app's own calls, so the http.proxyPort
		// system property that a test changes later affects these calls too.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://doctor-api.example:80" + path).openConnection();
		// setDoOutput makes the request a POST whose body is the URL-encoded form.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Only the "data" member of the JSON reply is returned; code and any other top-level
		// fields are dropped.
		return JsonParser.parseString(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data");
	}

	/** The messages the server keeps for this patient, newest first. */
	private static JsonArray serverMessages(int customerId) throws IOException {
		// With a page size of 1000, one page holds the patient's whole history, so index 0 is the
		// newest message overall.
		return server("/api/doctor/getMessageList", "customerId=" + customerId + "&pageNO=1&pageSize=1000").getAsJsonArray("messages");
	}

	/** Waits until the message shows as sent; it is then the server's newest one with this patient, under the same id. */
	private static JsonObject sent(Message m, String type) throws IOException {
		// State 1 is what the chat sets once the server has accepted the message; the test waits
		// for that before asking the server.
		idleUntil(() -> m.getState() == 1);
		JsonObject onServer = serverMessages(m.getCustomerId()).get(0).getAsJsonObject();
		// A matching id shows that the local message took the id the server assigned to it.
		assertEquals(m.getId(), onServer.get("id").getAsInt());
		assertEquals(type, onServer.get("type").getAsString());
		return onServer;
	}

	private static byte[] served(JsonObject message) throws IOException {
		// recordContent holds the address of the uploaded file, so reading it returns the bytes
		// the server actually stored.
		return new URL(message.get("recordContent").getAsString()).openStream().readAllBytes();
	}

	/**
	 * A text message for doctor 1. In these tests direction 2 marks the patient's messages and 1
	 * the doctor's, and state 1 means sent while 2 means failed.
	 */
	private static Message stored(int id, int customerId, int direction, String content, long time, int state) {
		Message m = new Message();
		m.setId(id);
		m.setDoctorId(1);
		m.setCustomerId(customerId);
		m.setSendDirection(direction);
		m.setType("text");
		m.setRecordContent(content);
		m.setTime(time);
		m.setState(state);
		return m;
	}

	@Test
	public void historyFromSqliteOrServerAndSendingText() throws Exception {
		loggedIn();
		// An earlier session stored nine older messages from 杨丽 besides the two the sync brought.
		for (int i = 1; i <= 9; i++) {
			// Ids 101 to 109, at times 1000 to 9000 ms. Together with the two synced messages that
			// makes 11, but one page shows 10. The oldest row, number 1, is therefore left for the
			// pull-down.
			db.insert(stored(100 + i, 104, 2, "旧消息" + i, i * 1000L, 1));
		}
		DoctorInterrogationActivity chat = open(104, "杨丽", "");
		assertEquals(10, shown(chat).size());
		assertEquals("旧消息2", shown(chat).get(0).getRecordContent());
		pullDown(chat);
		// The pull-down loads exactly the one remaining older message.
		idleUntil(() -> shown(chat).size() == 11);
		assertEquals("旧消息1", shown(chat).get(0).getRecordContent());
		// A message that arrives meanwhile does not make the next pull read shown rows again.
		db.insert(stored(120, 104, 2, "新消息", System.currentTimeMillis(), 1));
		// The broadcast names the patient and the new row's id; the chat appends that one row,
		// bringing the count to 12.
		app.sendBroadcast(new Intent("cn.mivevex.customer.ACTION_CHAT").putExtra("customerId", 104).putExtra("messageId", 120));
		idleUntil(() -> shown(chat).size() == 12);
		// Nothing older is left, so the count stays at 12. Had the new message shifted the paging
		// offset, an already shown row would have been appended again.
		pullDown(chat);
		idleUntil(() -> true);
		assertEquals(12, shown(chat).size());

		// With nothing stored locally the pull-down brings the server's history into SQLite.
		db.delete(Message.class, null);
		DoctorInterrogationActivity empty = open(101, "张伟", "张伟(胃病)");
		// When a remark name is passed in the intent, the title shows it instead of the plain
		// name.
		assertEquals("张伟(胃病)", text(empty, R.id.user_center_title));
		assertTrue(shown(empty).isEmpty());
		pullDown(empty);
		idleUntil(() -> shown(empty).size() == 4);
		assertEquals("这是我的舌苔照片，麻烦您看看。", last(empty).getRecordContent());
		// Four rows in the table prove that the server's history was written to SQLite, not just
		// shown on screen.
		assertEquals(4, db.count(Message.class));

		// A lone space counts as empty input. In the next step, 201 characters is one over the 200
		// limit. Neither attempt adds a row.
		type(empty, " ");
		assertEquals("请输入发送内容", Toasts.latest());
		type(empty, "很".repeat(201));
		assertEquals("发送内容不能超过200个字", Toasts.latest());
		assertEquals(4, shown(empty).size());

		type(empty, "舌苔偏白，先少吃生冷。");
		Message text = last(empty);
		// Row 4 is the fifth message, the one just typed. Its progress bar shows while the request
		// is open and hides once it is answered.
		assertEquals(View.VISIBLE, row(empty, 4).findViewById(R.id.send_pb).getVisibility());
		assertEquals("舌苔偏白，先少吃生冷。", sent(text, "text").get("recordContent").getAsString());
		assertEquals(View.GONE, row(empty, 4).findViewById(R.id.send_pb).getVisibility());
		// The conversation record for doctor 1 and this patient now carries the sent text as its
		// last message.
		assertEquals("舌苔偏白，先少吃生冷。", new MessageRecordsDBService(app).findById(MessageRecords.class, 1, 101).getLastMessage());

		// Port 0 picks a free port. Closing the socket at the end of the block leaves nothing
		// listening there, so any connection made through that proxy port is refused.
		try (ServerSocket nobody = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(nobody.getLocalPort())); // the server is down
		}
		type(empty, "明天复诊。");
		Message failed = last(empty);
		// State 2 is the failed state. The row shows its retry icon, and the stored copy, found by
		// doctor and send time, is marked failed as well.
		idleUntil(() -> failed.getState() == 2);
		assertEquals("网络错误，请稍后重试", Toasts.latest());
		assertEquals(View.VISIBLE, row(empty, 5).findViewById(R.id.send_fail).getVisibility());
		assertEquals(2, db.findById(Message.class, 1, failed.getTime()).getState());
	}

	@Test
	public void caseAndUnknownMessagesGetRowsOfTheirOwn() {
		loggedIn();
		long now = System.currentTimeMillis();
		// Timestamps 3, 2 and 1 seconds ago keep these three in that order, after the messages
		// already stored for this patient, at indexes 2, 3 and 4.
		Message withCases = stored(201, 104, 2, "", now - 3000, 1);
		withCases.setType("icase");
		// Two addresses joined by a semicolon, so the picture grid of this row holds two cells.
		withCases.setCases("http://file.example:80/files/case101a.png;http://file.example:80/files/tongue101.png");
		Message without = stored(202, 104, 2, "", now - 2000, 1);
		without.setType("icase");
		Message video = stored(203, 104, 2, "http://file.example:80/files/v.mp4", now - 1000, 1);
		video.setType("video"); // a type this version does not know
		for (Message m : List.of(withCases, without, video)) {
			db.insert(m);
		}
		DoctorInterrogationActivity chat = open(104, "杨丽", "");
		// The row for an unknown type shows this fixed notice instead of the content.
		assertEquals("[暂不支持的消息类型，请升级到最新版本查看]", ((TextView) row(chat, 4).findViewById(R.id.item_activity_message_unknow_tv)).getText().toString());
		// A case row reused for a case message without pictures shows none of the other's.
		ListView list = scrolled(chat, 0);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// A null convertView makes the adapter build a fresh case row for index 2, with both
		// pictures.
		View reused = adapter.getWrappedAdapter().getView(2, null, list);
		GridView pictures = reused.findViewById(R.id.item_activity_message_image_to_content_gv);
		assertEquals(2, pictures.getAdapter().getCount());
		// Passing that same view as convertView for index 3 rebinds it to the case message without
		// pictures. The grid's adapter must then be cleared, not left with the earlier two cells.
		adapter.getWrappedAdapter().getView(3, reused, list);
		assertNull(pictures.getAdapter());
	}

	@Test
	public void resendFailedMessage() throws Exception {
		loggedIn();
		// A doctor's message with state 2, as if an earlier send had failed; id 0 because the
		// server never assigned one.
		db.insert(stored(0, 102, 1, "睡前泡脚。", System.currentTimeMillis(), 2)); // it failed to go out earlier
		DoctorInterrogationActivity chat = open(102, "刘芳", "");
		// The server's count before the resend; it must grow by exactly one.
		int onServer = serverMessages(102).size();
		// Row 2 comes after the two synced messages; clicking its failure icon sends the message
		// again.
		row(chat, 2).findViewById(R.id.send_fail).performClick();
		Message resent = last(chat);
		assertEquals("睡前泡脚。", sent(resent, "text").get("recordContent").getAsString());
		assertEquals(onServer + 1, serverMessages(102).size());
		// The resend takes the place of the failed message: the chat and the table each hold 3.
		// The first row of the time query carries the new server id and state 1.
		assertEquals(3, shown(chat).size());
		List<Message> local = db.findAll(Message.class, 1, 102, "time", true, 10, 0);
		assertEquals(3, local.size());
		assertEquals(resent.getId(), local.get(0).getId());
		assertEquals(1, local.get(0).getState());
	}

	@Test
	public void twoTextsInFlightEachTakeTheirOwnReply() throws Exception {
		loggedIn();
		DoctorInterrogationActivity chat = open(102, "刘芳", "");
		type(chat, "睡前泡脚。");
		Message first = last(chat);
		// Messages are looked up locally by their send time, so moving the clock 5 ms gives the
		// second message a time of its own.
		ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		type(chat, "少喝浓茶。"); // before the first one's reply
		Message second = last(chat);
		assertEquals("少喝浓茶。", sent(second, "text").get("recordContent").getAsString());
		idleUntil(() -> first.getState() == 1);
		// The second message is newest, at index 0, so the first is at index 1. Its server id must
		// be the one stored on the first local message, not the reply meant for the second.
		JsonObject onServer = serverMessages(102).get(1).getAsJsonObject();
		assertEquals("睡前泡脚。", onServer.get("recordContent").getAsString());
		assertEquals(onServer.get("id").getAsInt(), first.getId());
		assertEquals(first.getId(), db.findById(Message.class, 1, first.getTime()).getId());
	}

	/**
	 * Writes a blank ARGB bitmap of the given size as a PNG and returns the bytes exactly as
	 * written, for comparing with the served file later.
	 */
	private static byte[] png(int width, int height, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void photoFromGalleryAndCamera() throws Exception {
		loggedIn();
		DoctorInterrogationActivity chat = open(101, "张伟", "");
		int lines = shown(chat).size();
		MediaProvider.install(null); // the gallery answers with no row: nothing is sent
		more(chat, R.id.send_image);
		// getNextStartedActivity consumes the picker intent; the result answers it with a content
		// address that resolves to no file.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(lines, shown(chat).size());

		File picked = new File(app.getCacheDir(), "DCIM/tongue.png");
		byte[] pickedBytes = png(64, 48, picked);
		// From here on, the same content address resolves to the PNG just written.
		MediaProvider.install(picked.getPath());
		more(chat, R.id.send_image);
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		JsonObject onServer = sent(last(chat), "png");
		assertEquals(64, onServer.get("imageWidth").getAsInt());
		assertEquals(48, onServer.get("imageHeight").getAsInt());
		// The served bytes match the picked file byte for byte, so the upload sent the file
		// unchanged.
		assertArrayEquals(pickedBytes, served(onServer));

		// The camera entry is tried only with external storage mounted, which Robolectric does not
		// report by default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		more(chat, R.id.send_pic);
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told where to write. The test writes the PNG at that path before
		// answering, with null data, as a camera that stores to the given file does.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		byte[] shotBytes = png(30, 20, shot);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		onServer = sent(last(chat), "png");
		assertEquals(30, onServer.get("imageWidth").getAsInt());
		assertEquals(20, onServer.get("imageHeight").getAsInt());
		assertArrayEquals(shotBytes, served(onServer));

		int photo = shown(chat).size() - 1;
		row(chat, photo).findViewById(R.id.item_activity_message_image_content).performClick();
		// The doctor's own photo opens from its local file path rather than from the server.
		assertEquals("file:/" + shot.getPath(), shadowOf(chat).getNextStartedActivity().getStringExtra("chatimage"));
		// The patient's photo opens the served picture.
		row(chat, 2).findViewById(R.id.item_activity_message_image_content).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowChatImageActivity.class.getName(), view.getComponent().getClassName());
		ImageView picture = Robolectric.buildActivity(ShowChatImageActivity.class, view).setup().get().findViewById(R.id.show_chat_image);
		// The patient's photo is loaded from the server into the viewer. The wait ends once a
		// bitmap 320 pixels wide is shown.
		idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 320);

		// An upload answered without a url fails the photo rather than sending it.
		answerEveryRequestWith("{\"code\":0,\"data\":{}}");
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Message failed = last(chat);
		// State 0 is the in-flight state. The wait ends on any other state, and the expected one
		// is 2, failed.
		idleUntil(() -> failed.getState() != 0);
		assertEquals(2, failed.getState());
	}

	/** Puts a finger on TouchToSpeak and writes the recording where the recorder was told to. */
	private static File press(View speak, byte[] bytes) throws IOException {
		// The press at y 400 starts recording. The recorder is reached through the view's fields
		// to learn its output path, and the test fills that file, because a shadow recorder writes
		// nothing.
		touch(speak, MotionEvent.ACTION_DOWN, 10, 400);
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(speak, "mSensor"), "mRecorder");
		File file = new File(shadowOf(recorder).getOutputPath());
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void voiceRecordedSentAndPlayed() throws Exception {
		loggedIn();
		DoctorInterrogationActivity chat = open(101, "张伟", "");
		chat.findViewById(R.id.activity_communication_foot1_left).performClick();
		View speak = chat.findViewById(R.id.activity_communication_tv);
		assertEquals(View.VISIBLE, speak.getVisibility());
		// ISO-8859-1 maps each character to one byte, so the expected bytes are exactly the
		// string's characters.
		byte[] amr = "#!AMR\n voice".getBytes(StandardCharsets.ISO_8859_1);

		File held = press(speak, amr);
		// Held for 2.1 seconds of real time; the server then records a voiceLength of 2.0, and the
		// row shows "2".
		Thread.sleep(2100);
		touch(speak, MotionEvent.ACTION_UP, 10, 400);
		JsonObject onServer = sent(last(chat), "amr");
		assertEquals(2.0, onServer.get("voiceLength").getAsDouble(), 0);
		assertArrayEquals(amr, served(onServer));
		int count = shown(chat).size();
		assertEquals("2", ((TextView) row(chat, count - 1).findViewById(R.id.send_leng)).getText().toString());

		// Released at once: discarded; slid up: cancelled; taken by the system: cancelled; all files are deleted.
		File quick = press(speak, amr);
		touch(speak, MotionEvent.ACTION_UP, 10, 400);
		File slid = press(speak, amr);
		// The finger moves 20 pixels past the cancel distance above the press point. For example,
		// with a cancel distance of 100, y goes from 400 to 280.
		int up = 400 - (int) chat.getResources().getDimension(R.dimen.cancel_send_voice) - 20;
		touch(speak, MotionEvent.ACTION_MOVE, 10, up);
		touch(speak, MotionEvent.ACTION_UP, 10, up);
		File taken = press(speak, amr);
		touch(speak, MotionEvent.ACTION_CANCEL, 10, 400);
		// After the system cancel, the recording dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		idleUntil(() -> true);
		assertFalse(quick.exists());
		assertFalse(slid.exists());
		assertFalse(taken.exists());
		assertEquals(count, shown(chat).size());
		// None of the three short or cancelled recordings reached the server; its newest message
		// is still the 2-second one.
		assertEquals(onServer, serverMessages(101).get(0));

		// Back in the chat later, a tap downloads the missing file and plays it; a second tap stops it.
		assertTrue(held.delete());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(held.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ImageView play = row(open(101, "张伟", ""), count - 1).findViewById(R.id.item_activity_message_speak_to_content);
		play.performClick();
		// The play icon becomes an animation once the downloaded file starts playing, and the file
		// is back with the served bytes.
		idleUntil(() -> play.getDrawable() instanceof AnimationDrawable);
		assertArrayEquals(amr, Files.readAllBytes(held.toPath()));
		play.performClick();
		assertFalse(play.getDrawable() instanceof AnimationDrawable);
	}

	/** The phrase editor that the chat started, after checking what it was given. */
	private static CreateSendLanguageActivity editor(Activity chat, int type, String content) {
		// peek leaves the intent queued, so save can later take it with getNextStartedActivity and
		// deliver the editor's result against it.
		Intent intent = shadowOf(chat).peekNextStartedActivity();
		// These tests use type 3 when adding a phrase and type 4 when editing one; -1 means the
		// extra is missing.
		assertEquals(type, intent.getIntExtra("type", -1));
		assertEquals(content, intent.getStringExtra("content"));
		return Robolectric.buildActivity(CreateSendLanguageActivity.class, intent).setup().get();
	}

	/** Saves the text; once the editor closes, its result goes back to the chat. */
	private static void save(Activity chat, Activity editor, String text) {
		((EditText) editor.findViewById(R.id.create_send_language)).setText(text);
		editor.findViewById(R.id.save).performClick();
		// The editor finishes only when the text passes its checks. On a toast it stays open and
		// no result reaches the chat.
		if (editor.isFinishing()) {
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		}
	}

	/** Swipes the phrase row left and answers its menu button. */
	private static View swiped(ListView phrases, int position, String title) {
		// AT_MOST lets the list take its content's height, and laying it out at that height
		// creates the rows.
		phrases.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		phrases.layout(0, 0, 480, phrases.getMeasuredHeight());
		View row = phrases.getChildAt(position);
		// A leftward drag from x 400 to x 100 through the row's vertical center. A positive
		// scrollX afterwards shows the row slid open to reveal its buttons.
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
			touch(phrases, step[0], step[1], row.getTop() + row.getHeight() / 2);
		}
		assertTrue(row.getScrollX() > 0);
		ArrayList<View> found = new ArrayList<>();
		row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static ListView phrases(Activity chat) {
		more(chat, R.id.send_language);
		// The phrase list lives in a popup window, not in the chat's own layout.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.send_language_listview);
	}

	@Test
	public void cannedPhrases() {
		loggedIn();
		DoctorInterrogationActivity chat = open(102, "刘芳", "");
		String[] seeded = chat.getResources().getStringArray(R.array.send_language);
		ListView phrases = phrases(chat);
		assertEquals(seeded.length, phrases.getCount());
		// On the first open the phrases come from the string array. They are joined with "###"
		// into preferences, and the first-run flag is cleared.
		assertEquals(String.join("###", seeded), SpUtils.getString(app, "send_language", ""));
		assertFalse(SpUtils.getBoolean(app, "send_language_first", true));

		((View) phrases.getParent()).findViewById(R.id.add_language).performClick();
		CreateSendLanguageActivity added = editor(chat, 3, null);
		save(chat, added, "");
		assertEquals("请填写常用语", Toasts.latest());
		save(chat, added, "好".repeat(201));
		assertEquals("常用语不能超过200字", Toasts.latest());
		// A new phrase goes to the front, so the list becomes the added phrase followed by the
		// three seeded ones.
		save(chat, added, "多喝温水。");
		assertEquals("多喝温水。", phrases.getAdapter().getItem(0));
		assertEquals("多喝温水。###" + String.join("###", seeded), SpUtils.getString(app, "send_language", ""));

		// Row 1 is now the first seeded phrase; it is edited in place. Deleting row 0 then removes
		// the added phrase, which leaves the edited phrase and seeded phrases 1 and 2.
		swiped(phrases, 1, "编辑").performClick();
		save(chat, editor(chat, 4, seeded[0]), "请按时服药。");
		swiped(phrases, 0, "删除").performClick();
		assertEquals("请按时服药。###" + seeded[1] + "###" + seeded[2], SpUtils.getString(app, "send_language", ""));

		// Picking row 1 puts that phrase into the input box and closes the popup.
		phrases.performItemClick(null, 1, 1);
		assertEquals(seeded[1], ((EditText) chat.findViewById(R.id.activity_communication_edittext)).getText().toString());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		ListView again = phrases(chat);
		// Reopening rebuilds the list from preferences, showing three phrases with the edited one
		// first.
		assertEquals(3, again.getCount());
		assertEquals("请按时服药。", again.getAdapter().getItem(0));
	}

	@Test
	public void copyTextMessage() {
		loggedIn();
		DoctorInterrogationActivity chat = open(101, "张伟", "");
		// Row 3 is the patient's text. A long press opens a menu whose first item copies the text.
		row(chat, 3).findViewById(R.id.item_activity_message_from_content).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("这是我的舌苔照片，麻烦您看看。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", Toasts.latest());
	}

	@Test
	public void patientProfileAndRemarkName() throws Exception {
		loggedIn();
		DoctorInterrogationActivity chat = open(102, "刘芳", "");
		// Tapping the patient's avatar opens the profile screen for that patient.
		row(chat, 0).findViewById(R.id.item_activity_message_from_headpicture).performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(102, profile.getIntExtra("customerId", -1));
		CustomerInfoActivity info = Robolectric.buildActivity(CustomerInfoActivity.class, profile).setup().get();
		idleUntil(() -> text(info, R.id.customer_name).length() > 0);
		assertEquals("刘芳", text(info, R.id.customer_name));
		assertEquals("女", text(info, R.id.customer_sex));
		// The expected age is computed from the birth date against today's date, so the check does
		// not go stale as time passes.
		assertEquals(Period.between(LocalDate.of(1990, 7, 8), LocalDate.now()).getYears() + "岁", text(info, R.id.customer_age));
		assertEquals("教师", text(info, R.id.customer_work));
		assertEquals("162cm", text(info, R.id.customer_height));
		assertEquals("52kg", text(info, R.id.customer_weight));
		ViewGroup ring = info.findViewById(R.id.refund_tate_ll); // her one purchase is being refunded
		// The last ring in the row belongs to the purchase being refunded; its refundTate field
		// reads "100".
		assertEquals("100", ReflectionHelpers.getField((RefundTateView) ring.getChildAt(ring.getChildCount() - 1), "refundTate"));

		EditText remark = info.findViewById(R.id.remark_name_et);
		// Whitespace-only input is rejected with a toast and nothing is saved.
		remark.setText("  ");
		info.findViewById(R.id.save).performClick();
		assertEquals("请输入您对该患者的备注名！", Toasts.latest());
		remark.setText("刘老师");
		info.findViewById(R.id.save).performClick();
		idleUntil(() -> "备注添加成功！".equals(Toasts.latest()));
		// The remark is stored in the local conversation record and on the server, where searching
		// by it finds the patient.
		assertEquals("刘老师", new MessageRecordsDBService(app).findById(MessageRecords.class, 1, 102).getRemarkName());
		JsonArray patients = server("/api/doctor/getCustomerList", "pageNO=1&pageSize=15&keyword=刘老师").getAsJsonArray("customers");
		assertEquals(102, patients.get(0).getAsJsonObject().get("customerId").getAsInt());

		info.findViewById(R.id.open_left_menu).performClick();
		// The back arrow finishes the profile screen; its result is then delivered to the chat,
		// which retitles itself.
		assertTrue(info.isFinishing());
		shadowOf(chat).receiveResult(profile, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals("刘老师", text(chat, R.id.user_center_title));
	}

	@Test
	public void remarkForAPatientWithoutALocalConversation() throws Exception {
		loggedIn();
		// A null condition clears every conversation record, so there is no local row to update.
		new MessageRecordsDBService(app).delete(MessageRecords.class, null); // no conversation kept on this phone
		CustomerInfoActivity info = Robolectric.buildActivity(CustomerInfoActivity.class,
				new Intent(app, CustomerInfoActivity.class).putExtra("customerId", 104)).setup().get();
		((EditText) info.findViewById(R.id.remark_name_et)).setText("杨老师");
		info.findViewById(R.id.save).performClick();
		// Saving still succeeds on the server, which the keyword search confirms.
		idleUntil(() -> "备注添加成功！".equals(Toasts.latest()));
		JsonArray patients = server("/api/doctor/getCustomerList", "pageNO=1&pageSize=15&keyword=杨老师").getAsJsonArray("customers");
		assertEquals(104, patients.get(0).getAsJsonObject().get("customerId").getAsInt());
	}

	@Test
	public void chatWhoseLoginFailedClosesOnBack() {
		// Opened from a notification with nobody logged in, while the server is out of reach.
		ActivityController<DoctorInterrogationActivity> chat = Robolectric.buildActivity(DoctorInterrogationActivity.class,
				new Intent(app, DoctorInterrogationActivity.class).putExtra("customerId", 101));
		// No one logs in, and setup runs while the server cannot be reached, so the chat's login
		// attempt fails. The back key must still close the screen.
		offline(chat::setup);
		chat.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chat.get().isFinishing());
		// Ends the activity's lifecycle so that it does not outlive the test.
		chat.pause().stop().destroy();
	}

	/**
	 * Reads a TextView's current text as a plain String.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
