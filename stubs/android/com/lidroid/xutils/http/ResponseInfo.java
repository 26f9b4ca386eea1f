package com.lidroid.xutils.http;

/*
 * Stand-in for xUtils 2's ResponseInfo, written for this project: carries the result of a
 * request (the body as a String, or the downloaded File).
 */
public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
