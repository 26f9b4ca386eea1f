/*
 * Sends POST requests and file downloads through one shared HttpUtils client and turns each
 * outcome into a call on an IRequestListener. Every entry point first checks connectivity and,
 * when offline, shows a toast and reports onError without touching the network. Transport failures
 * show a toast, call onError, and start a re-login when the exception code equals
 * ResultCode.SESSION_LOSE. Response bodies from POSTs go to checkResponseCode, which reads the
 * JSON code field and either passes the raw body to onSuccess or shows a message and calls
 * onError. postWithLoading shows a progress dialog that the failure callback or checkResponseCode
 * later dismisses.
 */
package cn.mivevex.doctor.net;

import android.content.Context;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.ResultCode;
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

	/**
	 * Shared by all requests and created on first use with a 10000 ms timeout, so each public
	 * method repeats the same null check and any of them can be called first.
	 */
	private static HttpUtils mHttpUtils;

	/**
	 * Post请求
	 */
	public static void post(final Context cont, String pUrl, IRequestListener pListener) {
		// A null params sends the POST with no body parameters; results then flow exactly as in
		// the four-argument version.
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

		// Offline requests stop here: the listener gets onError with a fixed text, never
		// onSuccess, and no request is queued.
		if (!NetUtil.isNetworkConnected(cont)) {
			ToastUtils.show(cont, R.string.check_net);
			if (pListener != null)
				pListener.onError("请检查网络");
			return;
		}

		// The request runs asynchronously, so this method returns before either callback fires;
		// the listener is the caller's only way to learn the outcome.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, pUrl, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				ToastUtils.show(cont, R.string.network_error);
				if (pListener != null)
					pListener.onError(msg);
				// Checked after onError, so the listener sees the failure before the re-login
				// starts; other failure codes only show a toast and report the error.
				if (error.getExceptionCode() == ResultCode.SESSION_LOSE) {
					// 403时重新登录
					LoginUtils.login(cont);
				}
			}

			// An HTTP-level success can still carry a server-side error; the body's own code
			// decides which it is, in checkResponseCode.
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

		// Runs before the dialog is shown, so the offline path leaves no loading dialog open.
		if (!NetUtil.isNetworkConnected(cont)) {
			ToastUtils.show(cont, R.string.check_net);
			if (pListener != null)
				pListener.onError("请检查网络");
			return;
		}
		// 显示loading
		DialogUtil.showProgess(cont, R.string.loading);

		// From here the dialog has to close on both outcomes: onFailure closes it directly, and
		// onSuccess relies on checkResponseCode dismissing it on entry.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, pUrl, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				DialogUtil.dismissProgessDirectly();
				ToastUtils.show(cont, R.string.network_error);
				if (pListener != null)
					pListener.onError(msg);
				if (error.getExceptionCode() == ResultCode.SESSION_LOSE) {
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

		// path is the remote address and target the local file. On success the listener receives
		// only the saved file's name from getName, not its directory, and the body never passes
		// through checkResponseCode.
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
				if (error.getExceptionCode() == ResultCode.SESSION_LOSE) {
					// 403时重新登录
					LoginUtils.login(cont);
				}
			}
		});
	}

	/**
	 * Classifies a response body. It dismisses any progress dialog on entry, including for post()
	 * calls that showed none. result must be JSON object text; otherwise the JSONException is
	 * caught below.
	 */
	private static void checkResponseCode(Context cont, String result,
			final IRequestListener pListener) {
		DialogUtil.dismissProgessDirectly();

		try {
			JSONObject jsonObject = new JSONObject(result);
			// A body without code keeps -1; unless some ResultCode constant equals -1, that falls
			// to the default case and, being outside the success list, produces a toast and
			// onError. For example, a body holding only a msg of x would show x, and a body with
			// neither field would show an empty toast.
			int code = -1;
			if (jsonObject.has("code"))
				code = jsonObject.getInt("code");

			String msg = "";
			if (jsonObject.has("msg"))
				msg = jsonObject.getString("msg");

			// Error cases only replace the server's msg with a fixed text, while the default case
			// keeps the server's msg. Whether onError fires is decided by the separate condition
			// after the switch, so a new code meant as success needs both an onSuccess case here
			// and an entry in that condition.
			switch (code) {
			case ResultCode.UNKNOW:
				msg = "未知错误";
				break;
			case ResultCode.OTHER_ERROR:
				msg = "其它错误";
				break;
			case ResultCode.PARAMETER_ERROR:
				msg = "参数错误";
				break;
			case ResultCode.FORBIDDEN:
				msg = "被拒绝(权限不足)";
				break;
			case ResultCode.LOGIN_OUT:
				msg = "未登录错误";
				break;
			case ResultCode.OPERATION_ERROR:
				msg = "操作失败";
				break;
			case ResultCode.NO_DATA:
				// 处理通用json数据
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			// 4**错误号
			case ResultCode.PHONE_NULL:
				msg = "电话号码为空";
				break;
			case ResultCode.PHONE_ERROR:
				msg = "电话号码格式错误";
				break;
			case ResultCode.PASSWORD_NULL:
				msg = "密码为空错误";
				break;
			case ResultCode.PASSWORD_FORMAT_ERROR:
				msg = "密码不符合规范";
				break;
			// Like TOKEN_ERROR, ACCOUNT_BANNED, NO_DRUG_PRICE and WORK_TIME_REPEAT_FAIL, this
			// error-named code goes to onSuccess with the full body, so the caller must read the
			// code itself to tell it apart from a real success.
			case ResultCode.PHONE_PASSWORD_ERROR:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.PHONE_NO_FOUND:
				msg = "用户不存在，请注册!";
				break;
			case ResultCode.PHONE_EXIST:
				msg = "用户已经存在，请勿重复注册!";
				break;
			case ResultCode.PASSWORD_ERROR:
				msg = "密码错误";
				break;
			case ResultCode.OLD_PASSWORD_ERROR:
				msg = "原密码错误";
				break;
			case ResultCode.EMAIL_NULL:
				msg = "邮箱为空错误";
				break;
			case ResultCode.EMAIL_ERROR:
				msg = "邮箱格式错误";
				break;
			case ResultCode.ADDRESS_NULL:
				msg = "地址不能为空";
				break;
			case ResultCode.POSTCODE_NULL:
				msg = "邮政编码不能为空";
				break;
			case ResultCode.POSTCODE_ERROR:
				msg = "邮政编码格式错误";
				break;
			case ResultCode.LINKMANNAME_NULL:
				msg = "联系人不能为空";
				break;
			case ResultCode.TOKEN_ERROR:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.VERIFY_HIGH_FREQUENCY:
				// 验证码发送成功
				msg = "验证码已发送到您的手机,请查收";
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.OPERATION_SUCCESS:
				// 操作成功
				msg = "操作成功";
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.DOCTOR_CHECK_ING:
				msg = "您提交的信息正在审核中";
				break;
			case ResultCode.DOCTOR_CHECK_FAIL:
				msg = "您提交的信息审核未通过";
				break;
			case ResultCode.ACCOUNT_BANNED:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.SUCCESS:
				// 处理通用json数据
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.UNKNOW_EXCEPTION:
				// The only message taken from a string resource, so it follows the app's localized
				// text; the others are fixed literals.
				msg = cont.getResources().getString(R.string.network_error);
				break;
			case ResultCode.FILE_MAX:
				msg = "文件过大";
				break;
			case ResultCode.FILE_TYPE_ERROR:
				msg = "文件业务类型错误";
				break;
			case ResultCode.FILE_NULL:
				msg = " 空文件错误";
				break;
			case ResultCode.PAY_ERR:
				msg = "支付结果确认异常";
				break;
			case ResultCode.OVERSPEND_WITHDRAW:
				msg = "超额提现";
				break;
			case ResultCode.CASE_NULL:
				msg = "病案未填写";
				break;
			case ResultCode.CASE_SEND_FAILED:
				msg = "病案发送失败";
				break;
			case ResultCode.USERID_NULL:
				msg = "用户ＩＤ为空";
				break;
			case ResultCode.SENDMESSAGES_NULL:
				msg = "发送消息为空";
				break;
			case ResultCode.NO_DRUG_PRICE:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.NO_DRUG:
				msg = "药物不存在";
				break;
			case ResultCode.OVER_DOSAGE:
				msg = "药物剂量过大";
				break;
			case ResultCode.DRUG_NONSUPPORT:
				msg = "药状未提供";
				break;
			case ResultCode.WORK_TIME_REPEAT_FAIL:
				if (pListener != null)
					pListener.onSuccess(result);
				break;
			case ResultCode.INQUIRY_TOOMUCH:
				msg = "15分钟内只能接诊一个病患,请稍候";
				break;
			case ResultCode.CASE_ALREADY_INQUIRY:
				msg = "患者已被其他医生接诊,请接诊其他患者";
				break;
			default:
				break;
			}
			
			// 非成功码时给Toast
			if (code != ResultCode.SUCCESS && code != ResultCode.NO_DATA && code != ResultCode.VERIFY_HIGH_FREQUENCY && code != ResultCode.OPERATION_SUCCESS && code != ResultCode.TOKEN_ERROR && code != ResultCode.PHONE_PASSWORD_ERROR && code != ResultCode.WORK_TIME_REPEAT_FAIL && code != ResultCode.NO_DRUG_PRICE && code != ResultCode.ACCOUNT_BANNED) {
				// 提示错误信息
				ToastUtils.show(cont, msg);
				// The listener gets the generic network_error text, not msg; the specific message
				// reaches the user only through the toast above.
				if (pListener != null)
					pListener.onError(cont.getResources().getString(R.string.network_error));
			}
		} catch (JSONException e) {
			// json解析异常
			e.printStackTrace();
			// Reached for text that is not a JSON object or a code value that getInt cannot read
			// as a number; the dialog was already dismissed on entry.
			ToastUtils.show(cont, R.string.json_erro);
			if (pListener != null)
				pListener.onError(cont.getResources().getString(R.string.json_erro));
		}
	}

}
