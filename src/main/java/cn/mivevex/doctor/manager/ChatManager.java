package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;

import com.lidroid.xutils.http.RequestParams;

/**
 * 聊天相关接口
 */
public class ChatManager {
	private Context mContext;
	
	public ChatManager(Context context){
		this.mContext = context;
	}
	
	/**
	 * 聊天记录分页查询
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void getMessageRecords(int pageNO, int pageSize, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getMessageRecords", request, callBack);
	}
	
	/**
	 * 查询客户列表分页查询
	 * @param pageNO
	 * @param pageSize
	 * @param keyword
	 * @param callBack
	 */
	public void getCustomerList(int pageNO, int pageSize, String keyword, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("keyword", keyword);
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getCustomerList", request, callBack);
	}
	
	/**
	 * 查询客户列表分页查询(刷新)
	 * @param pageNO
	 * @param pageSize
	 * @param keyword
	 * @param callBack
	 */
	public void getCustomerListRefresh(int pageNO, int pageSize, String keyword, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		request.addBodyParameter("keyword", keyword);
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getCustomerList", request, callBack);
	}
	
	/**
	 * 查询消息列表分页查询
	 * @param customerId
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void getMessageList(int customerId, int pageNO, int pageSize, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getMessageList", request, callBack);
	}
	
	/**
	 * 查询消息列表分页查询(刷新使用)
	 * @param id
	 * @param isNew 1为查询新聊天，0为查询旧聊天
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void getMessageList(int id, int isNew, int pageNO, int pageSize, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("id", String.valueOf(id));
		request.addBodyParameter("isNew", String.valueOf(isNew));
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getMessageList", request, callBack);
	}
	
	/**
	 * 医生回复客户
	 * @param terminal			发送消息的方式,1-短信，2-微信,3-app
	 * @param customerId		客户Id
	 * @param recordContent		留言内容
	 * @param type				消息留言分类	1.文字	2.图片	3.语音	4.轮廓（特征）5.患者补充文字6.回访8.外链
	 * @param callBack
	 */
	public void sendMessage(int terminal, int versionCode, int customerId, String recordContent,
			String type, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("terminal", String.valueOf(terminal));
		request.addBodyParameter("versionCode", String.valueOf(versionCode));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("recordContent", recordContent);
		request.addBodyParameter("type", type);
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/sendMessage", request, callBack);
	}
	

	/**
	 * 医生回复客户
	 * @param terminal			发送消息的方式,1-短信，2-微信,3-app
	 * @param customerId		客户Id
	 * @param recordContent		留言内容
	 * @param type				消息留言分类	1.文字	2.图片	3.语音	4.轮廓（特征）5.患者补充文字6.回访8.外链
	 * @param imageWidth		图片宽度
	 * @param imageHeight		图片高度
	 * @param callBack
	 */
	public void sendImageMessage(int terminal, int versionCode, int customerId, String recordContent,
			String type, float imageWidth, float imageHeight,IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("terminal", String.valueOf(terminal));
		request.addBodyParameter("versionCode", String.valueOf(versionCode));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("recordContent", recordContent);
		request.addBodyParameter("type", type);
		request.addBodyParameter("imageWidth", String.valueOf(imageWidth));
		request.addBodyParameter("imageHeight", String.valueOf(imageHeight));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/sendMessage", request, callBack);
	}
	
	/**
	 * 医生回复客户
	 * @param terminal			发送消息的方式,1-短信，2-微信,3-app
	 * @param customerId		客户Id
	 * @param recordContent		留言内容
	 * @param type				消息留言分类	1.文字	2.图片	3.语音	4.轮廓（特征）5.患者补充文字6.回访8.外链
	 * @param voiceLength		语音长度
	 * @param callBack
	 */
	public void sendVoiceMessage(int terminal, int versionCode, int customerId, String recordContent,
			String type, float voiceLength,IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("terminal", String.valueOf(terminal));
		request.addBodyParameter("versionCode", String.valueOf(versionCode));
		request.addBodyParameter("customerId", String.valueOf(customerId));
		request.addBodyParameter("recordContent", recordContent);
		request.addBodyParameter("type", type);
		request.addBodyParameter("voiceLength", String.valueOf(voiceLength));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/sendMessage", request, callBack);
	}
	
	/**
	 * 客户信息批量查询(刷新客户列表最后一条信息和客户基本信息使用)
	 * @param idAndTimes
	 * @param callBack
	 */
	public void getCustomerInfoList(String idAndTimes, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("idAndTimes", idAndTimes);
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getCustomerInfoList", request, callBack);
	}

	/**
	 * 系统消息列表分页查询
	 * @param adminId
	 * @param systemType
	 * @param pageNO
	 * @param pageSize
	 * @param callBack
	 */
	public void getSystemMessageList(int adminId, String systemType, int pageNO, int pageSize, IRequestListener callBack){
		RequestParams request = new RequestParams();
		request.addBodyParameter("adminId", String.valueOf(adminId));
		request.addBodyParameter("systemType", systemType);
		request.addBodyParameter("pageNO", String.valueOf(pageNO));
		request.addBodyParameter("pageSize", String.valueOf(pageSize));
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getSystemMessageList", request, callBack);
	}
}
