package com.lidroid.xutils.http.client;

/*
 * Stand-in for xUtils 2's HttpRequest, written for this project: only its HttpMethod enum,
 * which HttpUtils.send takes.
 */
public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
