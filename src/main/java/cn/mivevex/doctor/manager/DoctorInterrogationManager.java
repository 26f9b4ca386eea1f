/*
 * Wraps the doctor-side endpoints for prescriptions, service counts, cases, case traces, finances,
 * withdrawals and timelines. Each method fills a fresh RequestParams body and posts it through
 * NetworkService with the Context stored at construction. Nothing is returned, and each outcome
 * reaches the caller through the IRequestListener it passed. Several queries come in pairs that
 * build the same body for the same endpoint and differ only in calling postWithLoading or post, so
 * a change to one body should be mirrored in its twin. The finance-list pair also shares a -1
 * sentinel that drops the customer filter.
 */
package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;

import com.lidroid.xutils.http.RequestParams;

/**
 * 执行医生端服务的具体业务
 */
public class DoctorInterrogationManager {
	/**
	 * Held for the whole lifetime of the manager and handed to every NetworkService call below.
	 */
	private Context mContext;
	
	public DoctorInterrogationManager(Context context){
		this.mContext = context;
	}
	
	/**
	 * 查询医生开药方记录分页查询
	 * @param pageNO
	 * @param pageSize
	 * @param customerId
	 * @param callBack
	 */
	public void getSolutionList(int pageNO, int pageSize, int customerId, IRequestListener callBack){
		// Paging values go out as decimal text; for example, pageNO 2 and pageSize 20 become "2"
		// and "20". No range check is made here, so zero or negative values reach the server
		// unchanged.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getSolutionList", request, callBack);
	}
	
	/**
	 * 查询医生开药方记录分页查询(刷新)
	 * @param pageNO
	 * @param pageSize
	 * @param customerId
	 * @param callBack
	 */
	public void getSolutionListRefresh(int pageNO, int pageSize, int customerId, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getSolutionList", request, callBack);
	}
	
	/**
	 * 查询服务次数分页查询
	 * @param pageNO
	 * @param pageSize
	 * @param customerId
	 * @param callBack
	 */
	public void getServiceTimes(int pageNO, int pageSize, int customerId, IRequestListener callBack){
		// getServiceTimes has no post-only twin, so every call to it goes through postWithLoading.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getServiceTimes", request, callBack);
	}
	
	/**
	 * 保存方案
	 * @param serviceId
	 * @param customerId
	 * @param drugs
	 * @param nextConsultationTime
	 * @param attention
	 * @param enjoin
	 * @param recommendDrugType
	 * @param supportDrugType
	 * @param callBack
	 */
	public void addSolution(int serviceId, int customerId, String drugs,
			Long nextConsultationTime, String attention, String enjoin,String recommendDrugType,
			String supportDrugType,
			IRequestListener callBack){
		// The int arguments become decimal strings, while the String arguments are added exactly
		// as they arrive.
		RequestParams request = new RequestParams();
		request.addBodyParameter("serviceId", String.valueOf(serviceId));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("drugs", drugs);
		// Concatenating with "" turns the Long into text, so 86400000L becomes "86400000"; a null
		// Long becomes the text "null" instead of an omitted field.
		request.addBodyParameter("nextConsultationTime",  nextConsultationTime+"");
		request.addBodyParameter("attention", attention);
		request.addBodyParameter("enjoin", enjoin);
		request.addBodyParameter("recommendDrugType",  recommendDrugType);
		request.addBodyParameter("supportDrugType", supportDrugType);
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/addSolution", request, callBack);
	}

	/**
	 * 查询当前客户对应的病例列表
	 * @param pageNO
	 * @param pageSize
	 * @param customerId 客户id
	 * @param callBack
	 */
	public void getCaseList(int pageNO, int pageSize, int customerId,IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getCaseList", request, callBack);
	}

	/**
	 * 查询当前客户对应的病例列表(不显示加载框)
	 * @param pageNO
	 * @param pageSize
	 * @param customerId 客户id
	 * @param callBack
	 */
	public void getCaseListNoDialog(int pageNO, int pageSize, int customerId,IRequestListener callBack){
		// Same body and endpoint as getCaseList; only the call to post in place of postWithLoading
		// differs.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getCaseList", request, callBack);
	}
	
	/**
	 * 添加病例追踪记录
	 * @param customerId
	 * @param content
	 * @param callBack
	 */
	public void addCaseTrace(int customerId, String content, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("content", content);
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/addCaseTrace", request, callBack);
	}
	
	/**
	 * 医生追踪病例
	 * @param id
	 * @param content
	 * @param callBack
	 */
	public void updateCaseTrace(int id, String content, IRequestListener callBack){
		RequestParams request = new RequestParams();
		// The existing trace is identified here by its own id, not by customerId as in
		// addCaseTrace.
		request.addBodyParameter("id", String.valueOf(id));
		request.addBodyParameter("content", content);
		
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/updateCaseTrace", request, callBack);
	}
	
	
	/**
	 * 查询款项明细(没有参数)
	 * @param callBack
	 */
	public void getFinanceInfo(IRequestListener callBack){
		// This NetworkService overload takes no RequestParams, so the request carries no body
		// fields from this method.
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getFinanceInfo", callBack);
	}
	
