/*
 * Covers the doctor's money screens against the local backend. It tests the account's balance,
 * bank card and withdrawal history, withdrawing and its input checks, and the bill list with
 * paging and pull to refresh. It also tests bills opened from a chat and refunds from a bill's
 * detail. Screens are reached as a user would reach them: a click records an Intent, start
 * rebuilds the next activity from it, and back hands the detail's result to the list. Waits use
 * idleUntil on visible state, and offline makes one page load fail so the retry on the next scroll
 * can be checked.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.DoctorBillInfo;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.view.DoctorAccountActivity;
import cn.mivevex.doctor.view.DoctorBillActivity;
import cn.mivevex.doctor.view.DoctorBillDetailActivity;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.LoginActivity;

public class FinanceTest extends AppTestBase {

	/** Home › 我的账户, once the balance and the first page of withdrawals have arrived. */
	private DoctorAccountActivity openAccount() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idleUntil(() -> true);
		home.findViewById(R.id.doctor_account).performClick();
		DoctorAccountActivity account = start(home, DoctorAccountActivity.class);
		// A filled balance together with no loading dialog marks that the screen's loads have
		// finished.
		idleUntil(() -> text(account, R.id.doctor_account_user_money).length() > 0 && !loading());
		return account;
	}

	/** Account › 账单, once the first page has arrived. */
	private DoctorBillActivity openBills(Activity from) {
		DoctorBillActivity bills = start(from, DoctorBillActivity.class);
		ListView list = bills.findViewById(R.id.doctor_bill);
		idleUntil(() -> list.getAdapter() != null);
		return bills;
	}

	private static <T extends Activity> T start(Activity from, Class<T> type) {
		// Takes, and so consumes, the next recorded intent. It checks the target screen, then
		// builds that screen from the intent so its extras reach onCreate.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static boolean loading() {
		// The app's loading dialog serves as the sign that a request is in flight.
		return DialogUtil.isDialogShowing();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list's data rows (without the pull header and the load-more footer). */
	private static int rows(ListView list) {
		// Subtracts the pull header and load-more footer that the adapter counts, so an empty list
		// gives 0.
		return list.getAdapter().getCount() - 2;
	}

	private static View row(ListView list, int index) {
		// Index 0 maps to adapter position 1, past the header. A fresh view is built on each call,
		// so it always reflects the adapter's current data.
		return list.getAdapter().getView(index + 1, null, list);
	}

	/** Scrolls to the end and lets the scroll settle, which asks the list for more. */
	private static void scrollToEnd(ListView list) {
		// Scrolls half a list height at a time until the footer, the adapter's last position, is
		// visible. It then calls the idle callback directly, which requires the list itself to
		// implement OnScrollListener.
		while (list.getLastVisiblePosition() < list.getAdapter().getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
		}
		((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Scrolls back to the top, then drags the list down past its header and lets go. */
	private static void pullDown(ListView list) {
		// Returns to position 0 first so the header sits at the top, where a pull can start.
		while (list.getFirstVisiblePosition() > 0) {
			list.scrollListBy(-list.getHeight() / 2);
		}
		long t = SystemClock.uptimeMillis();
		// Touches down at y 10, moves to 400 and then 900, and lifts at 900: a long drag, so the
		// release asks for a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	private static void confirm(boolean yes) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Acts on the app's two-button dialog shown last: the right button confirms and the left
		// one cancels.
		dialog.findViewById(yes ? R.id.mivevex_dialog_nea_rightbutton : R.id.mivevex_dialog_nea_leftbutton).performClick();
	}

	/** The bill row with this id, opened in the detail screen. */
	private static DoctorBillDetailActivity openBill(DoctorBillActivity bills, int billId) {
		ListView list = bills.findViewById(R.id.doctor_bill);
		// Starts at 1 to skip the header and walks forward until the bill id matches. An id
		// missing from the list runs past the data rows and fails.
		int position = 1;
		while (((DoctorBillInfo.FinanceInfos) list.getItemAtPosition(position)).id != billId) {
			position++;
		}
		// Passing a null view still calls the item listener with this position and id.
		list.performItemClick(null, position, position);
		return start(bills, DoctorBillDetailActivity.class);
	}

	/** Leaves the detail screen with its back arrow and hands its result to the list. */
	private static void back(DoctorBillActivity bills, DoctorBillDetailActivity detail) {
		detail.findViewById(R.id.open_left_menu).performClick();
		// Reads the result the back arrow set and delivers it to the list screen. Separately built
		// Robolectric activities do not pass results between themselves.
		Intent result = shadowOf(detail).getResultIntent();
		shadowOf(bills).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), result);
	}

	@Test
	public void accountShowsBalanceCardAndWithdrawals() {
		logIn();
		DoctorAccountActivity account = openAccount();
		assertEquals("￥1260.5", text(account, R.id.doctor_account_user_money));
		assertEquals("￥200.0", text(account, R.id.doctor_account_no_user_money));
		assertEquals("中国工商银行", text(account, R.id.doctor_bank_name));
		assertEquals("尾号3445", text(account, R.id.doctor_bank_number));
		ListView records = account.findViewById(R.id.doctor_account_record_listview);
		idleUntil(() -> records.getAdapter() != null);
		// The first page of withdrawals holds ten rows.
		assertEquals(10, rows(records));
		View first = row(records, 0);
		assertEquals("转账到中国工商银行", text(first, R.id.item_pay_to));
		assertEquals("-200.0", text(first, R.id.item_pay_money));
		assertEquals("审核中", text(first, R.id.item_pay_state));

		offline(() -> scrollToEnd(records)); // page 2 fails, and comes on the next scroll
		scrollToEnd(records);
		// Page 2 brings one more row, 11 in all, after which the footer reports no more data.
		idleUntil(() -> rows(records) == 11);
		assertEquals("没有更多数据", text(account, R.id.load_more_tv));
	}

	@Test
	public void withdrawReloadsBalanceAndHistory() {
		logIn();
		DoctorAccountActivity account = openAccount();
		ListView records = account.findViewById(R.id.doctor_account_record_listview);
		idleUntil(() -> records.getAdapter() != null);
		((EditText) account.findViewById(R.id.doctor_account_Cash_money_et)).setText("100");
		account.findViewById(R.id.doctor_account_Cash_money_bt).performClick();
		// Withdrawing 100 lowers the available balance from 1260.5 to 1160.5.
		idleUntil(() -> text(account, R.id.doctor_account_user_money).equals("￥1160.5"));
		// The pending amount grows by the same 100: 200 + 100 = 300.
		assertEquals("￥300.0", text(account, R.id.doctor_account_no_user_money));
		EditText amount = account.findViewById(R.id.doctor_account_Cash_money_et);
		// The box is emptied, and its hint restates the new available amount.
		assertEquals("", amount.getText().toString());
		assertEquals("您还可以申请现金1160.5元", amount.getHint().toString());
		// The history reloads from page one, so the new withdrawal is row 0 and the earlier 200
		// moves to row 1.
		idleUntil(() -> text(row(records, 0), R.id.item_pay_money).equals("-100.0"));
		assertEquals("审核中", text(row(records, 0), R.id.item_pay_state));
		assertEquals("-200.0", text(row(records, 1), R.id.item_pay_money));
	}

	@Test
	public void withdrawChecksAndDoctorWithoutCard() {
		logIn();
		synchronized (server) { // the stand-in answers nothing meanwhile: a tap before the account info has arrived
			DoctorAccountActivity early = Robolectric.buildActivity(DoctorAccountActivity.class).setup().get();
			((EditText) early.findViewById(R.id.doctor_account_Cash_money_et)).setText("100");
			// Nothing is asserted on this early screen; it only has to survive the tap.
			early.findViewById(R.id.doctor_account_Cash_money_bt).performClick();
		}
		DoctorAccountActivity account = openAccount();
		EditText amount = account.findViewById(R.id.doctor_account_Cash_money_et);
		View withdraw = account.findViewById(R.id.doctor_account_Cash_money_bt);
		// The checks run in order: empty input, then input that is not a number, then an amount
		// above the available 1260.5. The value 1260.51 is one cent over.
		withdraw.performClick();
		assertEquals("金额不能为空", Toasts.latest());
		amount.setText(".");
		withdraw.performClick();
		assertEquals("请输入正确的金额", Toasts.latest());
		amount.setText("1260.51");
		withdraw.performClick();
		assertEquals("提现金额不能大于可用余额", Toasts.latest());
		// Each rejection stops before any request shows the loading dialog.
		assertFalse(loading());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText("13800000003");
		((EditText) login.findViewById(R.id.login_password)).setText("654321");
		login.findViewById(R.id.login_button).performClick();
		// Besides the login screen finishing, the wait needs the second doctor's one conversation
		// to be stored, so the login's sync is over before the account opens.
		idleUntil(() -> login.isFinishing() && new MessageRecordsDBService(login).count(MessageRecords.class, 3) == 1);
		DoctorAccountActivity noCard = openAccount();
		assertEquals("￥300.0", text(noCard, R.id.doctor_account_user_money));
		assertEquals("您还未绑定银行卡", ((EditText) noCard.findViewById(R.id.doctor_account_Cash_money_et)).getHint().toString());
		// Without a card the withdraw button is not clickable and the withdraw area is hidden.
		assertFalse(noCard.findViewById(R.id.doctor_account_Cash_money_bt).isClickable());
		assertEquals(View.GONE, noCard.findViewById(R.id.withdraw_rl).getVisibility());
	}

	@Test
	public void billsRefreshAndLoadMore() {
		logIn();
		DoctorAccountActivity account = openAccount();
		// The save view on the account screen opens the bill list.
		account.findViewById(R.id.save).performClick();
		DoctorBillActivity bills = openBills(account);
		ListView list = bills.findViewById(R.id.doctor_bill);
		// Page 1 holds ten bills. Incomes show a plus sign and the service name; withdrawals show
		// a minus sign and the bank name.
		assertEquals(10, rows(list));
		View income = row(list, 0);
		assertEquals("杨丽-", text(income, R.id.bill_item_name));
		assertEquals("购买图文咨询(一周)", text(income, R.id.bill_item_service_name));
		assertEquals("+50.0", text(income, R.id.bill_item_money));
		assertEquals("服务中", text(income, R.id.bill_item_pay_state));
		View withdrawal = row(list, 3);
		assertEquals("提现-", text(withdrawal, R.id.bill_item_name));
		assertEquals("中国工商银行", text(withdrawal, R.id.bill_item_service_name));
		assertEquals("-200.0", text(withdrawal, R.id.bill_item_money));
		assertEquals("审核中", text(withdrawal, R.id.bill_item_pay_state));

		offline(() -> scrollToEnd(list)); // page 2 fails, and comes on the next scroll
		scrollToEnd(list);
		// Page 2 adds eight more, for 18 rows.
		idleUntil(() -> rows(list) == 18);
		assertEquals("没有更多数据", text(bills, R.id.load_more_tv));

		// A withdrawal made meanwhile shows after a pull to refresh, which starts again from page 1.
		((EditText) account.findViewById(R.id.doctor_account_Cash_money_et)).setText("100");
		// The withdrawal goes through the still-open account screen. Waiting on its balance
		// ensures the backend has it before the pull.
		account.findViewById(R.id.doctor_account_Cash_money_bt).performClick();
		idleUntil(() -> text(account, R.id.doctor_account_user_money).equals("￥1160.5"));
		// The refresh replaces the 18 rows with page 1 again, ten rows led by the new withdrawal,
		// and resets the footer text.
		pullDown(list);
		idleUntil(() -> rows(list) == 10);
		assertEquals("-100.0", text(row(list, 0), R.id.bill_item_money));
		assertEquals("上拉加载更多", text(bills, R.id.load_more_tv));
	}

	@Test
	public void chatOpensThePatientsBills() {
		logIn();
		Intent chat = new Intent(RuntimeEnvironment.getApplication(), DoctorInterrogationActivity.class);
		// The chat opens with this patient's customer id. The bill list it leads to holds only
		// that patient's two bills.
		chat.putExtra("customerId", 102);
		chat.putExtra("name", "刘芳");
		DoctorInterrogationActivity consultation = Robolectric.buildActivity(DoctorInterrogationActivity.class, chat).setup().get();
		idleUntil(() -> true);
		// In the chat, the send_withdraw view opens that patient's bills.
		consultation.findViewById(R.id.send_withdraw).performClick();
		DoctorBillActivity bills = openBills(consultation);
		ListView list = bills.findViewById(R.id.doctor_bill);
		assertEquals(2, rows(list));
		for (int i = 0; i < 2; i++) {
			assertEquals("刘芳-", text(row(list, i), R.id.bill_item_name));
		}
		assertEquals("申请退款", text(row(list, 0), R.id.bill_item_pay_state));
		assertEquals("拒绝退款", text(row(list, 1), R.id.bill_item_pay_state));
	}

	@Test
	public void refundsFromBillDetail() {
		logIn();
		DoctorAccountActivity account = openAccount();
		account.findViewById(R.id.save).performClick();
		DoctorBillActivity bills = openBills(account);
		ListView list = bills.findViewById(R.id.doctor_bill);
		MessagesDBService messages = new MessagesDBService(bills);
		MessageRecordsDBService records = new MessageRecordsDBService(bills);

		// Bill 2: 刘芳 asked for a refund; the doctor refuses it.
		DoctorBillDetailActivity asked = openBill(bills, 2);
		assertEquals("刘芳", text(asked, R.id.bill_detail_name));
		assertEquals("+50.0", text(asked, R.id.doctor_bill_detail_moey));
		assertEquals("支付宝", text(asked, R.id.pay_way));
		assertEquals("ZFB20260002", text(asked, R.id.strade_order_number));
		// A bill whose refund was requested shows an agree label on the right button, with a
		// refuse button beside it.
		assertEquals("同意退款", text(asked, R.id.pay_button_ok));
		asked.findViewById(R.id.pay_button_no).performClick();
		assertEquals("是否拒绝退款", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mivevex_dialog_message)).getText().toString());
		// Refusing asks first. confirm(true) presses the dialog's right button to go ahead.
		confirm(true);
		// The state label shows only once the backend has answered, and the button row goes away.
		idleUntil(() -> asked.findViewById(R.id.pay_state).getVisibility() == View.VISIBLE);
		assertEquals("拒绝退款", text(asked, R.id.pay_state));
		assertEquals(View.GONE, asked.findViewById(R.id.pay_button).getVisibility());
		// The refusal is also written into the chat: the newest message by id for customer 102
		// carries the refuse type, and the conversation row's last message and type follow it.
		assertEquals("refuse_refund", messages.findAll(Message.class, 1, 102, "id", true, 1, 0).get(0).getType());
		MessageRecords conversation = records.findById(MessageRecords.class, 1, 102);
		assertEquals("[拒绝退款]", conversation.getLastMessage());
		assertEquals("refuse_refund", conversation.getType());
		back(bills, asked);
		// Bill 2 is row 1, and it now shows the state handed back from the detail screen.
		assertEquals("拒绝退款", text(row(list, 1), R.id.bill_item_pay_state));

		// Bill 4: 杨丽 is in service; the doctor refunds on his own.
		DoctorBillDetailActivity paid = openBill(bills, 4);
		// A bill in service has no request to refuse, so only the right button is shown, labelled
		// for a refund the doctor starts.
		assertEquals("主动退款", text(paid, R.id.pay_button_ok));
		assertEquals(View.GONE, paid.findViewById(R.id.pay_button_no).getVisibility());
		paid.findViewById(R.id.pay_button_ok).performClick();
		confirm(true);
		idleUntil(() -> paid.findViewById(R.id.pay_state).getVisibility() == View.VISIBLE);
		assertEquals("退款中", text(paid, R.id.pay_state));
		// A refund the doctor starts is stored with its own message type, while the conversation's
		// last message reads as an agreed refund.
		assertEquals("initiative_refund", messages.findAll(Message.class, 1, 104, "id", true, 1, 0).get(0).getType());
		assertEquals("[同意退款]", records.findById(MessageRecords.class, 1, 104).getLastMessage());
		back(bills, paid);
		// Bill 4 is row 0 and now shows the agreed state.
		assertEquals("同意退款", text(row(list, 0), R.id.bill_item_pay_state));
	}

	@Test
	public void refundWaitsForItsConfirmDialog() {
		logIn();
		Intent chat = new Intent(RuntimeEnvironment.getApplication(), DoctorInterrogationActivity.class).putExtra("customerId", 102);
		DoctorInterrogationActivity consultation = Robolectric.buildActivity(DoctorInterrogationActivity.class, chat).setup().get();
		idleUntil(() -> true);
		consultation.findViewById(R.id.send_withdraw).performClick();
		DoctorBillActivity bills = openBills(consultation);
		DoctorBillDetailActivity asked = openBill(bills, 2);
		asked.findViewById(R.id.pay_button_ok).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancelling sends nothing. No newer dialog appears and the button row stays visible.
		confirm(false);
		idleUntil(() -> true);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, asked.findViewById(R.id.pay_button).getVisibility());

		// No conversation kept on this phone: neither the bill nor the open chat has one to update.
		new MessageRecordsDBService(bills).delete(MessageRecords.class, null);
		// After every conversation row is deleted, the refund still goes through and its message
		// is stored. Only the conversation update has nothing to change.
		asked.findViewById(R.id.pay_button_ok).performClick();
		confirm(true);
		idleUntil(() -> asked.findViewById(R.id.pay_state).getVisibility() == View.VISIBLE);
		assertEquals("退款中", text(asked, R.id.pay_state));
		// Agreeing to a patient's request is stored with a confirm type, distinct from the refuse
		// and doctor-started types above.
		assertEquals("confirm_refund", new MessagesDBService(bills).findAll(Message.class, 1, 102, "id", true, 1, 0).get(0).getType());
	}
}
