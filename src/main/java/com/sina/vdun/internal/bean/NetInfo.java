/*
 * Copies a response envelope's status, data and msg out of JSON, defaulting status to 0 and the
 * two strings to null when they are absent, so no field lookup throws.
 */
package com.sina.vdun.internal.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据传输
 */
public class NetInfo {

    public int status;// 网络请求状态
    public String data;
    public String msg;

    /**
     * 解析json数据
     * 
     * @param jo json数据
     * @return 数据实体
     * @throws JSONException
     */
    public static NetInfo create(JSONObject jo) throws JSONException {
        NetInfo netBean = new NetInfo();
        netBean.status = jo.optInt("status", 0);
        netBean.data = jo.optString("data", null);
        netBean.msg = jo.optString("msg", null);
        return netBean;
    }
}
