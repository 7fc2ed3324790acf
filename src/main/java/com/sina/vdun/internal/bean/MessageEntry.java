/*
 * Builds one message from JSON: id, title, ctime and is_read are required, and getInt, getString
 * or getLong throw JSONException when one is absent, while text and url may come back null; time
 * is ctime rendered as a date.
 */
package com.sina.vdun.internal.bean;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条消息实体
 */
public class MessageEntry {

    public int id;
    public String title;
    public String text;
    public String url;
    public long ctime;
    public String time;// 消息收到的时间
    public int is_read;
    private static final long serialVersionUID = -6593243413369868202L;

    /**
     * 构造
     * 
     * @param msg
     * @throws JSONException
     */
    public MessageEntry(JSONObject msg) throws JSONException {
        // id,title,text,url,ctime,is_read
        this.id = msg.getInt("id");
        this.title = msg.getString("title");
        this.text = msg.optString("text", null);
        this.url = msg.optString("url", null);
        this.ctime = msg.getLong("ctime");
        // ctime arrives in seconds and is multiplied by 1000 for the millisecond-based formatter;
        // ctime 86400 becomes 86400000.
        this.time = MessageEntry.parseDate(this.ctime * 1000);
        this.is_read = msg.getInt("is_read");
    }

    /**
     * 解析时间
     * 
     * @param ctime
     * @return 时间
     */
    @SuppressLint("SimpleDateFormat")
    public static String parseDate(long ctime) {
        // A new formatter is built on every call, so no instance is shared between threads; it
        // uses the device's default time zone.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy/MM/dd");
        return sFormat.format(ctime);
    }
}
