/*
 * Stores and queries per-conversation message records through the shared DbUtils from
 * DbUtilsHelper, keyed by doctorId and customerId with optional systemType. Queries cover paging,
 * single lookups, keyword search, unread filtering and records whose update time is older than one
 * day. Every method catches DbException, prints it and returns null, false or 0, so a failure
 * looks like an empty result to callers.
 */
package cn.mivevex.doctor.db;

import android.content.Context;

import cn.mivevex.doctor.mode.MessageRecords;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class MessageRecordsDBService {
	
	private DbUtils db;
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000; the L suffix makes the product a long
	 * so it boxes to Long.
	 */
	private static final Long updateDoctorInfoTime = 24*60*60*1000L;
	
	public MessageRecordsDBService(Context context) {
		db = DbUtilsHelper.getDb(context);
	}
	
	public void createTable(Class<?> t){
		try {
			db.createTableIfNotExist(t);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The whole list goes through one saveAll call; a DbException is printed and not rethrown, so
	 * a failed save is silent to the caller.
	 */
	public void insert(List<MessageRecords> alMessageRecordsList){
		try {
			db.saveAll(alMessageRecordsList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	public void insert(MessageRecords messageRecords){
		try {
			db.save(messageRecords);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public List<MessageRecords> findAll(Class<?> t){
		List<MessageRecords> alMessageRecordsList = null;
		try {
			alMessageRecordsList = db.findAll(Selector.from(t));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return alMessageRecordsList;
	}
	/**
	 * @param orderBy  排序
	 * @param orderType 升序降序
	 */
	public List<MessageRecords> findAll(Class<?> t, int doctorId, String orderBy, boolean orderType, int pager, int pageIndex){
		List<MessageRecords> alMessageRecordsList = null;
		try {
			// orderType true sorts orderBy descending; offset gets pageIndex as a count of rows to
			// skip, so pager 20 with pageIndex 40 returns rows 41 to 60 of this doctor's records.
			alMessageRecordsList = db.findAll(Selector.from(t).where("doctorId", "=", doctorId).orderBy(orderBy, orderType).limit(pager).offset(pageIndex));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return alMessageRecordsList;
	}
	
	public MessageRecords findById(Class<?> t, int doctorId, int customerId){
		MessageRecords messageRecords = null;
		try {
			// Returns the first record for the doctor/customer pair, or null on DbException; with
			// no orderBy, which matching row comes first is left to the database.
			messageRecords = db.findFirst(Selector.from(t).where("doctorId", "=", doctorId).and("customerId", "=", customerId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return messageRecords;
	}
	
	public MessageRecords findByIdAndType(Class<?> t, int doctorId, int customerId, String systemType){
		MessageRecords messageRecords = null;
		try {
			// Adds systemType to the doctor/customer match, narrowing the lookup to records of
			// that type.
			messageRecords = db.findFirst(Selector.from(t).where("doctorId", "=", doctorId).and("customerId", "=", customerId).and("systemType", "=", systemType));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return messageRecords;
	}
	
	/**
	 * 查找距离上次更新超过24小时的一群事物
	 */
	public List<MessageRecords> findUpdateCustomerInfos(Class<?> t, int doctorId, String lastUpdataTime){
		List<MessageRecords> messageRecordList = null;
		try {
			// lastUpdataTime names the column to compare; rows whose value is below now minus
			// 86,400,000 match, e.g. at now = 100,000,000 the cutoff is 13,600,000.
			messageRecordList = db.findAll(Selector.from(t).where("doctorId", "=", doctorId).and(lastUpdataTime, "<", System.currentTimeMillis()-updateDoctorInfoTime));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return messageRecordList;
	}
	
	public void update(MessageRecords messageRecords){
		try {
			db.update(messageRecords);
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
	
	public long count(Class<?> t, int doctorId){
		long count = 0;
		try {
			// Counts every record of this doctor regardless of unread state; returns 0 on
			// DbException as well as when no rows match.
			count = db.count(Selector.from(t).where("doctorId", "=", doctorId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return count;
	}
	
/**
 * 根据对应字段查找
 * @param name  对应字段名称
 * @param content 查找字段
 * @param remarkName 查找字段
 */
	public List<MessageRecords> findAll(Class<?> t, int doctorId, String name, String content,String remarkName){
		List<MessageRecords> alMessageRecordsList = null;
		try {
			// content is wrapped as %content% and matched against the two caller-given columns; AND binds
			// tighter than OR, so doctorId is checked on both sides of the OR.
			alMessageRecordsList = db.findAll(Selector.from(t).where("doctorId", "=", doctorId).and(name, "LIKE",'%'+content+'%').or(remarkName, "LIKE",'%'+content+'%').and("doctorId", "=", doctorId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return alMessageRecordsList;
	}
/**
 * 查找用户未读消息对象
 */
	public List<MessageRecords> findAll(Class<?> t, int doctorId){
		List<MessageRecords> alMessageRecordsList = null;
		try {
			// Keeps only records whose unReadMessageCount is above 0, so counts of 0 or below are
			// left out.
			alMessageRecordsList = db.findAll(Selector.from(t).where("doctorId", "=", doctorId).and("unReadMessageCount", ">", 0));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return alMessageRecordsList;
	}
	
}
