/*
 * Holds the measurements of one HTTP request and writes part of them into a positional JSON array
 * for harvesting. Setters fill the fields, then asJsonArray() emits them in a fixed order that the
 * receiver reads by position, so inserting, removing or reordering an element changes the meaning
 * of every later one. carrier, timestamp and httpVisitNumber are kept for getters and toString()
 * but are never serialized.
 */
package com.calridex.agent.android.instrumentation.webview;

import android.text.TextUtils;

import com.calridex.agent.android.harvest.type.HarvestableArray;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

public class ActionData extends HarvestableArray {
    private String url;
    private String carrier;
    private int totalTime;
    private int statusCode;
    private int errorCode;
    private long bytesSent;
    private long bytesReceived;
    private String appData;
    private Long timestamp;
    private String urlParams;
    private RequestMethodType requestMethod;
    private HttpLibType httpLibType;
    private int httpVisitNumber;

    /**
     * These defaults are what asJsonArray() emits when no setter was called: an empty IP, -1 for
     * the DNS, connect and SSL timings, and 0 for first package.
     */
    private String IP = "";                 // 目标机IP
    private int time_to_dns = -1;           // 域名解析耗时，单位ms
    private int time_to_connect = -1;       // 连接耗时，单位ms
    private int time_ssl_handshake = -1;    // ssl握手耗时，单位ms
    private int time_first_package = 0;     // 第一个服务端数据包回来的耗时，单位ms

    /**
     * Element order: url, params, method ordinal, library ordinal, IP, total time, DNS, connect,
     * first package, SSL handshake, status, error, bytes sent, bytes received, app data. First
     * package comes before SSL, the reverse of the field order. requestMethod and httpLibType must
     * be set before this call, because ordinal() is called on them directly.
     */
    @Override
    public JsonArray asJsonArray() {
        JsonArray jsa = new JsonArray();
        jsa.add(new JsonPrimitive(url));
        // Null or empty params become "", so the second position always holds a string.
        if (TextUtils.isEmpty(urlParams)) {
            jsa.add(new JsonPrimitive(""));
        } else {
            jsa.add(new JsonPrimitive(urlParams));
        }
        // These are enum ordinals, so reordering the constants of RequestMethodType or HttpLibType
        // changes the numbers emitted.
        jsa.add(new JsonPrimitive(requestMethod.ordinal()));
        jsa.add(new JsonPrimitive(httpLibType.ordinal()));

        jsa.add(new JsonPrimitive(IP));

        jsa.add(new JsonPrimitive(totalTime));
        jsa.add(new JsonPrimitive(time_to_dns));
        jsa.add(new JsonPrimitive(time_to_connect));

        jsa.add(new JsonPrimitive(time_first_package));
        jsa.add(new JsonPrimitive(time_ssl_handshake));
        jsa.add(new JsonPrimitive(statusCode));

        jsa.add(new JsonPrimitive(errorCode));
        jsa.add(new JsonPrimitive(bytesSent));
        jsa.add(new JsonPrimitive(bytesReceived));
        // Gson's JsonArray.add stores a null element as JsonNull, so a missing appData still
        // occupies the last position.
        jsa.add(appData == null ? null : new JsonPrimitive(appData));

        return jsa;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    public RequestMethodType getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(RequestMethodType requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setAppData(String appData) {
        this.appData = appData;
    }
    
    public Long getTimestamp()
    {
        return timestamp;
    }
    
    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getCarrier() {
        return carrier;
    }

    /**
     * Returns the int total widened to double.
     */
    public double getTotalTime() {
        return totalTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public String getAppData() {
        return appData;
    }

    public HttpLibType getHttpLibType() {
        return httpLibType;
    }

    public void setHttpLibType(HttpLibType httpLibType) {
        this.httpLibType = httpLibType;
    }

    public int getHttpVisitNumber() {
        return httpVisitNumber;
    }

    public void setHttpVisitNumber(int httpVisitNumber) {
        this.httpVisitNumber = httpVisitNumber;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public String getIP() {
        return this.IP;
    }

    public void setTime_to_dns(int t) {
        this.time_to_dns = t;
    }

    public void setTime_to_connect(int t) {
        this.time_to_connect = t;
    }

    public void setTime_ssl_handshake(int t) {
        this.time_ssl_handshake = t;
    }

    public void setTime_first_package(int t) {
        this.time_first_package = t;
    }

    /**
     * Debug text only; unlike the array, it also includes carrier and timestamp.
     */
    @Override
    public String toString() {
        return "ActionData [url=" + url + ", carrier=" + carrier
                + ", totalTime=" + totalTime + ", statusCode=" + statusCode
                + ", errorCode=" + errorCode + ", bytesSent=" + bytesSent
                + ", bytesReceived=" + bytesReceived + ", appData=" + appData
                + ", timestamp=" + timestamp + ", urlParams=" + urlParams
                + ", requestMethod=" + requestMethod + ", httpLibType="
                + httpLibType + ", IP = " + this.IP
                + ", time_to_dns = " + this.time_to_dns
                + ", time_to_connect = " + this.time_to_connect
                + ",time_to_ssl" + this.time_ssl_handshake
                + ", time_first_package" + this.time_first_package
                + "]";
    }
}
