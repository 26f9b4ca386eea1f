/*
 * Builds form-body requests for the comment endpoints and hands each one to NetworkService,
 * together with the Context given at construction. Every method turns its int arguments into
 * decimal strings with String.valueOf, adds them as body parameters and posts them to one fixed
 * endpoint. The methods return nothing, so results reach the caller only through the
 * IRequestListener it passed. The paired query methods send identical bodies to the same endpoint
 * and differ only in whether they call postWithLoading or post.
 */
package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;

import com.lidroid.xutils.http.RequestParams;

/**
 * 评论相关接口
 */
public class CommentManager {
	/**
	 * Kept for the life of the manager and passed to every NetworkService call below; the
	 * constructor stores it without checking for null.
	 */
	private Context mContext;
	
	public CommentManager(Context context){
		this.mContext = context;
	}

	/**
	 * 服务评价查询
	 * @param pageNO
	 * @param pageSize
	 * @param serviceId
	 * @param callBack
	 */
	public void getServiceComment(int pageNO, int pageSize, int serviceId, IRequestListener callBack){
		// A new RequestParams is built on each call, so fields from an earlier request never carry
		// over into the next body.
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("serviceId", String.valueOf(serviceId));
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getServiceComment", request, callBack);
	}
	
	/**
	 * 服务评价查询(刷新)
	 * @param pageNO
	 * @param pageSize
	 * @param serviceId
	 * @param callBack
	 */
	public void getServiceCommentRefresh(int pageNO, int pageSize, int serviceId, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("serviceId", String.valueOf(serviceId));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getServiceComment", request, callBack);
	}
	
	
	/**
	 * 查询全部评价
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void getAllComment(int pageNO, int pageSize, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getAllComment", request, callBack);
	}
	
	/**
	 * 查询全部评价(刷新)
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void getAllCommentRefresh(int pageNO, int pageSize, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getAllComment", request, callBack);
	}
	
	/**
	 * 添加追评
	 * @param commentId		评论Id
	 * @param customerId	用户ID
	 * @param content		追加内容
	 * @param callBack
	 */
	public void additionalComment(int commentId, int customerId, String content, IRequestListener callBack){
		// content is added as given, while the ids go through String.valueOf; for example,
		// commentId 42 is sent as "42".
		RequestParams request = new RequestParams();
		request.addBodyParameter("commentId", String.valueOf(commentId));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("content", content);
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/additionalComment", request, callBack);
	}
}
