/*
 * Drives the consultation screen's 方案 tab and the drug editor on Robolectric, asserting what each
 * screen shows after taps and typing. The helpers form one path: prescribeTab opens the tab, the
 * editor is built from the intent the consultation started, search, add and amount fill the drug
 * list, and saveDrugs confirms the save and passes the editor's result back to the consultation
 * through receiveResult. The tests then check totals, validation toasts, the form reset, the sent
 * chat message, paging of the history and the confirm dialog shown when leaving with unsaved
 * input.
 */
package cn.mivevex.doctor;

import static cn.mivevex.doctor.CaseTabTest.confirm;
import static cn.mivevex.doctor.CaseTabTest.open;
import static cn.mivevex.doctor.CaseTabTest.openConsultation;
import static cn.mivevex.doctor.CaseTabTest.row;
import static cn.mivevex.doctor.CaseTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.HistoryCaseInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HistoryCaseActivity;
import cn.mivevex.doctor.view.HistoryCaseDetailActivity;
import cn.mivevex.doctor.view.UpdateCaseActivity;
import cn.mivevex.doctor.view.widget.RefreshListView;

/** The 方案 tab of the consultation with 张伟 (101) and the prescription history. */
public class PrescriptionTest extends AppTestBase {

	/** Shows the 方案 tab and waits for the current service and the drug forms. */
	private static void prescribeTab(DoctorInterrogationActivity a) {
		// The wait that follows needs both the drug-form grid's adapter and the scroll view shown,
		// so the service-name check reads a loaded tab rather than an empty one.
		a.findViewById(R.id.doctor_prescribe_rl).performClick();
		AdapterView<?> forms = a.findViewById(R.id.drug_type_gv_advices);
		idleUntil(() -> forms.getAdapter() != null && a.findViewById(R.id.sv).isShown());
		assertEquals("图文咨询(一周)", text(a, R.id.service_name));
	}

