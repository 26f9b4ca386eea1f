/*
 * Issues the activity-config, free-inquiry case list and case-answer requests. Each method builds
 * a RequestParams body and posts it through NetworkService with the stored Context, and callers
 * receive results only through their IRequestListener. The case-list pair differs only in calling
 * postWithLoading or post.
 */
package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;

import com.lidroid.xutils.http.RequestParams;

/**
 * 参加活动相关接口
 */
public class JoinActivityManager {
	/**
	 * Stored once and reused for every request this manager sends.
	 */
	private Context mContext;
	
	public JoinActivityManager(Context context){
		this.mContext = context;
	}
	
	/**
	 * 查询活动配置列表
	 * @param config 为null时不传
	 * @param callBack
	 */
	public void getPromotionConfigList(Integer config,IRequestListener callBack){
		RequestParams request = new RequestParams();
		// config is sent only when non-null; null leaves the body empty, while 0 is sent as "0".
		if(config != null){
			request.addBodyParameter("config", config+"");
		}
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getPromotionConfigList", request, callBack);
	}

	
	/**
	 * 中医公社列表查询
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void queryFreeInquiryCases(int pageNO, int pageSize, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/queryFreeInquiryCases", request, callBack);
	}
	
	/**
	 * 中医公社列表查询(刷新)
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void queryFreeInquiryCasesRefresh(int pageNO, int pageSize, IRequestListener callBack){
		// Same body and endpoint as queryFreeInquiryCases.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/queryFreeInquiryCases", request, callBack);
	}
	
	
	/**
	 * 参与病例抢答
	 * @param terminal
	 * @param versionCode
	 * @param customerId
	 * @param caseMirrorId
	 * @param callBack
	 */
	public void admissionsCase(int terminal, int versionCode, int customerId, int caseMirrorId, IRequestListener callBack){
		RequestParams request = new RequestParams();
		
		// All four ints become decimal text; for example, caseMirrorId 15 is sent as "15".
		// customerId and caseMirrorId are always sent, with no sentinel that omits either.
		request.addBodyParameter("terminal", String.valueOf(terminal));
		request.addBodyParameter("versionCode", String.valueOf(versionCode));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("caseMirrorId", String.valueOf(caseMirrorId));
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/admissionsCase", request, callBack);
	}
}
