/*
 * send and download each return a new HttpHandler that has no link to the request, so it cannot
 * cancel it, unlike xUtils, whose handler is the running task and supports cancel. The callback
 * here gets only onSuccess or onFailure, never the onStart and onLoading calls that xUtils makes.
 */
package com.lidroid.xutils;

/*
 * Stand-in for xUtils 2's HttpUtils, written for this project: sends form or multipart requests
 * and downloads files with java.net.HttpURLConnection (so the JVM's proxy settings apply) on a
 * worker thread, then answers the callback on the main thread.
 */

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final int timeout;

	/** The timeout applies both to connecting and to each read. */
	public HttpUtils(int connTimeoutMs) {
		this.timeout = connTimeoutMs;
	}

	/**
	 * GET sends the text parameters in the query string; POST sends them as a UTF-8 form, or as
	 * multipart/form-data when a file parameter is present. The result is the body as a String.
	 */
	public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		EXECUTOR.execute(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				HttpURLConnection conn = null;
				try {
					if (method == HttpRequest.HttpMethod.GET) {
						String query = params == null ? "" : formEncode(params);
						conn = open(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
					} else {
						conn = open(url);
						conn.setRequestMethod(method.name());
						conn.setDoOutput(true);
						if (params != null && !params.getFileParams().isEmpty()) {
							writeMultipart(conn, params);
						} else {
							byte[] body = (params == null ? "" : formEncode(params)).getBytes(StandardCharsets.UTF_8);
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
							OutputStream out = conn.getOutputStream();
							out.write(body);
							out.close();
						}
					}
					if (!checkStatus(conn, callBack)) {
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					copy(in, bytes);
					in.close();
					success(callBack, (T) new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					failure(callBack, new HttpException(e), e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
		return new HttpHandler<T>();
	}

	/** GETs url into the file target (parent folders are created); the result is that File. */
	public HttpHandler<File> download(final String url, final String target, final RequestCallBack<File> callBack) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				File file = new File(target);
				try {
					conn = open(url);
					if (!checkStatus(conn, callBack)) {
						return;
					}
					File dir = file.getParentFile();
					if (dir != null) {
						dir.mkdirs();
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					boolean complete = false;
					try {
						copy(in, out);
						complete = true;
					} finally {
						out.close();
						in.close();
						// A half-written file would later pass for a complete one.
						if (!complete) {
							file.delete();
						}
					}
					success(callBack, file);
				} catch (Exception e) {
					failure(callBack, new HttpException(e), e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
		return new HttpHandler<File>();
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn;
	}

	/** Reports a non-2xx status as a failure and returns false; true for 2xx. */
	private <T> boolean checkStatus(HttpURLConnection conn, RequestCallBack<T> callBack) throws IOException {
		int code = conn.getResponseCode();
		if (code >= 200 && code < 300) {
			return true;
		}
		String msg = conn.getResponseMessage();
		if (msg == null) {
			msg = "HTTP " + code;
		}
		failure(callBack, new HttpException(code, msg), msg);
		return false;
	}

	private static String formEncode(RequestParams params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.getStringParams()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = param.getValue() == null ? "" : param.getValue();
			sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(HttpURLConnection conn, RequestParams params) throws IOException {
		String boundary = "----xutils" + System.nanoTime();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, String> param : params.getStringParams()) {
			String value = param.getValue() == null ? "" : param.getValue();
			write(out, "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
					+ value + "\r\n");
		}
		for (Map.Entry<String, File> param : params.getFileParams()) {
			File file = param.getValue();
			write(out, "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			write(out, "\r\n");
		}
		write(out, "--" + boundary + "--\r\n");
		out.close();
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** The main looper is looked up per answer, so a long-lived HttpUtils never keeps a stale one. */
	private <T> void success(final RequestCallBack<T> callBack, final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private <T> void failure(final RequestCallBack<T> callBack, final HttpException error, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}
}
