/*
 * Holds the measured figures of one AJAX request from a WebView page and flattens them into a
 * fixed-position JSON array. The URL, params and method come from JSActionSuper, and this class
 * adds sizes, status, error code, start time and latency through its setters. asJsonArray writes
 * every value in slot order, so a receiver reads each one by its index and not by a name.
 */
package com.calridex.agent.android.instrumentation.webview;

import com.calridex.agent.android.logging.ALog;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

/**
 * One AJAX request made by a WebView page.
 */
public class JSActionAjax extends JSActionSuper {
    private long bytesSent;
    private long bytesReceived;
    private int httpStatusCode;
    private int errorCode;
    /**
     * Boxed so that an unset start time can be null; asJsonArray writes 0 in that case.
     */
    private Long startTime;
    private int latency;

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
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

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    /**
     * Slots: request URL, params, method ordinal, status, error code, bytes sent, bytes received,
     * start time, latency.
     */
    @Override
    public JsonArray asJsonArray() {
        JsonArray jsArray = new JsonArray();
        try {
            jsArray.add(toJsonPrimitive(requestUrl));
            jsArray.add(toJsonPrimitive(formattedUrlParams));
            // A null method is written as GET's ordinal, which is 1 given RequestMethodType's
            // order. Any other method writes its own ordinal, so reordering that enum changes the
            // output.
            jsArray.add(new JsonPrimitive(requestMethod == null ? RequestMethodType.GET.ordinal() : requestMethod.ordinal()));
            jsArray.add(new JsonPrimitive(httpStatusCode));
            jsArray.add(new JsonPrimitive(errorCode));
            jsArray.add(new JsonPrimitive(bytesSent));
            jsArray.add(new JsonPrimitive(bytesReceived));
            jsArray.add(new JsonPrimitive(startTime == null ? 0L : startTime));
            jsArray.add(new JsonPrimitive(latency));
        } catch (Exception e) {
            // If a step throws, the error is logged and the array comes back holding only the
            // slots added before it, so a receiver may get fewer than nine values.
            ALog.webview("JSActionAjax asJsonArray occur an error", e);
        }
        return jsArray;
    }
}
