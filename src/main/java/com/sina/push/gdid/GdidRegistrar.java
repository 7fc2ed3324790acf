/*
 * Registers the device by posting a URL-encoded form and parsing the reply into a RegisterResult.
 * The form carries the appid, the new and old aid, the channel id, the old gdid, the device serial
 * and the user agent. A non-empty gdid is saved in PreferenceUtil with a success flag and a
 * timestamp. A GdidServiceMsg is then broadcast with action 10003, limited to the app's own
 * package. Any exception, or a reply without a gdid, sets the success flag to false and returns
 * quietly. The connection is disconnected in every case.
 */
package com.sina.push.gdid;

import android.content.Intent;
import android.text.TextUtils;

import com.sina.push.datacenter.PushSettings;
import com.sina.push.parser.ErrMsgParser;
import com.sina.push.response.RegisterResult;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 用网关下发的aid向推送服务注册设备，取得GDID，保存后以广播10003通知应用。
 * 在SocketPushTask的运行线程里同步执行。
 */
public class GdidRegistrar {

    private static final String REGISTER_URL = "http://gateway.example/gdid/register";

    private final SinaPushService service;
    private final String aid;
    private final String channelId;
    /**
     * The previous aid and gdid are sent as old_aid and old_gdid. A null value becomes an empty
     * field, not a missing one.
     */
    private final String oldAid;
    private final String oldGdid;

    public GdidRegistrar(SinaPushService service, String aid, String channelId, String oldAid, String oldGdid) {
        this.service = service;
        this.aid = aid;
        this.channelId = channelId;
        this.oldAid = oldAid;
        this.oldGdid = oldGdid;
    }

    public void register() {
        // The same PreferenceUtil supplies the request fields and receives the outcome, so the
        // success flag is written on every path.
        PreferenceUtil preferences = service.getPreferenceUtil();
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            append(form, "appid", preferences.getAppid());
            append(form, "aid", aid);
            append(form, "channel_id", channelId);
            append(form, "old_aid", oldAid);
            append(form, "old_gdid", oldGdid);
            append(form, "device_id", preferences.getDeviceSerial());
            append(form, "ua", preferences.getClient_ua());

            // PushSettings.timeoutMillis is narrowed to int and used for both the connect timeout
            // and the read timeout.
            conn = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
            conn.setConnectTimeout((int) PushSettings.timeoutMillis);
            conn.setReadTimeout((int) PushSettings.timeoutMillis);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();

            int code = conn.getResponseCode();
            // For status codes of 400 and above, the body is read from the error stream, so the
            // API error text still reaches the log and the parser.
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String response = read(is);
            LogUtil.info("GdidRegistrar response[" + code + "]: " + response);

            // Any exception thrown by the parser calls ends in the catch below and marks
            // registration as failed.
            ErrMsgParser.checkApiError(response);
            RegisterResult result = ErrMsgParser.parseRegisterResult(response);
            // A reply that parses but has an empty gdid keeps the old stored gdid and sends no
            // broadcast.
            if (TextUtils.isEmpty(result.getGdid())) {
                preferences.setGdidRegisterSuccess(false);
                LogUtil.error("GdidRegistrar: no gdid, result=" + result.getResult());
                return;
            }
            preferences.setGdid(result.getGdid());
            preferences.setGdidRegisterSuccess(true);
            preferences.setLastGdidSuccessTime(System.currentTimeMillis());

            GdidServiceMsg msg = new GdidServiceMsg();
            msg.setAppId(preferences.getAppid());
            msg.setGdid(result.getGdid());
            // The action string ends with the appid, so each app using the SDK listens on its own
            // action; setPackage keeps delivery inside this package.
            Intent intent = new Intent("com.sina.push.msg.broadcast." + preferences.getAppid());
            intent.setPackage(service.getPackageName());
            intent.putExtra("action", 10003);
            intent.putExtra("KEY_MSG_GDID", msg.getParams());
            service.sendBroadcast(intent);
        } catch (Exception e) {
            preferences.setGdidRegisterSuccess(false);
            LogUtil.error("GdidRegistrar register failed", e);
        } finally {
            // conn is still null if building the form or opening the URL failed, so the null check
            // is needed before disconnecting.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Adds one key=value pair, with an '&' before it unless the form is empty, and encodes the
     * value as UTF-8 URL form. A null value is sent as an empty value. For example, "aid" with "a
     * b" on an empty form gives "aid=a+b".
     */
    private static void append(StringBuilder form, String key, String value) throws Exception {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    private static String read(InputStream is) throws Exception {
        // getErrorStream may return null when there is no body; that case gives an empty response
        // string.
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toString("UTF-8");
    }
}
