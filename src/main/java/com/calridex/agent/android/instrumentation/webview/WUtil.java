/*
 * Static helpers that fill fields on JavaScript action beans: they map an HTTP status to a status
 * code plus error code, turn a method name into a RequestMethodType, and split a request URL into
 * base and query parts.
 */
package com.calridex.agent.android.instrumentation.webview;

import android.text.TextUtils;

public class WUtil {
	public static void setHttpStatus(JSActionAjax action, int httpStatus) {
		action.setHttpStatusCode(httpStatus);
		// Only statuses of 400 or more also become the error code, so 404 gives error code 404
		// while 302 gives 0.
		if (httpStatus >= 400) {
			action.setHttpStatusCode(httpStatus);
			action.setErrorCode(httpStatus);
		} else {
			action.setHttpStatusCode(httpStatus);
			action.setErrorCode(0);
		}
	}

	public static RequestMethodType parseRequestMethod(String str) {
		// Null, empty or unknown names such as "PATCH" fall back to GET; matching is
		// case-insensitive, so "post" gives POST.
		RequestMethodType type = RequestMethodType.GET;
		if (TextUtils.isEmpty(str)) {
			type = RequestMethodType.GET;
		} else if (str.toUpperCase().equals("OPTIONS")) {
			type = RequestMethodType.OPTIONS;
		} else if (str.toUpperCase().equals("GET")) {
			type = RequestMethodType.GET;
		} else if (str.toUpperCase().equals("HEAD")) {
			type = RequestMethodType.HEAD;
		} else if (str.toUpperCase().equals("POST")) {
			type = RequestMethodType.POST;
		} else if (str.toUpperCase().equals("PUT")) {
			type = RequestMethodType.PUT;
		} else if (str.toUpperCase().equals("DELETE")) {
			type = RequestMethodType.DELETE;
		} else if (str.toUpperCase().equals("TRACE")) {
			type = RequestMethodType.TRACE;
		}
		return type;
	}

	public static void parseUrlParams(JSActionSuper superBean) {
		String url = superBean.getRequestUrl();
		String params = null;
		if (url.contains("?")) {
			int index = url.indexOf("?");
			String urlTemp = url.substring(0, index);
			params = url.substring(index + 1);
			url = urlTemp;
		}
		superBean.formatRequestUrl(url);
		superBean.setFormattedUrlParams(params);
	}

	public static void reset(JSActionSuper superBean) {
	}
}
