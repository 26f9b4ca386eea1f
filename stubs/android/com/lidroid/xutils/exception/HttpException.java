package com.lidroid.xutils.exception;

/*
 * Stand-in for xUtils 2's HttpException, written for this project: a failed request, with the
 * HTTP status as exception code (0 when the request failed before any status arrived).
 */
public class HttpException extends Exception {

	private final int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.exceptionCode = 0;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
