/*
 * Persists chat messages in the shared DbUtils from DbUtilsHelper and reads them back by doctorId,
 * customerId, adminId, systemType, time or id. Paged readers take a page size and a row offset;
 * findMaxMessageId reports the highest stored id, 0 when nothing is found. Every method catches
 * DbException, prints its stack trace and returns null, false or 0, so callers cannot tell a
 * failure from no data.
 */
package cn.mivevex.doctor.db;

import android.content.Context;

import cn.mivevex.doctor.mode.Message;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class MessagesDBService {
	
	private DbUtils db;
	
	public MessagesDBService(Context context) {
		db = DbUtilsHelper.getDb(context);
	}
	
	public void createTable(Class<?> t){
		try {
			db.createTableIfNotExist(t);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void insert(List<Message> allMessageList){
		try {
			db.saveAll(allMessageList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	public void insert(Message message){
		try {
			db.save(message);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public List<Message> findAll(Class<?> t){
		List<Message> allMessageList = null;
		try {
			allMessageList = db.findAll(Selector.from(t));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return allMessageList;
	}
	/**
	 * 分页查找消息
	 * @param orderBy  排序
	 * @param orderType 升序降序
	 */
	public List<Message> findAll(Class<?> t, int doctorId,int customerId, String orderBy, boolean orderType, int pager, int pageIndex){
		List<Message> allMessageList = null;
		try {
			// Pages one doctor/customer conversation: orderType true sorts descending, and
			// pageIndex is a row offset, so pager 15 with pageIndex 30 yields rows 31 to 45.
			allMessageList = db.findAll(Selector.from(t).where("doctorId", "=", doctorId).and("customerId", "=", customerId).orderBy(orderBy, orderType).limit(pager).offset(pageIndex));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return allMessageList;
	}
	
	/**
	 * 分页查找系统消息
	 */
	public List<Message> findAllBySystemType(Class<?> t, int doctorId, int customerId, int adminId, String systemType, String orderBy, boolean orderType, int pager, int pageIndex){
		List<Message> allMessageList = null;
		try {
			// All four of doctorId, customerId, adminId and systemType must match; paging works
			// like the conversation query above.
			allMessageList = db.findAll(Selector.from(t).where("doctorId", "=", doctorId).and("customerId", "=", customerId).and("adminId", "=", adminId).and("systemType", "=", systemType).orderBy(orderBy, orderType).limit(pager).offset(pageIndex));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return allMessageList;
	}
	
	public Message findById(Class<?> t, int doctorId, Long time){
		Message message = null;
		try {
			// Returns just the first of any messages sharing this doctorId and time value.
			message = db.findFirst(Selector.from(t).where("doctorId", "=", doctorId).and("time", "=", time));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return message;
	}
	/**
	 * 按照messageId查找message
	 */
	public boolean findByMessageId(Class<?> t,int messageId){
		Message message = null;
		try {
			// Checks existence by id across all doctors; false comes back both when no row matches
			// and when the query throws.
			message = db.findFirst(Selector.from(t).where("id", "=", messageId));
			if(message!=null) return true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public Message findFirst(Class<?> t, int doctorId, int customerId){
		Message message = null;
		try {
			// With no orderBy, the row returned is whichever the database yields first, not
			// necessarily the newest.
			message = db.findFirst(Selector.from(t).where("doctorId", "=", doctorId).and("customerId", "=", customerId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return message;
	}
	public Message findById(Class<?> t, int doctorId,int id){
		Message message = null;
		try {
			// Matches id and doctorId together, so an id stored under another doctor gives null.
			message = db.findFirst(Selector.from(t).where("doctorId", "=", doctorId).and("id", "=", id));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Returns every message of the pair with no time filter, unlike the one-day check in
	 * MessageRecordsDBService.
	 */
	public List<Message> findUpdateDoctorInfo(Class<?> t, int doctorId,int customerId){
		List<Message> allMessageList = null;
		try {
			allMessageList = db.findAll(Selector.from(t).where("doctorId", "=", doctorId).and("customerId", "=", customerId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return allMessageList;
	}
	/**
	 * 获取最大消息id
	 */
	public int findMaxMessageId(Class<?> t){
		int maxMessageId = 0;
		try {
			// Sorting id descending and keeping one row yields the largest id, e.g. ids 3, 9 and 5
			// give 9; a null or empty result leaves 0.
			List<Message> tempList = db.findAll(Selector.from(t).orderBy("id", true).limit(1));
			if(tempList!=null&&tempList.size()!=0) {
				maxMessageId = tempList.get(0).getId();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return maxMessageId;
	}
	
	public void update(Message message){
		try {
			db.update(message);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void updateAll(List<Message> msgs,String bkname,String url){
		try {
			// bkname and url are passed to DbUtils as the names of the columns to write, so only
			// those two columns change for each message in msgs.
			db.updateAll(msgs, bkname, url);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public boolean isExist(Class<?> t){
		boolean result = false;
		try {
			result = db.tableIsExist(t);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void delete(Class<?> t, WhereBuilder builder){
		try {
			db.delete(t, builder);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	public void delete(Message message){
		try {
			db.delete(message);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public long count(Class<?> t){
		long count = 0;
		try {
			// Counts all rows of t for every doctor, unlike MessageRecordsDBService.count, which
			// filters by doctorId.
			count = db.count(t);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}
	
}
