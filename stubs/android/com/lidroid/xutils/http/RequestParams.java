package com.lidroid.xutils.http;

/*
 * Stand-in for xUtils 2's RequestParams, written for this project: the body parameters of a
 * request, as text and file parts in the order they were added (read by HttpUtils).
 */

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestParams {

	private final List<Map.Entry<String, String>> stringParams = new ArrayList<Map.Entry<String, String>>();
	private final List<Map.Entry<String, File>> fileParams = new ArrayList<Map.Entry<String, File>>();

	public void addBodyParameter(String name, String value) {
		stringParams.add(new AbstractMap.SimpleEntry<String, String>(name, value));
	}

	public void addBodyParameter(String name, File file) {
		fileParams.add(new AbstractMap.SimpleEntry<String, File>(name, file));
	}

	public List<Map.Entry<String, String>> getStringParams() {
		return stringParams;
	}

	public List<Map.Entry<String, File>> getFileParams() {
		return fileParams;
	}
}