	/** Types into the drug search box; returns the names in the strip. */
	private static String search(UpdateCaseActivity editor, String text) {
		((EditText) editor.findViewById(R.id.search_prescribe)).setText(text);
		// The strip is read right after setText with no wait, so the filtering has to happen
		// synchronously as the text changes; names are joined by single spaces and trimmed, so "党参
		// 当归" is what a two-drug match returns.
		AdapterView<?> strip = editor.findViewById(R.id.prescribe_name_lv);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < strip.getAdapter().getCount(); i++) {
			// Each strip item must be a HistoryCaseInfo.Drugs; any other type makes this cast
			// throw.
			names.append(((HistoryCaseInfo.Drugs) strip.getAdapter().getItem(i)).getName()).append(' ');
		}
		return names.toString().trim();
	}

	/** Searches and taps the first drug found. */
	private static void add(UpdateCaseActivity editor, String text) {
		// Position 0 with a null view taps the first match, so callers pass text whose first
		// result is the drug they want.
		search(editor, text);
		((AdapterView<?>) editor.findViewById(R.id.prescribe_name_lv)).performItemClick(null, 0, 0);
	}

	/**
	 * The row index counts drug rows in the order they were added, after any deletions, and is
	 * resolved through row() on the editor's list.
	 */
	private static void amount(UpdateCaseActivity editor, int row, String amount) {
		((EditText) row(editor.findViewById(R.id.update_case_listView), row).findViewById(R.id.pharmacy_count_et)).setText(amount);
	}

	/** Saves the drug list after the confirm dialog and hands it back. */
	private static void saveDrugs(DoctorInterrogationActivity a, Intent edit, UpdateCaseActivity editor) {
		// Saving first shows a confirm dialog; only after it is accepted is the editor's result
		// read, and receiveResult then hands that result code and intent to the consultation, with
		// the original edit intent as the request.
		editor.findViewById(R.id.save).performClick();
		confirm("是否保存方案", true);
		shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/**
	 * Trace: an empty search lists nine drugs, "dang" finds two by pinyin and "hq" finds 黄芪 by
	 * initials. 茯苓 without a dose blocks saving, and "fl" finds 茯苓 again, which is refused. With
	 * 茯苓 at 15 and 黄芪 at 20.5 the total is 35.5 g; deleting row 0 leaves 黄芪 alone at 20.5 g, which
	 * the consultation shows after the save.
	 */
	@Test
	public void drugListIsSearchedEditedAndTotalled() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		prescribeTab(a);
		a.findViewById(R.id.update_prescribe).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		UpdateCaseActivity editor = open(UpdateCaseActivity.class, edit);
		assertEquals(9, search(editor, "").split(" ").length);
		assertEquals("党参 当归", search(editor, "dang"));
		assertEquals("黄芪", search(editor, "hq"));
		add(editor, "茯苓");
		editor.findViewById(R.id.save).performClick();
		assertEquals("请添加所有药物用量", Toasts.latest());
		add(editor, "fl");
		assertEquals("已选择过该药方", Toasts.latest());
		add(editor, "huangqi");
		amount(editor, 0, "15");
		amount(editor, 1, "20.5");
		assertEquals("总计 ： 35.5 g", text(editor, R.id.drug_total_weight_tv));
		row(editor.findViewById(R.id.update_case_listView), 0).findViewById(R.id.delete_drug).performClick();
		assertEquals("黄芪", text(row(editor.findViewById(R.id.update_case_listView), 0), R.id.pharmacy_name));
		assertEquals("总计 ： 20.5 g", text(editor, R.id.drug_total_weight_tv));
		saveDrugs(a, edit, editor);

		assertEquals("黄芪", text(row(a.findViewById(R.id.case_detail_lv), 0), R.id.pharmacy_name));
		assertEquals("总计 ： 20.5 g", text(a, R.id.drug_total_weight_tv));
	}

	@Test
	public void anAmountKeepsItsFocusWhenItsRowIsReused() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		prescribeTab(a);
		a.findViewById(R.id.update_prescribe).performClick();
		UpdateCaseActivity editor = open(UpdateCaseActivity.class, shadowOf(a).getNextStartedActivity());
		add(editor, "fz");
		add(editor, "hq");
		ListView drugs = editor.findViewById(R.id.update_case_listView);
		View first = row(drugs, 0);
		EditText amount = first.findViewById(R.id.pharmacy_count_et);
		// Focus must be taken first, so the later isFocused false can only come from the rebinding
		// below.
		assertTrue(amount.requestFocus());
		// Scrolled away, the first row's view is bound to 黄芪: the focus does not go with it.
		drugs.getAdapter().getView(1, first, drugs);
		assertEquals("黄芪", text(first, R.id.pharmacy_name));
		assertFalse(amount.isFocused());
	}

	/** Picks the next visit, days from today. */
	private static void nextVisit(DoctorInterrogationActivity a, int days) {
		// The picker is set to today plus days; Calendar.add carries the month and year over, and
		// its zero-based month is the form updateDate takes, so it is passed straight through.
		a.findViewById(R.id.prescribe_further_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only once the dialog is gone has the picked date been applied to the form.
		idleUntil(() -> !picker.isShowing());
	}

	@Test
	public void prescriptionIsSavedSentAndTheFormResets() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		ListView chat = a.findViewById(R.id.activity_communication_listview);
		// The line count is taken before anything is sent, so the new message is expected at index
		// lines.
		int lines = chat.getAdapter().getCount();
		prescribeTab(a);
		a.findViewById(R.id.save_case).performClick();
		// Saving with no drugs is refused before any confirm dialog appears.
		assertEquals("请添加药方方案", Toasts.latest());

		a.findViewById(R.id.update_prescribe).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		UpdateCaseActivity editor = open(UpdateCaseActivity.class, edit);
		add(editor, "fz");
		add(editor, "hq");
		amount(editor, 0, "10");
		amount(editor, 1, "20");
		saveDrugs(a, edit, editor);
		AdapterView<?> recommended = a.findViewById(R.id.drug_type_gv_advices);
		// With 附子 and 黄芪 saved, the recommended-form grid holds one choice; after the form resets
		// it is back to three, as checked further down.
		assertEquals(1, recommended.getAdapter().getCount());

		a.findViewById(R.id.service_content_rl).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		recommended.performItemClick(null, 0, 0);
		((EditText) a.findViewById(R.id.prescribe_pharmacy_careful)).setText("附子先煎一小时。");
		((EditText) a.findViewById(R.id.prescribe_doctor_advice)).setText("一周后复诊。");
		// Yesterday's date is rejected by the toast below; seven days ahead then passes, and the
		// save is confirmed.
		nextVisit(a, -1);
		a.findViewById(R.id.save_case).performClick();
		assertEquals("复诊时间必须大于当前时间", Toasts.latest());
		nextVisit(a, 7);
		a.findViewById(R.id.save_case).performClick();
		confirm("是否保存并发送方案", true);

		// The drug list empties once the save has gone through, which is taken as the sign that
		// the form has reset.
		idleUntil(() -> ((ListView) a.findViewById(R.id.case_detail_lv)).getAdapter().getCount() == 0);
		HistoryCaseActivity history = open(HistoryCaseActivity.class, shadowOf(a).getNextStartedActivity());
		ListView solutions = history.findViewById(R.id.history_case_lv);
		idleUntil(() -> solutions.getAdapter() != null);
		// Row 1 holds the new prescription, listing its drugs in the order they were added and
		// joined with 、.
		assertEquals("附子、黄芪", text(row(solutions, 1), R.id.history_case_item_content));
		assertEquals(3, recommended.getAdapter().getCount());

		idleUntil(() -> chat.getAdapter().getCount() == lines + 1);
		Message sent = (Message) chat.getAdapter().getItem(lines);
		assertEquals("solution", sent.getType());
		assertTrue(new MessagesDBService(a).findByMessageId(Message.class, sent.getId()));
	}

	/** Saves a prescription for 张伟 straight to the server, as the app does. */
	private static void addSolution() throws Exception {
		// The body is form-encoded: service 401, patient 101, one drug with amount 10, and a next
		// visit 86,400,000 ms (one day) from now, so the visit lies in the future.
		HttpURLConnection http = (HttpURLConnection) new URL("http://doctor-api.example:80/api/doctor/addSolution").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(("serviceId=401&customerId=101&drugs=[{\"drugId\":1,\"amount\":10}]&attention=a&enjoin=e&recommendDrugType=YP"
				+ "&supportDrugType=YP&nextConsultationTime=" + (System.currentTimeMillis() + 86400000L)).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, http.getResponseCode());
	}

	/**
	 * Ten prescriptions are posted before the screen opens, so the history has more than one page.
	 */
	@Test
	public void historyPagesAndOpensAPrescription() throws Exception {
		logIn();
		for (int i = 0; i < 10; i++) {
			addSolution();
		}
		DoctorInterrogationActivity a = openConsultation();
		a.findViewById(R.id.save).performClick();
		HistoryCaseActivity history = open(HistoryCaseActivity.class, shadowOf(a).getNextStartedActivity());
		RefreshListView solutions = history.findViewById(R.id.history_case_lv);
		// The list is expected to reach 12 entries on the first load; the idle scroll state after
		// row 10 then brings it to 13.
		idleUntil(() -> solutions.getAdapter() != null && solutions.getAdapter().getCount() == 12);
		row(solutions, 10);
		// An idle scroll state at the bottom of the list starts the next page load.
		solutions.onScrollStateChanged(solutions, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> solutions.getAdapter().getCount() == 13);
		assertEquals("党参、白术、茯苓、甘草", text(row(solutions, 11), R.id.history_case_item_content));
		row(solutions, 11);
		solutions.onScrollStateChanged(solutions, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// A second idle scroll at the foot finds no further page, and the foot text turns to
		// 没有更多数据.
		idleUntil(() -> "没有更多数据".equals(text(history, R.id.load_more_tv)));

		// Tapping position 11 opens that prescription's detail, which shows its care note and four
		// drug rows.
		solutions.performItemClick(null, 11, 11);
		HistoryCaseDetailActivity detail = open(HistoryCaseDetailActivity.class, shadowOf(history).getNextStartedActivity());
		assertEquals("饭后温服，忌生冷油腻。", text(detail, R.id.pharmacy_careful));
		assertEquals(4, ((ListView) detail.findViewById(R.id.history_case_detail_lv)).getAdapter().getCount());
	}

	@Test
	public void leavingWithAPrescriptionInProgressAsksFirst() {
		logIn();
		DoctorInterrogationActivity a = openConsultation();
		prescribeTab(a);
		((EditText) a.findViewById(R.id.prescribe_pharmacy_careful)).setText("忌生冷");
		a.findViewById(R.id.open_left_menu).performClick();
		// Typing into the care field counts as work in progress: the menu button asks first, and
		// declining keeps the activity open.
		confirm("是否放弃正在编辑的方案", false);
		assertFalse(a.isFinishing());
		// The back key asks the same question; accepting finishes the activity with result code
		// 8989.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm("是否放弃正在编辑的方案", true);
		assertTrue(a.isFinishing());
		assertEquals(8989, shadowOf(a).getResultCode());
	}
}
