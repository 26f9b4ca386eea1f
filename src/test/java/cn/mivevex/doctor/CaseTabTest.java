/*
 * Drives the consultation's case tab end to end against the backend server. After logIn, each test
 * opens the consultation for customer 101, clicks the tab and waits until the timeline holds a
 * header plus four day rows. Flows that span several activities are replayed by taking each
 * started intent from the shadow and building that activity by hand. The shared helpers scroll
 * rows into view, read texts, answer the confirm dialog and hand an editor's result back to the
 * consultation. The tests cover opening and closing days, paging the timeline, the bad-habit
 * summary, writing and editing symptom records, adding chat lines to them and sending a case
 * request.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.mivevex.doctor.adapter.NewOpenCaseAdapter;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.fragment.DoctorCaseFragment;
import cn.mivevex.doctor.mode.DoctorTimeLinesInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.view.DetailCaseActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HistoryCaseDetailActivity;
import cn.mivevex.doctor.view.ShowChatImageActivity;
import cn.mivevex.doctor.view.UpdateSemeiographyActivity;

/** The 病历 tab of a consultation with the seeded patient 张伟 (101): timeline, symptom records, 催促病案. */
public class CaseTabTest extends AppTestBase {

	/** Opens the consultation with 张伟 as the conversation list does. */
	static DoctorInterrogationActivity openConsultation() {
		// customerId picks the seeded patient whose timeline and chat the assertions below expect;
		// the other extras are what the conversation list passes.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorInterrogationActivity.class);
		intent.putExtra("customerId", 101);
		intent.putExtra("name", "张伟");
		intent.putExtra("remarkName", "张伟(胃病)");
		intent.putExtra("avatar", "http://file.example:80/files/customer101.png");
		return Robolectric.buildActivity(DoctorInterrogationActivity.class, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails early if the app started a different activity than the caller expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The list row at this position, scrolled into view and laid out. */
	static View row(ListView list, int position) {
		// setSelection only requests a layout. The loop advances the clock until layout is done
		// and the position is in the visible range, because getChildAt counts visible children
		// only.
		list.setSelection(position);
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return !list.isLayoutRequested() && position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition();
		});
		// The child index is the position minus the first visible one, so position 7 with 5 first
		// visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Answers the showing confirm dialog, which must ask this. */
	static void confirm(String message, boolean yes) {
		// Takes the last dialog Robolectric saw, so this must be called right after the click that
		// shows it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.mivevex_dialog_message));
		// The right button confirms and the left one declines.
		dialog.findViewById(yes ? R.id.mivevex_dialog_nea_rightbutton : R.id.mivevex_dialog_nea_leftbutton).performClick();
	}

	/** Shows the 病历 tab and waits for the header and the rows of today and 1, 2, 3 days ago. */
	private static ListView caseTab(DoctorInterrogationActivity a) {
		a.findViewById(R.id.doctor_case_rl).performClick();
		ListView timeline = a.findViewById(R.id.new_fragment_doctor_case);
		// Five items means the header plus today and the three days before it.
		idleUntil(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() == 5);
		return timeline;
	}

	/** The entries list of an open day row (0 = today). */
	private static ListView entries(ListView timeline, int day) {
		// Day 0 is at position 1 because position 0 is the header.
		return row(timeline, day + 1).findViewById(R.id.doctor_case_list_open);
	}

	/** The symptom record shown in an open day row. */
	private static String record(ListView timeline, int day) {
		// The first entry of an open day holds that day's symptom record.
		return text(entries(timeline, day).getChildAt(0), R.id.open_case_write_tv);
	}

	/** Saves in the record editor and hands its result back; returns the result code. */
	private static int save(DoctorInterrogationActivity a, Intent intent, UpdateSemeiographyActivity editor) {
		editor.findViewById(R.id.save).performClick();
		// The editor finishes only after its save succeeds. Its result is then passed to the
		// consultation through receiveResult, as a returning activity's result would be.
		idleUntil(editor::isFinishing);
		shadowOf(a).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// The result code tells how the record was saved: these tests expect 2 for a new record
		// and 1 for an edit or an append.
		return shadowOf(editor).getResultCode();
	}

	@Test
	public void timelineDaysOpenTheirEntriesCloseAndPageToTheEnd() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		ListView timeline = caseTab(a);
		assertEquals("男", text(a, R.id.fragment_patient_case_patient_sex));
		// Today has no record yet, so its first entry shows the placeholder text.
		assertEquals("今天还未添加记录", record(timeline, 0));
		ListView twoDaysAgo = entries(timeline, 2);
		assertEquals("党参15.0g、白术12.0g、茯苓15.0g、甘草6.0g", text(twoDaysAgo.getChildAt(1), R.id.open_case_item_drug));
		// Position 1 is the second entry of two days ago, the prescription checked above, and
		// clicking it starts the history detail.
		twoDaysAgo.performItemClick(null, 1, 1);
		HistoryCaseDetailActivity detail = open(HistoryCaseDetailActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("饭后温服，忌生冷油腻。", text(detail, R.id.pharmacy_careful));
		// The detail lists four rows, as many as the drugs in that prescription text.
		assertEquals(4, ((ListView) detail.findViewById(R.id.history_case_detail_lv)).getAdapter().getCount());

		View patientCase = entries(timeline, 3).getChildAt(0);
		assertEquals("喜食生冷、饮食不规律", text(patientCase, R.id.open_case_badhabits));
		// Opening the full case shows its questions, and row 1 of the left list is the diet
		// question.
		patientCase.findViewById(R.id.open_more_case_rl_root_ll).performClick();
		DetailCaseActivity questions = open(DetailCaseActivity.class, shadowOf(a).getNextStartedActivity());
		View diet = row(questions.findViewById(R.id.activity_case_detail_left_listview), 1);
		assertEquals("饮食", text(diet, R.id.item_leftlist_tv));
		assertEquals(0xfff4f4f4, ((ColorDrawable) diet.getBackground()).getColor()); // a question not chosen is on light grey
		((GridView) patientCase.findViewById(R.id.open_case_more_gv)).getChildAt(1).performClick();
		// The second picture in the case grid starts the image viewer with that picture's address.
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowChatImageActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("http://file.example:80/files/case101a.png", photo.getStringExtra("chatimage"));

		// The list's private scroll listener is fetched and called as if scrolling had stopped,
		// which asks for the next page. The toast then shows there is none.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(timeline, "mOnScrollListener");
		scroll.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> "没有更多数据!".equals(Toasts.latest()));

		// Tapping today's toggle leaves the placeholder in its summary line.
		row(timeline, 1).findViewById(R.id.item_day_open).performClick();
		assertEquals("今天还未添加记录", text(row(timeline, 1), R.id.doctor_case));
		// After closing all days, the row for 1 day ago shows its record in its summary. Clicking
		// the row opens it again, and its first entry shows the same record.
		a.findViewById(R.id.close_all_case).performClick();
		assertEquals("反酸减少，大便偏稀，日一次。", text(row(timeline, 2), R.id.doctor_case));
		row(timeline, 2).findViewById(R.id.item_root).performClick();
		assertEquals("反酸减少，大便偏稀，日一次。", record(timeline, 1));
	}

