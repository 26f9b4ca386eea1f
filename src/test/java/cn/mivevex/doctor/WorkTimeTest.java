/*
 * Robolectric tests that drive the doctor's work-time screens the way a user would: the list
 * opened from home, the add screen with its date, weekday and time pickers, its refusal messages,
 * and swipe-to-delete. Each test first calls logIn from AppTestBase, then opens WorkTimeActivity
 * directly or through HomeActivity. Child screens are built from the intent the parent actually
 * started (next), and their result is handed back by hand (returnTo), so the list reloads as it
 * would on a device. The list and the toasts update only after the main looper runs, so checks
 * wait with idleUntil instead of reading at once.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.mivevex.doctor.view.AddWorkTimeActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.RepeatWorkTimeActivity;
import cn.mivevex.doctor.view.WorkTimeActivity;

public class WorkTimeTest extends AppTestBase {

	/**
	 * The list's starting rows, in the format built by rows: weekly rows come before dated ones. A
	 * slot that is not used gives empty text, so DATED_SEED, which has one slot, ends in two bars.
	 */
	private static final String WEEKLY_SEED = "每周一 每周三  每周五|08:00~11:30|14:00~17:00|";
	private static final String DATED_SEED = "2027年01月12日|18:00~20:00||";

	/**
	 * Rows appear only after the looper has run, so this waits until the list is filled. Tests
	 * that count rows can then rely on both seed rows being present.
	 */
	private WorkTimeActivity open() {
		logIn();
		WorkTimeActivity work = Robolectric.buildActivity(WorkTimeActivity.class).setup().get();
		idleUntil(() -> rows(work).size() > 0);
		return work;
	}

	/** Each row as "day|slot1|slot2|slot3". */
	private static List<String> rows(WorkTimeActivity work) {
		ListView list = work.findViewById(R.id.work_time_listview);
		List<String> rows = new ArrayList<>();
		// Before the adapter is set the loop ends at once, giving an empty list, so an idleUntil
		// poll keeps waiting instead of failing on null.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position, including
			// rows that are off screen, so the result does not depend on scrolling.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder s = new StringBuilder();
			for (int id : new int[] {R.id.work_time_item_day, R.id.work_time_item_time1, R.id.work_time_item_time2, R.id.work_time_item_time3}) {
				s.append(s.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
			}
			rows.add(s.toString());
		}
		return rows;
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the shadow's queue. A second call therefore
		// sees the next start, not this one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the started intent passes its extras and component on to the child, as a
		// real start would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Finishes the child screen and hands its result to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		// The child may finish only after the looper runs its save callback. Its result code and
		// intent are read once finishing is true and then delivered to the parent's
		// onActivityResult.
		idleUntil(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void pickTime(Activity add, int row, int hour, int minute) {
		add.findViewById(row).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker that the row click just opened is the latest dialog. Setting its time and
		// pressing the positive button fires the same listener a user's choice would.
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the listener's posted work, so the row label is set before the next pick or save.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks tomorrow and returns its row label. */
	private static String pickTomorrow(Activity add) {
		Calendar c = Calendar.getInstance();
		// Adding one day rolls over the month and year when needed. Calendar.MONTH counts from 0,
		// so the label adds 1: a MONTH of 0 prints as "01".
		c.add(Calendar.DAY_OF_MONTH, 1);
		add.findViewById(R.id.work_time_day_rl).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return String.format("%d年%02d月%02d日", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** Picks weekdays (0 = Monday) on the repeat screen and brings them back. */
	private static void pickWeekdays(Activity add, int... days) {
		add.findViewById(R.id.work_time_repeat_rl).performClick();
		RepeatWorkTimeActivity repeat = next(add, RepeatWorkTimeActivity.class);
		ListView week = repeat.findViewById(R.id.select_repeak_work_time);
		for (int day : days) {
			// Position and id are both the weekday index. Days 1 and 3 give the label "每周二 每周四 "
			// checked below.
			week.performItemClick(null, day, day);
		}
		repeat.findViewById(R.id.save).performClick();
		returnTo(add, repeat);
	}

	@Test
	public void homeOpensWeeklyThenDatedRows() {
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.doctor_work_time).performClick();
		WorkTimeActivity work = next(home, WorkTimeActivity.class);
		idleUntil(() -> rows(work).size() > 0);
		assertEquals(Arrays.asList(WEEKLY_SEED, DATED_SEED), rows(work));
	}

	@Test
	public void addedDatedAndWeeklyEntriesShowOnce() {
		WorkTimeActivity work = open();
		work.findViewById(R.id.save).performClick();
		AddWorkTimeActivity add = next(work, AddWorkTimeActivity.class);
		String day = pickTomorrow(add);
		pickTime(add, R.id.work_time_begin_rl_one, 20, 0);
		pickTime(add, R.id.work_time_over_rl_one, 21, 0);
		add.findViewById(R.id.add_work_time).performClick();
		pickTime(add, R.id.work_time_begin_rl_two, 21, 30);
		pickTime(add, R.id.work_time_over_rl_two, 22, 5);
		add.findViewById(R.id.save).performClick();
		returnTo(work, add);
		assertEquals("添加成功", Toasts.latest());
		String dated = day + "|20:00~21:00|21:30~22:05|";
		// The list reloads asynchronously, so this waits for the new row itself, not just a change
		// in count. The expected count of 3 is the 2 seed rows plus the new dated row.
		idleUntil(() -> rows(work).contains(dated));
		assertEquals(3, rows(work).size());

		work.findViewById(R.id.save).performClick();
		add = next(work, AddWorkTimeActivity.class);
		pickWeekdays(add, 1, 3);
		assertEquals("每周二 每周四 ", ((TextView) add.findViewById(R.id.work_time_repeat)).getText().toString());
		// Choosing weekdays turns the entry into a weekly one, so the date row is disabled.
		assertFalse(add.findViewById(R.id.work_time_day_rl).isEnabled());
		// A slot in the midnight hour keeps its time when the next picker opens.
		pickTime(add, R.id.work_time_begin_rl_one, 0, 30);
		pickTime(add, R.id.work_time_over_rl_one, 1, 0);
		add.findViewById(R.id.save).performClick();
		returnTo(work, add);
		idleUntil(() -> rows(work).size() != 3);
		List<String> rows = rows(work);
		assertEquals(4, rows.size());
		// The new weekly row sorts right after the seed weekly row and before the dated rows. Only
		// its first slot is filled, so it ends in two bars.
		assertEquals(Arrays.asList(WEEKLY_SEED, "每周二 每周四 |00:30~01:00||"), rows.subList(0, 2));
		// The dated row added earlier must appear once, not once more after the second reload.
		assertEquals(1, Collections.frequency(rows, dated));
	}

	@Test
	public void addRefusesNoDayEndBeforeStartOverlapAndFourthSlot() {
		WorkTimeActivity work = open();
		work.findViewById(R.id.save).performClick();
		AddWorkTimeActivity add = next(work, AddWorkTimeActivity.class);
		// No day has been picked yet, so this save is refused before any time is checked.
		add.findViewById(R.id.save).performClick();
		assertEquals("日期不能为空", Toasts.latest());

		pickTomorrow(add);
		pickTime(add, R.id.work_time_begin_rl_one, 10, 0);
		// The end time 09:00 is before the start time 10:00, so the next save is refused.
		pickTime(add, R.id.work_time_over_rl_one, 9, 0);
		add.findViewById(R.id.save).performClick();
		assertEquals("结束时间必须大于开始时间", Toasts.latest());

		// Choosing Monday (index 0) replaces the date and keeps the 10:00 start. Moving the end to
		// 11:00 gives 10:00~11:00, which falls inside the seed's Monday slot 08:00~11:30.
		pickWeekdays(add, 0);
		pickTime(add, R.id.work_time_over_rl_one, 11, 0);
		add.findViewById(R.id.save).performClick();
		// The overlap is found against the stored rows after the looper runs, so the check waits
		// for the toast.
		idleUntil(() -> "在诊时间10:00~11:00与已有的08:00~11:30重叠".equals(Toasts.latest()));
		assertFalse(add.isFinishing());

		// The form starts with one slot. The first two clicks add the second and third slots, and
		// the test expects the third click to be refused with the limit message.
		add.findViewById(R.id.add_work_time).performClick();
		add.findViewById(R.id.add_work_time).performClick();
		add.findViewById(R.id.add_work_time).performClick();
		assertEquals("最多只能添加3个时间段", Toasts.latest());
	}

	@Test
	public void swipeDeleteRemovesRowsUntilEmpty() {
		WorkTimeActivity work = open();
		ListView list = work.findViewById(R.id.work_time_listview);
		// Each pass deletes the top row. The value is what should remain afterwards: the dated
		// seed after the first pass, and nothing (null) after the second.
		for (String left : new String[] {DATED_SEED, null}) {
			// After the first deletion the remaining row moves up to child 0, so both passes swipe
			// the same position.
			View row = list.getChildAt(0);
			float y = row.getTop() + row.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			// Drags from 5 px inside the right edge to x = 5 in two moves over 150 ms. This is a
			// leftward swipe that opens the row's delete button.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, row.getWidth() / 2f, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 5, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, y, 0));
			ArrayList<View> buttons = new ArrayList<>();
			row.findViewsWithText(buttons, "删除", View.FIND_VIEWS_WITH_TEXT);
			// The row must be scrolled by exactly the button's width, so the button is fully shown
			// before it is clicked.
			assertEquals(buttons.get(0).getWidth(), row.getScrollX());
			buttons.get(0).performClick();
			idleUntil(() -> rows(work).size() == (left == null ? 0 : 1));
			assertEquals("删除成功", Toasts.latest());
			if (left != null) {
				assertEquals(Arrays.asList(left), rows(work));
			}
		}
		// A freshly built screen shows the stored state. With every row deleted it must show the
		// no-data panel, and the drawable is matched by the resource it was created from.
		WorkTimeActivity again = Robolectric.buildActivity(WorkTimeActivity.class).setup().get();
		idleUntil(() -> again.findViewById(R.id.no_data_rl).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.no_data_job_time, shadowOf(again.findViewById(R.id.no_data_iv).getBackground()).getCreatedFromResId());
	}
}