	/**
	 * 查询款项明细(没有参数)(刷新使用)
	 * @param callBack
	 */
	public void getFinanceInfoRefresh(IRequestListener callBack){
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getFinanceInfo", callBack);
	}
	
	/**
	 * 查询款项明细(分页)
	 * @param pageNO
	 * @param pageSize
	 * @param customerId 为-1时不按客户查询
	 * @param callBack
	 */
	public void getFinanceList(int pageNO, int pageSize, int customerId, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		// -1 is the sentinel for all customers, and it leaves the customerId field out of the body
		// entirely. Any other value, 0 included, is sent; for example, 37 goes out as "37".
		if(customerId != -1){
			request.addBodyParameter("customerId", String.valueOf(customerId));
		}
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getFinanceList", request, callBack);
	}
	
	/**
	 * 查询款项明细(分页)(刷新使用)
	 * @param pageNO
	 * @param pageSize
	 * @param customerId 为-1时不按客户查询
	 * @param callBack
	 */
	public void getFinanceListRefresh(int pageNO, int pageSize, int customerId, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		// Same -1 rule as getFinanceList; the two must stay in step so that a refresh applies the
		// same filter as the first load.
		if(customerId != -1){
			request.addBodyParameter("customerId", String.valueOf(customerId));
		}
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getFinanceList", request, callBack);
	}
	
	/**
	 * 医生退款
	 * @param id
	 * @param state
	 * @param callBack
	 */
	public void refund(int id, int state, IRequestListener callBack){
		// Both id and state go out as decimal text, and this method makes no check on which state
		// values are accepted.
		RequestParams request = new RequestParams();
		request.addBodyParameter("id", String.valueOf(id));
		request.addBodyParameter("state", String.valueOf(state));
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/refund", request, callBack);
	}
	
	/**
	 * 请求病例
	 * @param customerId
	 * @param versionCode
	 * @param terminal
	 * @param callBack
	 */
	public void requestCase(int customerId, int versionCode, int terminal,IRequestListener callBack){
		// versionCode and terminal are forwarded as plain decimal ints, in the same form that
		// sendSolution uses.
		RequestParams request = new RequestParams();
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("versionCode", String.valueOf(versionCode));
		request.addBodyParameter("terminal", String.valueOf(terminal));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/requestCase", request, callBack);
	}
	
	/**
	 * 发送药方
	 * @param customerId
	 * @param solutionId
	 * @param callBack
	 */
	public void sendSolution(int customerId, int solutionId, int versionCode, int terminal,IRequestListener callBack){
		// Parameters are ordered customerId, solutionId, versionCode, terminal, so callers must
		// not reuse the argument order of requestCase, where versionCode directly follows
		// customerId.
		RequestParams request = new RequestParams();
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("versionCode", String.valueOf(versionCode));
		request.addBodyParameter("terminal", String.valueOf(terminal));
		request.addBodyParameter("solutionId", String.valueOf(solutionId));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/sendSolution", request, callBack);
	}

	/**
	 * 提现记录查询
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void getFinanceWithdrawList(int pageNO, int pageSize, IRequestListener callBack){
		// This paged query has no loading twin and calls post directly.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getFinanceWithdrawList", request, callBack);
	}
	
	/**
	 * 医生提现申请
	 * @param account
	 * @param accountKey
	 * @param money
	 * @param callBack
	 */
	public void withdraw(String account,String accountKey,double money,IRequestListener callBack){
		// account and accountKey are added as given, with no change.
		RequestParams request = new RequestParams();
		request.addBodyParameter("account", account);
		request.addBodyParameter("accountKey", accountKey);
		// String.valueOf on a double always keeps a decimal point and switches to exponent form
		// from 10^7 upward. For example, 50 becomes "50.0" and 12345678 becomes "1.2345678E7", and
		// the server receives that text.
		request.addBodyParameter("money", String.valueOf(money));
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/withdraw", request, callBack);
	}
	
	/**
	 * 查询时间轴(分页)
	 * @param pageNO
	 * @param pageSize
	 * @param customerId 查询的用户id
	 * @param callBack
	 */
	public void getTimelineInfos(int pageNO, int pageSize, int customerId, IRequestListener callBack){
		// customerId is always sent here; there is no -1 sentinel like the one in the finance
		// list.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getTimelineInfos", request, callBack);
	}
	
	/**
	 * 查询时间轴(分页)(刷新使用)
	 * @param pageNO
	 * @param pageSize
	 * @param customerId 查询的用户id
	 * @param callBack
	 */
	public void getTimelineInfosRefresh(int pageNO, int pageSize, int customerId, IRequestListener callBack){
		// Twin of getTimelineInfos with the same body, posted through post.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getTimelineInfos", request, callBack);
	}
}
