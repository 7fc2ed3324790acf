/*
 * Turns a server error JSON into request, error and errorCode, defaulting missing fields to "", ""
 * and -1; any exception, such as a null object, yields null instead.
 */
package com.sina.vdun.internal.bean;

import org.json.JSONObject;

/**
 * net错误信息类
 */
public class ErrorInfo {
    public String request;
    public String error;
    public int errorCode;

    public static ErrorInfo create(JSONObject jo) {
        try {
            ErrorInfo info = new ErrorInfo();
            info.request = jo.optString("request", "");
            info.errorCode = jo.optInt("error_code", -1);
            info.error = jo.optString("error", "");
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
