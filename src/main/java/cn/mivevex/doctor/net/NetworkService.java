package cn.mivevex.doctor.net;

import android.content.Context;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.utils.DialogUtil;
import cn.mivevex.doctor.utils.LoginUtils;
import cn.mivevex.doctor.utils.ToastUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 网络业务接口
 * </p>
 * 
 */
public class NetworkService {

	private static HttpUtils mHttpUtils;

	/**
	 * Post请求
	 */
	public static void post(final Context cont, String pUrl, IRequestListener pListener) {
		post(cont, pUrl, null, pListener);
	}

	/**
	 * Post请求
	 */
	public static void post(final Context cont, String pUrl, RequestParams params,
			final IRequestListener pListener) {
		if (mHttpUtils == null) {
			mHttpUtils = new HttpUtils(10000);
		}

		if (!NetUtil.isNetworkConnected(cont)) {
			ToastUtils.show(cont, R.string.check_net);
			if (pListener != null)
				pListener.onError("请检查网络");
			return;
		}

		mHttpUtils.send(HttpRequest.HttpMethod.POST, pUrl, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.show(cont, R.string.network_error);
				if (pListener != null)
					pListener.onError(msg);
				if (error.getExceptionCode() == 403) {
					// 403时重新登录
					LoginUtils.login(cont);
				}
			}

			public void onSuccess(ResponseInfo<String> responseInfo) {
				checkResponseCode(cont, responseInfo.result, pListener);
			}

		});
	}

	/**
	 * Post请求 附带loading
	 */
	public static void postWithLoading(Context cont, String pUrl, IRequestListener pListener) {
		postWithLoading(cont, pUrl, null, pListener);
	}

	/**
	 * Post请求 附带loading
	 */
	public static void postWithLoading(final Context cont, String pUrl, RequestParams params,
			final IRequestListener pListener) {
		if (mHttpUtils == null) {
			mHttpUtils = new HttpUtils(10000);
		}

		if (!NetUtil.isNetworkConnected(cont)) {
			ToastUtils.show(cont, R.string.check_net);
			if (pListener != null)
				pListener.onError("请检查网络");
			return;
		}
		// 显示loading
		DialogUtil.showProgess(cont, R.string.loading);

		mHttpUtils.send(HttpRequest.HttpMethod.POST, pUrl, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				DialogUtil.dismissProgessDirectly();
				ToastUtils.show(cont, R.string.network_error);
				if (pListener != null)
					pListener.onError(msg);
				if (error.getExceptionCode() == 403) {
					// 403时重新登录
					LoginUtils.login(cont);
				}
			}

			public void onSuccess(ResponseInfo<String> responseInfo) {
				checkResponseCode(cont, responseInfo.result, pListener);
			}

		});
	}

	/**
	 * 下载文件
	 */
	public static void downloadFile(final Context cont, String path, String target,
			final IRequestListener pListener) {
		if (mHttpUtils == null) {
			mHttpUtils = new HttpUtils(10000);
		}

		if (!NetUtil.isNetworkConnected(cont)) {
			ToastUtils.show(cont, R.string.check_net);
			if (pListener != null)
				pListener.onError("请检查网络");
			return;
		}

		mHttpUtils.download(path, target, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				if (pListener != null)
					pListener.onSuccess(responseInfo.result.getName());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.show(cont, R.string.network_error);
				if (pListener != null)
					pListener.onError(msg);
				if (error.getExceptionCode() == 403) {
					// 403时重新登录
					LoginUtils.login(cont);
				}
			}
		});
	}

	private static void checkResponseCode(Context cont, String result,
			final IRequestListener pListener) {
		DialogUtil.dismissProgessDirectly();

		try {
			JSONObject jsonObject = new JSONObject(result);
			int code = -1;
			if (jsonObject.has("code"))
				code = jsonObject.getInt("code");

			String msg = "";
			if (jsonObject.has("msg"))
				msg = jsonObject.getString("msg");

			switch (code) {
			case 1001:
				msg = "未知错误";
				break;
			case 1002:
				msg = "其它错误";
				break;
			case 1003:
				msg = "参数错误";
				break;
			case 1004:
				msg = "被拒绝(权限不足)";
				break;
			case 1005:
				msg = "未登录错误";
				break;
			case 1006:
				msg = "操作失败";
				break;
			case 1007:
				// 处理通用json数据
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			// 4**错误号
			case 4000:
				msg = "电话号码为空";
				break;
			case 4001:
				msg = "电话号码格式错误";
				break;
			case 4010:
				msg = "密码为空错误";
				break;
			case 4011:
				msg = "密码不符合规范";
				break;
			case 4012:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 4013:
				msg = "用户不存在，请注册!";
				break;
			case 4014:
				msg = "用户已经存在，请勿重复注册!";
				break;
			case 4015:
				msg = "密码错误";
				break;
			case 4016:
				msg = "原密码错误";
				break;
			case 4020:
				msg = "邮箱为空错误";
				break;
			case 4021:
				msg = "邮箱格式错误";
				break;
			case 4040:
				msg = "地址不能为空";
				break;
			case 4043:
				msg = "邮政编码不能为空";
				break;
			case 4044:
				msg = "邮政编码格式错误";
				break;
			case 4045:
				msg = "联系人不能为空";
				break;
			case 4002:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 1008:
				// 验证码发送成功
				msg = "验证码已发送到您的手机,请查收";
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 1016:
				// 操作成功
				msg = "操作成功";
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 2001:
				msg = "您提交的信息正在审核中";
				break;
			case 2002:
				msg = "您提交的信息审核未通过";
				break;
			case 2003:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 0:
				// 处理通用json数据
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 3000:
				msg = cont.getResources().getString(R.string.network_error);
				break;
			case 4902:
				msg = "文件过大";
				break;
			case 4903:
				msg = "文件业务类型错误";
				break;
			case 4900:
				msg = " 空文件错误";
				break;
			case 5001:
				msg = "支付结果确认异常";
				break;
			case 5002:
				msg = "超额提现";
				break;
			case 6001:
				msg = "病案未填写";
				break;
			case 6002:
				msg = "病案发送失败";
				break;
			case 7001:
				msg = "用户ＩＤ为空";
				break;
			case 7002:
				msg = "发送消息为空";
				break;
			case 7003:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 7004:
				msg = "药物不存在";
				break;
			case 7005:
				msg = "药物剂量过大";
				break;
			case 7006:
				msg = "药状未提供";
				break;
			case 7018:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case 7030:
				msg = "15分钟内只能接诊一个病患,请稍候";
				break;
			case 7031:
				msg = "患者已被其他医生接诊,请接诊其他患者";
				break;
			default:
				break;
			}
			
			// 非成功码时给Toast
			if (code != 0 && code != 1007 && code != 1008 && code != 1016 && code != 4002 && code != 4012 && code != 7018 && code != 7003 && code != 2003) {
				// 提示错误信息
				ToastUtils.show(cont, msg);
				if (pListener != null)
					pListener.onError(cont.getResources().getString(R.string.network_error));
			}
		} catch (JSONException e) {
			// json解析异常
			e.printStackTrace();
			ToastUtils.show(cont, R.string.json_erro);
			if (pListener != null)
				pListener.onError(cont.getResources().getString(R.string.json_erro));
		}
	}

}
