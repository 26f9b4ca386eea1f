/*
 * Lazily builds one shared xUtils DbUtils for the "mivevex_doctor" database, version 3, which
 * every DB service obtains through getDb.
 */
package cn.mivevex.doctor.db;

import android.content.Context;

import cn.mivevex.doctor.app.IDRApplication;

import com.lidroid.xutils.DbUtils;

public class DbUtilsHelper {
	
	public static DbUtils db = null;

	public static DbUtils getDb(Context context){
		
		if(context == null) {
			context = IDRApplication.getInstance();
		}
		
		// The context passed on later calls is not used once db exists.
		if(db == null){
			DbUtils.DaoConfig config =  new DbUtils.DaoConfig(context);
			config.setDbName("mivevex_doctor");
			config.setDbVersion(3);
			db = DbUtils.create(config);
			db.configAllowTransaction(true);
		} else {
			db.configAllowTransaction(true);
		}
		return db;
	}
}
