/*
 * Checks what LoginUtils writes to the local database after doctor 1 logs in. getMessageRecords
 * stores conversations and messages, and getAllDrugsInfo stores the drug list, which must not be
 * rewritten when the server answers that nothing is newer. The tests replace LoginUtils' static
 * userManager and chatManager fields with subclasses that record or delay calls, so they can
 * observe and reorder steps inside the sync. Each test logs in through loginDoctor1 and waits for
 * isLogin before starting a sync.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.db.DrugsDBService;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.manager.ChatManager;
import cn.mivevex.doctor.manager.JoinActivityManager;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DrugList;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.LoginUtils;
import cn.mivevex.doctor.utils.SpUtils;

public class LoginSyncTest extends AppTestBase {

	private Context app;
	private MessageRecordsDBService records;
	private MessagesDBService messages;

	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		// Both services are created fresh before each test, on the application context.
		records = new MessageRecordsDBService(app);
		messages = new MessagesDBService(app);
	}

	@Test
	public void syncStoresConversationsMessagesAndDrugsOnce() throws Exception {
		// The drug sync's requests, seen through the UserManager that LoginUtils uses: the order sent and the answer code.
		List<Integer> ordersSent = new ArrayList<>();
		List<Integer> answers = new ArrayList<>();
		// Wraps the drug-file request to record each order value sent and each answer code, using
		// -1 for an error, while passing answers on unchanged.
		LoginUtils.userManager = new UserManager(app) {
			@Override
			public void updateDrugFile(int order, IRequestListener listener) {
				ordersSent.add(order);
				super.updateDrugFile(order, new IRequestListener() {
					@Override
					public void onSuccess(String result) {
						// Forwards to LoginUtils' listener before recording the code, so answers
						// grows only after that listener has run.
						listener.onSuccess(result);
						try {
							answers.add(new JSONObject(result).getInt("code"));
						} catch (JSONException e) {
							throw new AssertionError(e);
						}
					}

					@Override
					public boolean onError(String msg) {
						answers.add(-1);
						return listener.onError(msg);
					}
				});
			}
		};
		loginDoctor1();

		LoginUtils.getMessageRecords(app, 1);
		// Reaching 11 stored messages is the signal that the message sync has finished.
		idleUntil(() -> messages.count(Message.class) == 11);
		// Sorted by time with the flag true, limited to 10 rows from offset 0.
		List<MessageRecords> list = records.findAll(MessageRecords.class, 1, "time", true, 10, 0);
		assertEquals(List.of(104, 102, 101, 103), customerIds(list));
		assertEquals(List.of(2, 2, 2, 1), unreadCounts(list));
		// The remark name from the server is kept on the conversation record.
		assertEquals("张伟(胃病)", list.get(2).getRemarkName());
		List<Message> chat = messages.findAll(Message.class, 1, 101, "time", true, 10, 0);
		assertEquals(List.of(7, 6, 5, 4), messageIds(chat));
		assertEquals("张伟", chat.get(0).getCustomerName());
		assertEquals(1, chat.get(0).getState());

		DrugsDBService drugs = new DrugsDBService(app);
		LoginUtils.getAllDrugsInfo(app);
		// First drug sync: waits until the table exists with all 9 rows, and the saved norder then
		// becomes 3.
		idleUntil(() -> drugs.isExist(DrugList.class) && drugs.findAll(DrugList.class).size() == 9);
		assertEquals(3, SpUtils.getInt(app, "norder", 0));

		LoginUtils.getAllDrugsInfo(app);
		// The second sync sends the saved order 3; the server's answer of 1007 must leave the
		// table and norder unchanged.
		idleUntil(() -> answers.size() == 2);
		assertEquals(List.of(0, 3), ordersSent);
		assertEquals(List.of(0, 1007), answers);
		Thread.sleep(300); // a wrongly started table rewrite would run on its own thread by now
		assertEquals(9, drugs.findAll(DrugList.class).size());
		assertEquals(3, SpUtils.getInt(app, "norder", 0));
	}

	@Test
	public void offlineMessagesAddToTheUnreadCountsKeptLocally() {
		// An earlier session stored messages 1-5 and the doctor has read both conversations.
		records.insert(record(101));
		records.insert(record(103));
		// Each row is id, customer and send direction; the time is set equal to the id.
		int[][] earlier = {{1, 103, 2}, {2, 103, 1}, {3, 103, 2}, {4, 101, 2}, {5, 101, 1}};
		for (int[] m : earlier) {
			Message message = new Message();
			message.setId(m[0]);
			message.setDoctorId(1);
			message.setCustomerId(m[1]);
			message.setSendDirection(m[2]);
			message.setTime((long) m[0]);
			messages.insert(message);
		}
		loginDoctor1();

		LoginUtils.getMessageRecords(app, 1);
		// 5 kept messages plus 6 from the server make the 11 to wait for.
		idleUntil(() -> messages.count(Message.class) == 11);
		// 101: kept 0 plus the patient's new messages 6 and 7; 103: kept 0 although the server counts 1.
		assertEquals(2, records.findById(MessageRecords.class, 1, 101).getUnReadMessageCount());
		assertEquals(0, records.findById(MessageRecords.class, 1, 103).getUnReadMessageCount());
		assertEquals(List.of(7, 6, 5, 4), messageIds(messages.findAll(Message.class, 1, 101, "time", true, 10, 0)));
	}

	@Test
	public void messageOfAPatientWithoutAConversationIsStored() {
		loginDoctor1();
		// The doctor takes free case 201 (patient 106) after the conversations came and before the messages are asked.
		ChatManager plain = new ChatManager(app);
		// Before the message list is fetched, this manager has the doctor take case 201 of patient
		// 106, and it sends the real request only if that succeeds; this gives a message from a
		// patient who has no conversation record.
		LoginUtils.chatManager = new ChatManager(app) {
			@Override
			public void getMessageList(int id, int isNew, int pageNO, int pageSize, IRequestListener callBack) {
				new JoinActivityManager(app).admissionsCase(2, 1, 106, 201, new IRequestListener() {
					@Override
					public void onSuccess(String result) {
						plain.getMessageList(id, isNew, pageNO, pageSize, callBack);
					}

					@Override
					public boolean onError(String msg) {
						throw new AssertionError(msg);
					}
				});
			}
		};
		LoginUtils.getMessageRecords(app, 1);
		// 12 messages instead of 11, the extra one being patient 106's.
		idleUntil(() -> messages.count(Message.class) == 12);
		Message taken = messages.findAll(Message.class, 1, 106, "time", true, 10, 0).get(0);
		assertEquals(1, taken.getState());
		// The conversation count stays at 4, so the new patient's message is stored without adding
		// a record.
		assertEquals(4, records.count(MessageRecords.class, 1));
	}

	private void loginDoctor1() {
		// Saves the credentials in preferences and then calls LoginUtils.login, which reads none
		// itself here.
		SpUtils.putString(app, "username", "13800000001");
		SpUtils.putString(app, "password", "123456");
		LoginUtils.login(app);
		idleUntil(() -> IDRApplication.getInstance().isLogin());
	}

	private static MessageRecords record(int customerId) {
		// A bare record for doctor 1 with time 0, standing for a conversation kept from an earlier
		// session.
		MessageRecords r = new MessageRecords();
		r.setDoctorId(1);
		r.setCustomerId(customerId);
		r.setTime(0L);
		return r;
	}

	private static List<Integer> customerIds(List<MessageRecords> list) {
		List<Integer> ids = new ArrayList<>();
		list.forEach(r -> ids.add(r.getCustomerId()));
		return ids;
	}

	private static List<Integer> unreadCounts(List<MessageRecords> list) {
		List<Integer> counts = new ArrayList<>();
		list.forEach(r -> counts.add(r.getUnReadMessageCount()));
		return counts;
	}

	private static List<Integer> messageIds(List<Message> list) {
		List<Integer> ids = new ArrayList<>();
		list.forEach(m -> ids.add(m.getId()));
		return ids;
	}
}
