/*
 * Wraps the shared DbUtils from DbUtilsHelper for drug list storage: table creation and checks,
 * bulk save, listing and keyword search, and deletes. Each call catches DbException, prints its
 * stack trace and returns null, false or nothing instead of throwing, so callers must check
 * results.
 */
package cn.mivevex.doctor.db;

import android.content.Context;

import cn.mivevex.doctor.mode.DrugList;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class DrugsDBService {
	
	private DbUtils db;
	
	public DrugsDBService(Context context) {
		db = DbUtilsHelper.getDb(context);
	}
	
	public void createTable(Class<?> t){
		try {
			db.createTableIfNotExist(t);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public void insert(List<DrugList> allDrugList){
		try {
			db.saveAll(allDrugList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public List<DrugList> findAll(Class<?> t){
		List<DrugList> drugsList = null;
		try {
			// Passing true to orderBy sorts power descending, so the highest power comes first.
			drugsList = db.findAll(Selector.from(t).orderBy("power", true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return drugsList;
	}
	
	public List<DrugList> findAll(Class<?> t, String spy,String spingyin,String sname, String content){
		List<DrugList> drugsList = null;
		try {
			// A row matches when any of the three caller-named columns contains content;
			// '%'+content+'%' builds a String, so content "abc" gives %abc% and null gives %null%.
			drugsList = db.findAll(Selector.from(t).where(spingyin, "LIKE", '%'+content+'%').or(spy, "LIKE", '%'+content+'%').or(sname, "LIKE", '%'+content+'%').orderBy("power", true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return drugsList;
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
	
}
