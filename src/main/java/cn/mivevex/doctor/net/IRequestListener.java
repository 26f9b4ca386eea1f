package cn.mivevex.doctor.net;

/**
 * Http请求监听器 <br>
 */
public interface IRequestListener {
	/**
	 * 成功回调
	 */
	void onSuccess(String result);

	/**
	 * 失败回调
	 */
	boolean onError(String msg);
}
