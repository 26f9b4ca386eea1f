/*
 * Drives the home screen under Robolectric after the base class logs a doctor in. The first test
 * checks the unread badge against the stored conversation counts and switches between the three
 * tabs. The second opens a screen from each tab and feeds that screen's result code back through
 * the shadow activity. Which tab is showing is judged by the visibility of a marker view, and each
 * wait goes through idleUntil so pending work runs before the asserts.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.fragment.HomeFragment;
import cn.mivevex.doctor.fragment.HomeMenuFragment;
import cn.mivevex.doctor.fragment.MeFragment;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.view.DoctorInquiryShare;
import cn.mivevex.doctor.view.DoctorInterrogationActivity;
import cn.mivevex.doctor.view.HomeActivity;
import cn.mivevex.doctor.view.LoginActivity;
import cn.mivevex.doctor.view.SettingActivity;

public class HomeActivityTest extends AppTestBase {

	private HomeActivity openHome() {
		// Logs in before the activity is built, so the home screen starts with a doctor already
		// set.
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idleUntil(() -> true);
		return home;
	}

	/** Whether the tab's fragment shows, told by a view that only that fragment holds. */
	private static boolean shown(HomeActivity home, Class<?> tab) {
		// HomeFragment maps to the doctor name, HomeMenuFragment to the conversation list, and any
		// other class, here MeFragment, to the settings entry.
		int id = tab == HomeFragment.class ? R.id.doctor_name : tab == HomeMenuFragment.class ? R.id.listview_Contact : R.id.setting;
		return home.findViewById(id).isShown();
	}

	@Test
	public void tabsSwitchAndBadgeCountsUnread() {
		HomeActivity home = openHome();
		// Reads doctor 1's conversations straight from the local database; the badge must show
		// their unread counts added up, e.g. rows with 2 and 1 unread give the text "3".
		List<MessageRecords> unread = new MessageRecordsDBService(home).findAll(MessageRecords.class, 1);
		int sum = unread.stream().mapToInt(MessageRecords::getUnReadMessageCount).sum();
		// Makes sure the fixture has unread messages, so the badge comparison below is not made
		// against zero.
		assertTrue(sum > 0);
		assertEquals(String.valueOf(sum), ((TextView) home.findViewById(R.id.msg_txt_Badge)).getText().toString());
		assertTrue(shown(home, HomeFragment.class));
		assertEquals("王明远", ((TextView) home.findViewById(R.id.doctor_name)).getText().toString());

		home.findViewById(R.id.message).performClick();
		// Waits for the new tab's marker view instead of asserting at once, so the fragment switch
		// has time to complete.
		idleUntil(() -> shown(home, HomeMenuFragment.class));
		assertFalse(shown(home, HomeFragment.class));
		home.findViewById(R.id.me).performClick();
		idleUntil(() -> shown(home, MeFragment.class));
		home.findViewById(R.id.home).performClick();
		idleUntil(() -> shown(home, HomeFragment.class));
	}

	@Test
	public void resultCodesRefreshHelpAndLogout() {
		HomeActivity home = openHome();
		home.findViewById(R.id.message).performClick();
		idleUntil(() -> shown(home, HomeMenuFragment.class));
		ListView conversations = home.findViewById(R.id.listview_Contact);
		// Waits for at least two rows, because the search below starts at row 1.
		idleUntil(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() > 1);
		// Skips row 0 and walks down to the first conversation with unread messages; the loop
		// relies on such a row existing.
		int row = 1;
		while (((MessageRecords) conversations.getAdapter().getItem(row)).getUnReadMessageCount() == 0) {
			row++;
		}
		// Position and id are both the row index, and the click must start the chat screen.
		conversations.performItemClick(null, row, row);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(DoctorInterrogationActivity.class.getName(), chat.getComponent().getClassName());
		// Returning UPDATE_FREE_CASES_DATA from the chat screen must reset that row's unread count
		// to 0 in the adapter.
		shadowOf(home).receiveResult(chat, Constants.UPDATE_FREE_CASES_DATA, null);
		assertEquals(0, ((MessageRecords) conversations.getAdapter().getItem(row)).getUnReadMessageCount());

		home.findViewById(R.id.home).performClick();
		idleUntil(() -> shown(home, HomeFragment.class));
		View help = home.findViewById(R.id.doctor_service_help);
		help.performClick();
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(DoctorInquiryShare.class.getName(), share.getComponent().getClassName());
		// The SERVICE_SHOW_HELP result must hide the help entry on the home tab.
		shadowOf(home).receiveResult(share, Constants.SERVICE_SHOW_HELP, null);
		assertEquals(View.GONE, help.getVisibility());

		home.findViewById(R.id.me).performClick();
		idleUntil(() -> shown(home, MeFragment.class));
		home.findViewById(R.id.setting).performClick();
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// The FINISH_HOME_ACTIVITY result must finish home and start the login screen.
		shadowOf(home).receiveResult(settings, Constants.FINISH_HOME_ACTIVITY, null);
		assertTrue(home.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