	/** The day a timeline row shows, in days before today. */
	private static long daysAgo(ListView timeline, int position) {
		// time is epoch milliseconds. Both ends become local dates, so a row from yesterday
		// evening counts as 1 day even when under 24 hours have passed.
		long time = ((DoctorTimeLinesInfo.TimeLine) timeline.getAdapter().getItem(position)).time;
		return ChronoUnit.DAYS.between(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now());
	}

	@Test
	public void timelinePagesOnAfterAFailedPageAndAfterARefresh() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		ListView timeline = caseTab(a);
		// The fragment and its page size are private and are reached by reflection. A page size of
		// 1 puts one day on each timeline page.
		DoctorCaseFragment cases = ReflectionHelpers.getField(a, "doctorCaseFragment");
		ReflectionHelpers.setField(cases, "pageSize", 1); // one day a page
		cases.updateView();
		idleUntil(() -> timeline.getAdapter().getCount() == 3); // the header, today, 1 day ago
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(timeline, "mOnScrollListener");
		// The page request fails while the server is unreachable. The next call must then load
		// that same page, which the count of four and the new row's date of 2 days ago confirm.
		offline(() -> scroll.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)); // page 2 fails
		scroll.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> timeline.getAdapter().getCount() == 4);
		assertEquals(2, daysAgo(timeline, 3));

		// Each pass scrolls to the last row and asks for one more page, until the app reports that
		// nothing is left.
		idleUntil(() -> { // pages to the end
			row(timeline, timeline.getCount() - 1);
			scroll.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			return "没有更多数据!".equals(Toasts.latest());
		});
		// A refresh restarts from the first page, and paging still works after the end had been
		// reached before.
		cases.updateView();
		idleUntil(() -> timeline.getAdapter().getCount() == 3);
		scroll.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> timeline.getAdapter().getCount() == 4);
	}

	@Test
	public void badHabitsShowEachShownItemsAnswersOnce() {
		// Two flagged items, each with a choice and the patient's own words (optionId 0) after an unchosen option.
		DoctorTimeLinesInfo.TimeLineData patientCase = new Gson().fromJson("{\"type\":\"case\",\"items\":["
				+ "{\"itemName\":\"饮食\",\"isShow\":1,\"options\":[{\"optionId\":1,\"optionName\":\"喜食生冷\",\"isSelect\":true},"
				+ "{\"optionId\":2,\"optionName\":\"嗜辣\",\"isSelect\":false},{\"optionId\":0,\"optionName\":\"爱喝浓茶\",\"isSelect\":true}]},"
				+ "{\"itemName\":\"睡眠\",\"isShow\":1,\"options\":[{\"optionId\":1,\"optionName\":\"多梦易醒\",\"isSelect\":true},"
				+ "{\"optionId\":0,\"optionName\":\"夜里常醒\",\"isSelect\":true}]}]}", DoctorTimeLinesInfo.TimeLineData.class);
		// The adapter is built directly around this single case entry, so the summary comes from
		// its formatting alone, with no server involved.
		View row = new NewOpenCaseAdapter(RuntimeEnvironment.getApplication(), List.of(patientCase), 0, 101).getView(0, null, null);
		// The expected text puts each item's free-text answer (optionId 0) before its chosen
		// options, covers each shown item once and leaves out unchosen options.
		assertEquals("爱喝浓茶、喜食生冷、夜里常醒、多梦易醒", text(row, R.id.open_case_badhabits));
	}

	@Test
	public void symptomRecordIsWrittenForTodayAndEdited() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		ListView timeline = caseTab(a);
		// Clicking today's first entry starts the record editor for a new record.
		entries(timeline, 0).performItemClick(null, 0, 0);
		Intent add = shadowOf(a).getNextStartedActivity();
		UpdateSemeiographyActivity editor = open(UpdateSemeiographyActivity.class, add);
		// An empty record is refused with a toast, and the editor stays open.
		editor.findViewById(R.id.save).performClick();
		assertEquals("症状记录不能为空", Toasts.latest());
		((EditText) editor.findViewById(R.id.update_semeiographyinfo_edittext)).setText("胃胀明显减轻，食欲好转。");
		// The counter shows characters left. With 12 characters typed it reads 988, so the limit
		// is 1000.
		assertEquals("988", text(editor, R.id.update_semeiographyinfo_input_count));
		assertEquals(2, save(a, add, editor));
		assertEquals("胃胀明显减轻，食欲好转。", record(timeline, 0));
		Intent append = addToRecord(a, "这是我的舌苔照片，麻烦您看看。");
		ListAdapter before = timeline.getAdapter();
		assertEquals(1, save(a, append, open(UpdateSemeiographyActivity.class, append)));
		// The tab reloads with a new adapter once the append is saved, so waiting for the adapter
		// object to change shows the reload happened.
		idleUntil(() -> timeline.isShown() && timeline.getAdapter() != before);

		// The first entry of yesterday already holds the seeded record, so the editor opens with
		// that text filled in.
		entries(timeline, 1).performItemClick(null, 0, 0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		editor = open(UpdateSemeiographyActivity.class, edit);
		EditText content = editor.findViewById(R.id.update_semeiographyinfo_edittext);
		assertEquals("反酸减少，大便偏稀，日一次。", content.getText().toString());
		content.setText("反酸已止。");
		assertEquals(1, save(a, edit, editor));
		assertEquals("反酸已止。", record(timeline, 1));

		// A fresh consultation reloads from the server. This shows both changes were stored: the
		// appended line joins today's record after a newline, and yesterday's record is the edited
		// one.
		ListView again = caseTab(openConsultation());
		assertEquals("胃胀明显减轻，食欲好转。\n这是我的舌苔照片，麻烦您看看。 反酸已止。", record(again, 0) + " " + record(again, 1));
	}

	/** Long-presses the chat line, picks 添加到症状记录 and opens the record editor that it starts. */
	private static Intent addToRecord(DoctorInterrogationActivity a, String line) {
		// Switches to the chat tab, then searches for the first item that is a Message whose
		// record text equals the line.
		a.findViewById(R.id.doctor_chat_pager_rl).performClick();
		ListView chat = a.findViewById(R.id.activity_communication_listview);
		int position = 0;
		while (!(chat.getAdapter().getItem(position) instanceof Message) || !line.equals(((Message) chat.getAdapter().getItem(position)).getRecordContent())) {
			position++;
		}
		row(chat, position).findViewById(R.id.item_activity_message_from_content).performLongClick();
		// The long-press menu is an AlertDialog list, and the option is found by its label, so its
		// place in the menu does not matter.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if ("添加到症状记录".equals(String.valueOf(menu.getAdapter().getItem(i)))) {
				menu.performItemClick(null, i, i);
			}
		}
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void chatLinesGoIntoTodaysRecord() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		ListView timeline = caseTab(a);
		Intent add = addToRecord(a, "这是我的舌苔照片，麻烦您看看。");
		// The editor is started with type 3 while today has no record, and with type 4 once it has
		// one, as the second call below checks.
		assertEquals(3, add.getIntExtra("type", 0));
		ListAdapter before = timeline.getAdapter();
		assertEquals(2, save(a, add, open(UpdateSemeiographyActivity.class, add)));
		idleUntil(() -> timeline.isShown() && timeline.getAdapter() != before);
		assertEquals("这是我的舌苔照片，麻烦您看看。", record(timeline, 0));

		Intent append = addToRecord(a, "医生，我吃完饭胃就胀，还反酸。");
		assertEquals(4, append.getIntExtra("type", 0));
		ListAdapter first = timeline.getAdapter();
		assertEquals(1, save(a, append, open(UpdateSemeiographyActivity.class, append)));
		idleUntil(() -> timeline.isShown() && timeline.getAdapter() != first);
		// The second chat line is joined to the first with a newline.
		assertEquals("这是我的舌苔照片，麻烦您看看。\n医生，我吃完饭胃就胀，还反酸。", record(timeline, 0));
	}

	@Test
	public void requestCaseIsSentAfterTheConfirmDialog() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		ListView chat = a.findViewById(R.id.activity_communication_listview);
		// The chat count is taken before the request so that exactly one new line can be checked
		// for afterwards.
		int lines = chat.getAdapter().getCount();
		caseTab(a);
		a.findViewById(R.id.fragment_patient_case_update).performClick();
		// Declining sends nothing, and the second click then confirms.
		confirm("是否发送催促病案", false);
		a.findViewById(R.id.fragment_patient_case_update).performClick();
		confirm("是否发送催促病案", true);
		idleUntil(() -> "催促病案发送成功".equals(Toasts.latest()));
		// The request shows up as a new last chat line of type request_case, and the same message
		// is stored in the local message table.
		idleUntil(() -> chat.getAdapter().getCount() == lines + 1);
		Message sent = (Message) chat.getAdapter().getItem(lines);
		assertEquals("request_case", sent.getType());
		assertTrue(new MessagesDBService(a).findByMessageId(Message.class, sent.getId()));
	}
}
