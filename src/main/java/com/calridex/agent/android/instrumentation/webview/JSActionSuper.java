/*
 * Base for web-view records. It holds the normalized request URL, formatted params and request
 * method that subclasses put at the head of their JSON arrays, plus a helper that turns null or
 * empty strings into "".
 */
package com.calridex.agent.android.instrumentation.webview;

import android.text.TextUtils;

import com.calridex.agent.android.harvest.type.HarvestableArray;
import com.google.gson.JsonPrimitive;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class JSActionSuper extends HarvestableArray {

    protected String requestUrl;

    protected String formattedUrlParams;

    protected RequestMethodType requestMethod;

    private String errorMessage;

    public String formatRequestUrl(String param) {
        if (null == param) {
            return null;
        }
        URL url = null;
        try {
            url = new URL(param);
        } catch (MalformedURLException e) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(url.getProtocol());
        sb.append("://");
        sb.append(url.getHost());
        if (url.getPort() != -1) {
            sb.append(":");
            sb.append(url.getPort());
        }
        sb.append(url.getPath());
        String obj = sb.toString();
        if (null != obj) {
            requestUrl = obj;
            return requestUrl;
        }
        return null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getFormattedUrlParams() {
        return formattedUrlParams;
    }

    public void setFormattedUrlParams(String formattedUrlParams) {
        this.formattedUrlParams = formattedUrlParams;
    }

    public RequestMethodType getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(RequestMethodType requestMethod) {
        this.requestMethod = requestMethod;
    }
    
    public String getRequestUrl()
    {
        return requestUrl;
    }
    
    /**
     * Null and empty both map to "", so a serialized array keeps a string at this position.
     */
    protected JsonPrimitive toJsonPrimitive(String str)
    {
        return TextUtils.isEmpty(str) ? new JsonPrimitive("") : new JsonPrimitive(str);
    }

    
}
