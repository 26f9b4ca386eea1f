/*
 * Sends the doctor's online-time queries and edits to the server through NetworkService, using the
 * Context given at construction, and reports results only through the IRequestListener passed in.
 */
package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;

import com.lidroid.xutils.http.RequestParams;

/**
 * 医生上线时间管理类
 */
public class DoctorOnlineTimesManager {
	private Context mContext;
	
	public DoctorOnlineTimesManager(Context context){
		this.mContext = context;
	}
	
	/**
	 * 获取医生在线时间段
	 * @param callBack
	 */
	public void getOnlineTimes(IRequestListener callBack){
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/getOnlineTimes", callBack);
	}
	
	/**
	 * 获取医生在线时间段(不显示加载框)
	 * @param callBack
	 */
	public void getOnlineTimesNoDialog(IRequestListener callBack){
		NetworkService.post(mContext, "http://doctor-api.example:80/api/doctor/getOnlineTimes", callBack);
	}
	
	
	/**
	 * 删除某一天的在线时间段
	 * @param date
	 * @param recycle
	 * @param callBack
	 */
	public void deleteOnlineTime(Long date, Integer recycle, IRequestListener callBack){
		RequestParams request = new RequestParams();
		// A null date or recycle leaves that field out of the body altogether; if both are null,
		// the body is empty.
		if(date != null){
			request.addBodyParameter("date", date+"");
		}
		if(recycle != null){
			request.addBodyParameter("recycle", recycle+"");
		}
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/deleteOnlineTime", request, callBack);
	}
	
	/**
	 * 批量添加某一日/周的在线时间段
	 * @param times 需要添加的某一日/周的在线时间段
	 * @param date  某一天
	 * @param recycle 某天是星期几
	 * @param callBack
	 */
	public void addOnlineTimes(String times,Long date,int recycle, IRequestListener callBack){
		RequestParams request = new RequestParams();
		// Unlike deleteOnlineTime, a value of 0 is sent as an empty field rather than omitted, so
		// the body always holds date, recycle and times. date must not be null, because comparing
		// it with 0 unboxes it and throws NullPointerException.
		if(date==0){
			request.addBodyParameter("date","");
		}else{
			request.addBodyParameter("date", date+"");
		}
		if(recycle==0){
			request.addBodyParameter("recycle","");
		}else{
			request.addBodyParameter("recycle", String.valueOf(recycle));
		}
		request.addBodyParameter("times", times);
		NetworkService.postWithLoading(mContext, "http://doctor-api.example:80/api/doctor/addOnlineTime", request, callBack);
	}
}
