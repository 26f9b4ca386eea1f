/*
 * Exercises the SQLite services directly, with rows built in code, on the query shapes the screens
 * use. These are paged chat history, conversation paging, name search, stale-info and unread
 * filters, and drug lookup. Each test creates its table before inserting. Every query is compared,
 * in order, by the ids of the rows it returns, through the ids helper.
 */
package cn.mivevex.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.mivevex.doctor.db.DrugsDBService;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.DrugList;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;

/** The db/ services' queries as MsgPager, DoctorChatFragment, LoginUtils, HomeActivity and UpdateCaseActivity use them. */
public class DbServicesTest extends AppTestBase {

	/**
	 * One day in milliseconds, used for the last-update times in the conversation test.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@Test
	public void chatPagesNewestFirstAndASentMessageGetsItsServerIdLater() {
		MessagesDBService db = new MessagesDBService(RuntimeEnvironment.getApplication());
		db.createTable(Message.class);
		// Doctor 1 and customer 101 get 25 messages with times 1001 to 1025. The two rows after
		// them belong to another customer and another doctor, so they must not appear in the 101
		// pages.
		for (int id = 1; id <= 25; id++) {
			db.insert(message(id, 1, 101, 1000L + id));
		}
		db.insert(message(26, 1, 102, 2000L));
		db.insert(message(30, 3, 105, 3000L));

		// DoctorChatFragment: limit 10, offset counts pages.
		assertEquals(List.of(25, 24, 23, 22, 21, 20, 19, 18, 17, 16), ids(db.findAll(Message.class, 1, 101, "time", true, 10, 0), Message::getId));
		// With descending time, offset 20 skips the 20 newest of the 25 rows, leaving ids 5 down
		// to 1.
		assertEquals(List.of(5, 4, 3, 2, 1), ids(db.findAll(Message.class, 1, 101, "time", true, 10, 20), Message::getId));
		// The maximum runs over every doctor's rows, so the other doctor's id 30 wins.
		assertEquals(30, db.findMaxMessageId(Message.class));
		// findByMessageId answers whether a row with that id exists: 7 is stored and 31 is not
		// yet.
		assertTrue(db.findByMessageId(Message.class, 7));
		assertFalse(db.findByMessageId(Message.class, 31));

		// Two messages are being sent: both are stored with id 0 until the server answers.
		db.insert(message(0, 1, 101, 5000L));
		// Both rows with id 0 are kept, since 27 plus 2 gives the 29 below.
		db.insert(message(0, 1, 101, 5001L));
		assertEquals(29, db.count(Message.class));
		// The Long argument looks the row up by its time, 5000, because both unsent rows share id
		// 0.
		Message sent = db.findById(Message.class, 1, Long.valueOf(5000L));
		sent.setState(1);
		sent.setId(31);
		// The count stays 29 after the id change, so update rewrote the row in place. The other
		// unsent row keeps id 0.
		db.update(sent);
		assertEquals(29, db.count(Message.class));
		assertEquals(5000L, (long) db.findById(Message.class, 1, 31).getTime());
		assertEquals(1, db.findById(Message.class, 1, 31).getState());
		assertEquals(0, db.findById(Message.class, 1, Long.valueOf(5001L)).getId());
		// The new server id 31 is now the table's maximum.
		assertEquals(31, db.findMaxMessageId(Message.class));
	}

	@Test
	public void conversationListSearchUnreadAndStaleQueries() {
		MessageRecordsDBService db = new MessageRecordsDBService(RuntimeEnvironment.getApplication());
		db.createTable(MessageRecords.class);
		long now = System.currentTimeMillis();
		// Times 300, 200, 100 and 400 set the order. The last-update times put only customer 101
		// more than a day back, with 102 at 23 hours. Unread counts of 2, 0 and 1 decide the badge
		// set.
		db.insert(record(1, 101, "张伟", "老张", 300L, 2, now - 2 * DAY));
		db.insert(record(1, 102, "刘芳", "", 200L, 0, now - 23 * 60 * 60 * 1000L));
		db.insert(record(1, 103, "陈强", "", 100L, 1, now));
		db.insert(record(3, 105, "黄磊", "老黄", 400L, 5, now - 3 * DAY));

		// MsgPager: newest first, limit rows from a row offset, count of the doctor's rows.
		assertEquals(List.of(101, 102), ids(db.findAll(MessageRecords.class, 1, "time", true, 2, 0), MessageRecords::getCustomerId));
		// Limit 2 at row offset 0 gives 101 then 102 by descending time. Offset 2 leaves only 103,
		// and doctor 3's row never appears.
		assertEquals(List.of(103), ids(db.findAll(MessageRecords.class, 1, "time", true, 2, 2), MessageRecords::getCustomerId));
		assertEquals(3, db.count(MessageRecords.class, 1));
		// MsgPager search: part of the name or of the remark name.
		assertEquals(List.of(101), ids(db.findAll(MessageRecords.class, 1, "name", "伟", "remarkName"), MessageRecords::getCustomerId));
		// A match in the remark name alone finds the same row.
		assertEquals(List.of(101), ids(db.findAll(MessageRecords.class, 1, "name", "老张", "remarkName"), MessageRecords::getCustomerId));
		// Doctor 3's patient stays out even though the name matches.
		assertEquals(List.of(), ids(db.findAll(MessageRecords.class, 1, "name", "磊", "remarkName"), MessageRecords::getCustomerId));
		// A fragment of the remark name is enough.
		assertEquals(List.of(101), ids(db.findAll(MessageRecords.class, 1, "name", "老", "remarkName"), MessageRecords::getCustomerId));
		// MsgPager.updateCustomerInfos: customer info fetched more than a day ago.
		assertEquals(List.of(101), ids(db.findUpdateCustomerInfos(MessageRecords.class, 1, "lastUpdataTime"), MessageRecords::getCustomerId));
		// HomeActivity badge: unread conversations only; opening one (MsgPager.onItemClick) clears it in place.
		assertEquals(List.of(101, 103), ids(db.findAll(MessageRecords.class, 1), MessageRecords::getCustomerId));
		// Clearing the count and updating drops 101 from the unread query while the row count
		// stays 3, so the row is changed in place.
		MessageRecords opened = db.findById(MessageRecords.class, 1, 101);
		opened.setUnReadMessageCount(0);
		db.update(opened);
		assertEquals(List.of(103), ids(db.findAll(MessageRecords.class, 1), MessageRecords::getCustomerId));
		assertEquals(3, db.count(MessageRecords.class, 1));
	}

	@Test
	public void drugSearchMatchesPinyinInitialsOrNameByPower() {
		// Gson's lenient parsing accepts the unquoted keys and single-quoted strings. The ids are
		// listed out of power order on purpose.
		List<DrugList> drugs = new Gson().fromJson("["
				+ "{id:21,name:'甘草',py:'gc',pingyin:'gancao',power:80},"
				+ "{id:46,name:'当归',py:'dg',pingyin:'danggui',power:75},"
				+ "{id:7,name:'黄芪',py:'hq',pingyin:'huangqi',power:95},"
				+ "{id:13,name:'党参',py:'ds',pingyin:'dangshen',power:90}]", new TypeToken<List<DrugList>>() {
				}.getType());
		DrugsDBService db = new DrugsDBService(RuntimeEnvironment.getApplication());
		db.createTable(DrugList.class);
		db.insert(drugs);

		// UpdateCaseActivity: the whole table, then what the typed text matches.
		assertEquals(List.of(7, 13, 21, 46), ids(db.findAll(DrugList.class), DrugList::getId));
		// The whole table comes back by power from highest down: 95, 90, 80, 75 gives 7, 13, 21,
		// 46. Here "dang" matches the full pinyin of two drugs, returned 13 then 46 by power.
		assertEquals(List.of(13, 46), ids(db.findAll(DrugList.class, "py", "pingyin", "name", "dang"), DrugList::getId));
		// Initials match through the py column.
		assertEquals(List.of(7), ids(db.findAll(DrugList.class, "py", "pingyin", "name", "hq"), DrugList::getId));
		// A Chinese character matches through the name column.
		assertEquals(List.of(21), ids(db.findAll(DrugList.class, "py", "pingyin", "name", "草"), DrugList::getId));
	}

	/**
	 * Only id, doctor, customer and time are set; every other field keeps its default.
	 */
	private static Message message(int id, int doctorId, int customerId, long time) {
		Message m = new Message();
		m.setId(id);
		m.setDoctorId(doctorId);
		m.setCustomerId(customerId);
		m.setTime(time);
		return m;
	}

	private static MessageRecords record(int doctorId, int customerId, String name, String remark, long time, int unread,
			long lastUpdate) {
		MessageRecords r = new MessageRecords();
		r.setDoctorId(doctorId);
		r.setCustomerId(customerId);
		r.setName(name);
		r.setRemarkName(remark);
		r.setTime(time);
		r.setUnReadMessageCount(unread);
		r.setLastUpdataTime(lastUpdate);
		return r;
	}

	/**
	 * Maps each row through the getter and keeps the query's order, so the asserts check ordering
	 * too.
	 */
	private static <T> List<Integer> ids(List<T> rows, Function<T, Integer> id) {
		List<Integer> ids = new ArrayList<>();
		rows.forEach(r -> ids.add(id.apply(r)));
		return ids;
	}
}
