package com.lidroid.xutils.http;

/*
 * Stand-in for xUtils 2's HttpHandler, written for this project: the handle HttpUtils.send and
 * download return for a started request. The app ignores it, so it offers nothing.
 */
public class HttpHandler<T> {
}
