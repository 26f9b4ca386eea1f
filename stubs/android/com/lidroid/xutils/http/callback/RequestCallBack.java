package com.lidroid.xutils.http.callback;

/*
 * Stand-in for xUtils 2's RequestCallBack, written for this project: HttpUtils calls one of
 * these on the main thread when a request ends.
 */

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
