package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.mivevex.doctor.adapter.NewDoctorCaseAdapter;
import cn.mivevex.doctor.db.DrugsDBService;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.DrugList;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.view.DetailCaseActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HistoryCaseDetailActivity;
import cn.mivevex.doctor.view.ShowChatImageActivity;
import cn.mivevex.doctor.view.UpdateSemeiographyActivity;

/** The 病历 tab of a consultation with the seeded patient 张伟 (101): timeline, symptom records, 催促病案. */
public class CaseTabTest extends AppTestBase {

	/** Logs in and waits for the sync to have stored the messages and the drug table. */
	static void logInAndSync(AppTestBase test) {
		test.logIn();
		MessagesDBService messages = new MessagesDBService(RuntimeEnvironment.getApplication());
		DrugsDBService drugs = new DrugsDBService(RuntimeEnvironment.getApplication());
		idleUntil(() -> messages.count(Message.class) > 0 && drugs.isExist(DrugList.class) && drugs.findAll(DrugList.class).size() > 0);
	}

	/** Opens the consultation with 张伟 as the conversation list does. */
	static DoctorInterrogationActivity openConsultation() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorInterrogationActivity.class);
		intent.putExtra("customerId", 101);
		intent.putExtra("name", "张伟");
		intent.putExtra("remarkName", "张伟(胃病)");
		intent.putExtra("avatar", "http://file.example:80/files/customer101.png");
		return Robolectric.buildActivity(DoctorInterrogationActivity.class, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The list row at this position, scrolled into view and laid out. */
	static View row(ListView list, int position) {
		list.setSelection(position);
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return !list.isLayoutRequested() && position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition();
		});
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static Dialog confirm(String message, boolean yes) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.mivevex_dialog_message));
		dialog.findViewById(yes ? R.id.mivevex_dialog_nea_rightbutton : R.id.mivevex_dialog_nea_leftbutton).performClick();
		return dialog;
	}

	/** Shows the 病历 tab and waits for the timeline: the header and one row per day (today, 1, 2 and 3 days ago). */
	private static ListView caseTab(DoctorInterrogationActivity a) {
		a.findViewById(R.id.doctor_case_rl).performClick();
		ListView timeline = a.findViewById(R.id.new_fragment_doctor_case);
		idleUntil(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() == 5);
		return timeline;
	}

	private static NewDoctorCaseAdapter days(ListView timeline) {
		return (NewDoctorCaseAdapter) ((HeaderViewListAdapter) timeline.getAdapter()).getWrappedAdapter();
	}

	/** The entries list of an open day row (0 = today). */
	private static ListView entries(ListView timeline, int day) {
		return row(timeline, day + 1).findViewById(R.id.doctor_case_list_open);
	}

	@Test
	public void timelineDaysOpenCloseAndOpenTheirEntries() {
		logInAndSync(this);
		DoctorInterrogationActivity a = openConsultation();
		ListView timeline = caseTab(a);
		assertEquals("张伟", text(a, R.id.fragment_patient_case_patient_name));
		assertEquals("男 175cm 70KG 工程师", text(a, R.id.fragment_patient_case_patient_sex) + " " + text(a, R.id.fragment_patient_case_patient_height)
				+ " " + text(a, R.id.fragment_patient_case_patient_weight) + " " + text(a, R.id.fragment_patient_case_patient_work));
		assertEquals("今天还未添加记录", text(row(timeline, 1), R.id.open_case_write_tv));

		row(timeline, 1).findViewById(R.id.item_day_open).performClick();
		assertEquals(1, days(timeline).getItemViewType(0));
		assertEquals("今天还未添加记录", text(row(timeline, 1), R.id.doctor_case));
		a.findViewById(R.id.close_all_case).performClick();
		assertEquals("反酸减少，大便偏稀，日一次。", text(row(timeline, 2), R.id.doctor_case));
		for (int day = 0; day < 4; day++) {
			assertEquals(1, days(timeline).getItemViewType(day));
		}
		row(timeline, 3).findViewById(R.id.item_root).performClick();
		row(timeline, 4).findViewById(R.id.item_root).performClick();
		assertEquals(2, days(timeline).getItemViewType(2));

		ListView twoDaysAgo = entries(timeline, 2);
		assertEquals(2, twoDaysAgo.getAdapter().getCount());
		View solution = twoDaysAgo.getChildAt(1);
		assertEquals("方案1", text(solution, R.id.open_case_item_case));
		assertEquals("党参15.0g、白术12.0g、茯苓15.0g、甘草6.0g", text(solution, R.id.open_case_item_drug));
		twoDaysAgo.performItemClick(null, 1, 1);
		HistoryCaseDetailActivity detail = open(HistoryCaseDetailActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("饭后温服，忌生冷油腻。", text(detail, R.id.pharmacy_careful));
		assertEquals("规律饮食，少食多餐。", text(detail, R.id.doctor_advice));
		assertEquals(4, ((ListView) detail.findViewById(R.id.history_case_detail_lv)).getAdapter().getCount());

		View patientCase = entries(timeline, 3).getChildAt(0);
		assertEquals("胃脘胀痛反复半年，食后加重，伴反酸嗳气。", text(patientCase, R.id.open_case_more_des));
		assertEquals("喜食生冷、饮食不规律", text(patientCase, R.id.open_case_badhabits));
		patientCase.findViewById(R.id.open_more_case_rl_root_ll).performClick();
		DetailCaseActivity questions = open(DetailCaseActivity.class, shadowOf(a).getNextStartedActivity());
		ListView left = questions.findViewById(R.id.activity_case_detail_left_listview);
		assertEquals(3, left.getAdapter().getCount());
		assertEquals("饮食", text(row(left, 1), R.id.item_leftlist_tv));
		GridView photos = patientCase.findViewById(R.id.open_case_more_gv);
		assertEquals(2, photos.getAdapter().getCount());
		photos.getChildAt(1).performClick();
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowChatImageActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("http://file.example:80/files/case101a.png", photo.getStringExtra("chatimage"));

		row(timeline, 4);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(timeline, "mOnScrollListener");
		scroll.onScrollStateChanged(timeline, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> "没有更多数据!".equals(Toasts.latest()));
		assertEquals(5, timeline.getAdapter().getCount());
	}

	@Test
	public void symptomRecordIsWrittenForTodayAndEdited() {
		logInAndSync(this);
		DoctorInterrogationActivity a = openConsultation();
		ListView timeline = caseTab(a);
		entries(timeline, 0).performItemClick(null, 0, 0);
		Intent add = shadowOf(a).getNextStartedActivity();
		UpdateSemeiographyActivity editor = open(UpdateSemeiographyActivity.class, add);
		editor.findViewById(R.id.save).performClick();
		assertEquals("症状记录不能为空", Toasts.latest());
		((EditText) editor.findViewById(R.id.update_semeiographyinfo_edittext)).setText("胃胀明显减轻，食欲好转。");
		assertEquals("988", text(editor, R.id.update_semeiographyinfo_input_count));
		editor.findViewById(R.id.save).performClick();
		idleUntil(editor::isFinishing);
		assertEquals(2, shadowOf(editor).getResultCode());
		shadowOf(a).receiveResult(add, 2, shadowOf(editor).getResultIntent());
		assertEquals("胃胀明显减轻，食欲好转。", text(entries(timeline, 0).getChildAt(0), R.id.open_case_write_tv));

		entries(timeline, 1).performItemClick(null, 0, 0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		editor = open(UpdateSemeiographyActivity.class, edit);
		EditText content = editor.findViewById(R.id.update_semeiographyinfo_edittext);
		assertEquals("反酸减少，大便偏稀，日一次。", content.getText().toString());
		content.setText("反酸已止。");
		editor.findViewById(R.id.save).performClick();
		idleUntil(editor::isFinishing);
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(a).receiveResult(edit, 1, shadowOf(editor).getResultIntent());
		assertEquals("反酸已止。", text(entries(timeline, 1).getChildAt(0), R.id.open_case_write_tv));

		ListView again = caseTab(openConsultation());
		assertEquals("胃胀明显减轻，食欲好转。", text(entries(again, 0).getChildAt(0), R.id.open_case_write_tv));
		assertEquals("反酸已止。", text(entries(again, 1).getChildAt(0), R.id.open_case_write_tv));
	}

	/** Long-presses the chat line and picks 添加到症状记录; answers the editor it opens. */
	private static Intent addToRecord(DoctorInterrogationActivity a, String line) {
		a.findViewById(R.id.doctor_chat_pager_rl).performClick();
		ListView chat = a.findViewById(R.id.activity_communication_listview);
		int position = 0;
		while (!(chat.getAdapter().getItem(position) instanceof Message) || !line.equals(((Message) chat.getAdapter().getItem(position)).getRecordContent())) {
			position++;
		}
		row(chat, position).findViewById(R.id.item_activity_message_from_content).performLongClick();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if ("添加到症状记录".equals(String.valueOf(menu.getAdapter().getItem(i)))) {
				menu.performItemClick(null, i, i);
			}
		}
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void chatLinesGoIntoTodaysRecord() {
		logInAndSync(this);
		DoctorInterrogationActivity a = openConsultation();
		ListView timeline = caseTab(a);
		Intent add = addToRecord(a, "这是我的舌苔照片，麻烦您看看。");
		assertEquals(3, add.getIntExtra("type", 0));
		UpdateSemeiographyActivity editor = open(UpdateSemeiographyActivity.class, add);
		editor.findViewById(R.id.save).performClick();
		idleUntil(editor::isFinishing);
		NewDoctorCaseAdapter before = days(timeline);
		shadowOf(a).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idleUntil(timeline::isShown);
		idleUntil(() -> days(timeline) != before);
		assertEquals("这是我的舌苔照片，麻烦您看看。", text(entries(timeline, 0).getChildAt(0), R.id.open_case_write_tv));

		Intent append = addToRecord(a, "医生，我吃完饭胃就胀，还反酸。");
		assertEquals(4, append.getIntExtra("type", 0));
		editor = open(UpdateSemeiographyActivity.class, append);
		editor.findViewById(R.id.save).performClick();
		idleUntil(editor::isFinishing);
		NewDoctorCaseAdapter first = days(timeline);
		shadowOf(a).receiveResult(append, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idleUntil(timeline::isShown);
		idleUntil(() -> days(timeline) != first);
		assertEquals("这是我的舌苔照片，麻烦您看看。\n医生，我吃完饭胃就胀，还反酸。", text(entries(timeline, 0).getChildAt(0), R.id.open_case_write_tv));
	}

	@Test
	public void requestCaseIsSentAfterTheConfirmDialog() {
		logInAndSync(this);
		DoctorInterrogationActivity a = openConsultation();
		ListView chat = a.findViewById(R.id.activity_communication_listview);
		int lines = chat.getAdapter().getCount();
		caseTab(a);
		a.findViewById(R.id.fragment_patient_case_update).performClick();
		confirm("是否发送催促病案", false);
		a.findViewById(R.id.fragment_patient_case_update).performClick();
		confirm("是否发送催促病案", true);
		idleUntil(() -> "催促病案发送成功".equals(Toasts.latest()));
		idleUntil(() -> chat.getAdapter().getCount() == lines + 1);
		Message sent = (Message) chat.getAdapter().getItem(lines);
		assertEquals("request_case", sent.getType());
		assertTrue(new MessagesDBService(a).findByMessageId(Message.class, sent.getId()));
		MessageRecords record = new MessageRecordsDBService(a).findById(MessageRecords.class, 1, 101);
		assertEquals("[催促病案]", record.getLastMessage());
		assertFalse(a.isFinishing());
	}
}
