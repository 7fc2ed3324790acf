package com.sina.push.datacenter;

import android.content.Context;
import android.net.Uri;

import com.sina.push.utils.PushUtils;

public class Const {
    public static final String TABLENAME_PREFERENCE = "sinapush_preference";
    public static final String KEY_GDID = "gdid";
    public static final String KEY_APPID = "appid";
    public static final String KEY_GX_GDID = "gx_gdid";
    public static final int CODE_GDID = 1;
    public static final int CODE_GX_GDID = 2;
    public static final int CODE_APPID = 3;

    public static final String KEY_META_APPID = "sinapush_appid";
    private static final String PACKAGENAME_G3 = "com.sina.weibog3";
    private static final String PACKAGENAME_LITE = "com.sina.weibolite";

    public static final String TABLENAME_PUSHDATA = "pushdata";
    public static final String KEY_MSGID = "msgid";

    public static String get_Authority(Context mContext) {

        String authority_Prefix = "com.sina.push.pushprovider.";

        // Two specific package names get their own prefix; any other package uses the default
        // prefix, followed in every case by the meta-data value.
        if (PACKAGENAME_G3.equals(mContext.getPackageName())) {

            authority_Prefix = "com.sina.push.g3.pushprovider.";

        } else if (PACKAGENAME_LITE.equals(mContext.getPackageName())) {
            authority_Prefix = "com.sina.push.lite.pushprovider.";
        }

        return authority_Prefix + PushUtils.Meta.getMetaData(mContext, Const.KEY_META_APPID);

    }

    public static Uri get_URI_GDID(Context mContext) {

        Uri URI_GDID = Uri.parse("content://" + Const.get_Authority(mContext)
                + "/push/" + Const.KEY_GDID);
        return URI_GDID;

    }

    public static Uri get_URI_GX_GDID(Context mContext) {

        Uri URI_GX_GDID = Uri.parse("content://" + Const.get_Authority(mContext)
                + "/push/" + Const.KEY_GX_GDID);
        return URI_GX_GDID;

    }

    public static Uri get_URI_APPID(Context mContext) {

        Uri URI_APPID = Uri.parse("content://" + Const.get_Authority(mContext)
                + "/push/" + Const.KEY_APPID);
        return URI_APPID;

    }
}
