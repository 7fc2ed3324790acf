/*
 * Holds the timing, error and size figures of one WebView page load, filled in bulk or by setters,
 * and flattens them with inherited request fields into a fixed-position JSON array for sending.
 * Callers populate it first and then set the byte counters, because populateTransaction zeroes
 * them.
 */
package com.calridex.agent.android.instrumentation.webview;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

public class WebViewTransaction extends JSActionSuper {

	/**
	 * 从发送请求到页面load结束
	 */
	private int responseTime;
	/**
	 * 从页面开始加载到load触发
	 */
	private int pageLoadTime;

	/**
	 * DNS解析时间
	 */
	private int resolveDNSTime;
	/**
	 * TCP建链时间
	 */
	private int connectTime;
	/**
	 * SSL加密时间
	 */
	// Secure Socket Layer
	private int sslTime;
	/**
	 * 读取缓存时间
	 */
	private int fetchCacheTime;
	/**
	 * 首包时间
	 */
	private int firstPacketTime;
	/**
	 * 加载DOM时间
	 */
	private int loadDomTime;
	/**
	 * 浏览器渲染页面时间
	 */
	private int browserRenderTime;
	/**
	 * 服务器排队时间
	 */
	private int serverQueueingTime;
	/**
	 * 程序处理时间
	 */
	private int applicationTime;
	/**
	 * 网络传输时间
	 */
	private int networkTime;
	/**
	 * 前端处理时间
	 */
	private int frontEndTime;
	/**
	 * js错误次数
	 */
	private int jsErrors;
	/**
	 * http应答码
	 */
	private int httpStatusCode;
	/**
	 * 本地错误码
	 */
	private int errorCode;
	/**
	 * 业务数据
	 */
	private String appData;

	/**
	 * 接受字节数
	 */
	private int byteReceived;

	/**
	 * 发送字节数
	 */
	private int byteSent;

	/**
	 * 请求的服务器url
	 */
	private String url;

	/**
	 * Sets all values at once; the byte counters are reset to zero.
	 */
	public void populateTransaction(String url, int responseTime, int pageLoadTime,
			int resolveDNSTime, int connectTime, int sslTime,
			int fetchCacheTime, int firstPacketTime, int loadDomTime,
			int browserRenderTime, int serverQueueingTime, int applicationTime,
			int networkTime, int frontEndTime, int jsErrors, int httpStatusCode, int errorCode, String appData) {
		// This url field is separate from the inherited requestUrl; asJsonArray and toString read
		// requestUrl, not this field.
		this.url = url;
		this.responseTime = responseTime;
		this.pageLoadTime = pageLoadTime;
		this.resolveDNSTime = resolveDNSTime;
		this.connectTime = connectTime;
		this.sslTime = sslTime;
		this.fetchCacheTime = fetchCacheTime;
		this.firstPacketTime = firstPacketTime;
		this.loadDomTime = loadDomTime;
		this.browserRenderTime = browserRenderTime;
		this.serverQueueingTime = serverQueueingTime;
		this.applicationTime = applicationTime;
		this.networkTime = networkTime;
		this.frontEndTime = frontEndTime;
		this.jsErrors = jsErrors;
		// Both codes are stored exactly as passed, with no derivation like WUtil.setHttpStatus, so
		// a 404 with errorCode 0 stays that way.
		this.httpStatusCode = httpStatusCode;
		this.errorCode = errorCode;
		this.appData = appData;
		// Call setByteSent and setByteReceived after populateTransaction, or these zeros overwrite them.
		byteSent = 0;
		byteReceived = 0;
	}

	public int getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(int responseTime) {
		this.responseTime = responseTime;
	}

	public int getPageLoadTime() {
		return pageLoadTime;
	}

	public void setPageLoadTime(int pageLoadTime) {
		this.pageLoadTime = pageLoadTime;
	}

	public int getResolveDNSTime() {
		return resolveDNSTime;
	}

	public void setResolveDNSTime(int resolveDNSTime) {
		this.resolveDNSTime = resolveDNSTime;
	}

	public int getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(int connectTime) {
		this.connectTime = connectTime;
	}

	public int getSslTime() {
		return sslTime;
	}

	public void setSslTime(int sslTime) {
		this.sslTime = sslTime;
	}

	public int getFetchCacheTime() {
		return fetchCacheTime;
	}

	public void setFetchCacheTime(int fetchCacheTime) {
		this.fetchCacheTime = fetchCacheTime;
	}

	public int getFirstPacketTime() {
		return firstPacketTime;
	}

	public void setFirstPacketTime(int firstPacketTime) {
		this.firstPacketTime = firstPacketTime;
	}

	public int getLoadDomTime() {
		return loadDomTime;
	}

	public void setLoadDomTime(int loadDomTime) {
		this.loadDomTime = loadDomTime;
	}

	public int getBrowserRenderTime() {
		return browserRenderTime;
	}

	public void setBrowserRenderTime(int browserRenderTime) {
		this.browserRenderTime = browserRenderTime;
	}

