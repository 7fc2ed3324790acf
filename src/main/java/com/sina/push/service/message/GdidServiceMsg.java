/*
 * Carries a gdid with its app id and converts both to and from a Bundle under two fixed keys.
 * Calling getParams on one instance and parserFromBundle on another gives the same pair back.
 */
package com.sina.push.service.message;

import android.os.Bundle;

/**
 * GDID通知，以Bundle形式随广播10003发给应用
 */
public class GdidServiceMsg extends ServiceMessage {

    private static final String KEY_APPID = "key.gdid.appid";
    private static final String KEY_GDID = "key.gdid.gdid";

    private String gdid;

    @Override
    public int getType() {
        return TYPE_GDID;
    }

    public String getGdid() {
        return gdid;
    }

    public void setGdid(String gdid) {
        this.gdid = gdid;
    }

    public Bundle getParams() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_APPID, getAppId());
        bundle.putString(KEY_GDID, gdid);
        return bundle;
    }

    public ServiceMessage parserFromBundle(Bundle bundle) {
        // A null bundle leaves both fields as they were; this instance is returned either way for
        // chaining.
        if (bundle != null) {
            setAppId(bundle.getString(KEY_APPID));
            gdid = bundle.getString(KEY_GDID);
        }
        return this;
    }
}
