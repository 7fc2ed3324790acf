/*
 * Collects the URL, host, method, timestamps, byte counts, status and response header of one HTTP
 * request as plain mutable fields. url and host are set once in the constructor, and every other
 * value is set through its setter as the request goes on. No setter checks its value, so the order
 * and sign of the timestamps rest on the caller. getType always reports HttpTransaction.
 */
package com.calridex.agent.android.measurement.http;

import com.calridex.agent.android.measurement.Measurement;
import com.calridex.agent.android.measurement.MeasurementType;

/**
 * Timings (epoch milliseconds) and sizes of one HTTP request. A time not reached stays 0.
 */
public class HttpTransactionMeasurement implements Measurement {
    /**
     * url and host have no setters; a different URL or host needs a new instance.
     */
    private String url;
    private String host;
    private String httpMethod;
    /**
     * Each of these six timestamps stays 0 until its setter runs. Because 0 marks a point not
     * reached, check that both ends are nonzero before taking a gap: endTime 1500 minus an unset
     * startTime of 0 gives 1500, which is not a duration.
     */
    private long startTime;
    private long uploadStartTime;
    private long uploadEndTime;
    private long requestEndTime;
    private long firstPackageTime;
    private long endTime;
    /**
     * The byte counts and statusCode also start at 0 until they are set.
     */
    private long bytesSent;
    private long bytesReceived;
    private int statusCode;
    /**
     * Starts as an empty string rather than null, so getResponseHeader returns a string even when
     * no setter has run.
     */
    private String responseHeader = "";

    public HttpTransactionMeasurement(String url, String host) {
        this.url = url;
        this.host = host;
    }

    @Override
    public MeasurementType getType() {
        return MeasurementType.HttpTransaction;
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUploadStartTime() {
        return uploadStartTime;
    }

    public void setUploadStartTime(long uploadStartTime) {
        this.uploadStartTime = uploadStartTime;
    }

    public long getUploadEndTime() {
        return uploadEndTime;
    }

    public void setUploadEndTime(long uploadEndTime) {
        this.uploadEndTime = uploadEndTime;
    }

    public long getRequestEndTime() {
        return requestEndTime;
    }

    public void setRequestEndTime(long requestEndTime) {
        this.requestEndTime = requestEndTime;
    }

    public long getFirstPackageTime() {
        return firstPackageTime;
    }

    public void setFirstPackageTime(long firstPackageTime) {
        this.firstPackageTime = firstPackageTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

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

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * 响应头，JSON对象文本
     */
    public String getResponseHeader() {
        return responseHeader;
    }

    /**
     * Stores whatever it is given, null included, replacing the empty default.
     */
    public void setResponseHeader(String responseHeader) {
        this.responseHeader = responseHeader;
    }
}