	public int getServerQueueingTime() {
		return serverQueueingTime;
	}

	public void setServerQueueingTime(int serverQueueingTime) {
		this.serverQueueingTime = serverQueueingTime;
	}

	public int getApplicationTime() {
		return applicationTime;
	}

	public void setApplicationTime(int applicationTime) {
		this.applicationTime = applicationTime;
	}

	public int getNetworkTime() {
		return networkTime;
	}

	public void setNetworkTime(int networkTime) {
		this.networkTime = networkTime;
	}

	public int getFrontEndTime() {
		return frontEndTime;
	}

	public void setFrontEndTime(int frontEndTime) {
		this.frontEndTime = frontEndTime;
	}

	public int getJsErrors() {
		return jsErrors;
	}

	public void setJsErrors(int jsErrors) {
		this.jsErrors = jsErrors;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getAppData() {
		return appData;
	}

	public void setAppData(String appData) {
		this.appData = appData;
	}

	public int getByteSent() {
		return byteSent;
	}

	public void setByteSent(int byteSent) {
		this.byteSent = byteSent;
	}

	public int getByteReceived() {
		return byteReceived;
	}

	public void setByteReceived(int byteReceived) {
		this.byteReceived = byteReceived;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Convert the transaction into a JsonArray.
	 */
	@Override
	public JsonArray asJsonArray() {
		// Readers of the array depend on position, so inserting or reordering entries shifts every
		// later index. The array has 22 entries, indexes 0 to 21.
		JsonArray jsonArray = new JsonArray();
		// Index 0 is the inherited requestUrl and index 1 the query string; both strings go
		// through the inherited toJsonPrimitive, while the int fields are wrapped directly.
		jsonArray.add(this.toJsonPrimitive(this.requestUrl));
		jsonArray.add(this.toJsonPrimitive(this.formattedUrlParams));
		// Index 2 is the enum ordinal, so reordering RequestMethodType constants changes the
		// number sent. A null requestMethod throws NullPointerException.
		jsonArray.add(new JsonPrimitive(this.requestMethod.ordinal()));
		// Indexes 3 to 15 are the thirteen timing fields, in field order from responseTime to
		// frontEndTime.
		jsonArray.add(new JsonPrimitive(this.responseTime));
		jsonArray.add(new JsonPrimitive(this.pageLoadTime));
		jsonArray.add(new JsonPrimitive(this.resolveDNSTime));
		jsonArray.add(new JsonPrimitive(this.connectTime));
		jsonArray.add(new JsonPrimitive(this.sslTime));
		jsonArray.add(new JsonPrimitive(this.fetchCacheTime));
		jsonArray.add(new JsonPrimitive(this.firstPacketTime));
		jsonArray.add(new JsonPrimitive(this.loadDomTime));
		jsonArray.add(new JsonPrimitive(this.browserRenderTime));
		jsonArray.add(new JsonPrimitive(this.serverQueueingTime));
		jsonArray.add(new JsonPrimitive(this.applicationTime));
		jsonArray.add(new JsonPrimitive(this.networkTime));
		jsonArray.add(new JsonPrimitive(this.frontEndTime));
		// Indexes 16 to 18 are the JS error count, HTTP status and local error code.
		jsonArray.add(new JsonPrimitive(this.jsErrors));
		jsonArray.add(new JsonPrimitive(this.httpStatusCode));
		jsonArray.add(new JsonPrimitive(this.errorCode));
		// Indexes 19 and 20 are the byte counters; they read 0 unless the setters ran after
		// populateTransaction.
		jsonArray.add(new JsonPrimitive(this.byteSent));
		jsonArray.add(new JsonPrimitive(this.byteReceived));
		// appData is last, at index 21, after the byte counters rather than beside the other
		// fields that populateTransaction sets.
		jsonArray.add(this.toJsonPrimitive(this.appData));
		return jsonArray;
	}

	@Override
	public String toString() {
		// The "url=" entry prints the inherited requestUrl, not this class's url field.
		return "WebViewTransaction [responseTime=" + responseTime + ", pageLoadTime=" + pageLoadTime + ", resolveDNSTime=" + resolveDNSTime + ", connectTime="
				+ connectTime + ", sslTime=" + sslTime + ", fetchCacheTime=" + fetchCacheTime + ", firstPacketTime=" + firstPacketTime + ", loadDomTime=" + loadDomTime
				+ ", browserRenderTime=" + browserRenderTime + ", serverQueueingTime=" + serverQueueingTime + ", applicationTime=" + applicationTime + ", networkTime="
				+ networkTime + ", frontEndTime=" + frontEndTime + ", jsErrors=" + jsErrors + ", httpStatusCode=" + httpStatusCode + ", errorCode=" + errorCode + ", appData="
				+ appData + ", byteSent=" + byteSent + ", byteReceived=" + byteReceived + ", url=" + requestUrl + ", formattedUrlParams=" + formattedUrlParams + ", requestMethod="
				+ requestMethod + "]";
	}

}
