/*
 * Starts the separate SecID app's home activity by explicit component and asks it for QR
 * authorization, a TOTP token, login or logout. The kind of request goes in the SDK_REQUEST extra.
 * Results arrive later in the caller's onActivityResult under the request code used. login reads
 * the static sdk_* fields, so they must be set before calling it. Each public call returns false
 * when the launch throws or, for login, when those fields are empty.
 */
package com.garvira.sportal.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

/**
 * SecID Lite 接口封装
 */
public class LibSecIDLite {
    private static final String LOG = "LibSecIDLite";

    public static final String KEY_SECID_ERRCODE  = "secid_errcode";
    public static final String KEY_SECID_ERRMSG   = "secid_errmsg";
    public static final String KEY_SECID_TOKEN    = "secid_token";
    public static final String KEY_SECID_UID      = "secid_uid";
    public static final String KEY_SECID_ADDRS    = "secid_addrs";
    public static final String KEY_SECID_PORT     = "secid_port";
    public static final String KEY_SECID_USERNAME = "secid_username";
    public static final String KEY_SECID_PASSWORD = "secid_pass";

    public static final String KEY_TOTP_TOKEN      = "totp_token";
    public static final String KEY_TOTP_EXPIRATION = "totp_expiration";

    /**
     * The receiving app must read this exact key string to find the request kind.
     */
    public static final String SDK_REQUEST  = "requset";
    private static final String REQUEST_QR_AUTH    = "qr_auth";
    private static final String REQUEST_TOKEN_AUTH = "token_auth";
    private static final String REQUEST_LOGIN      = "login";
    private static final String REQUEST_LOGOUT     = "logout";

    private static final String SECID_PKGNAME = "com.garvira.secid";
    private static final String SECID_MAIN_ACTIVITY = "com.garvira.secid.activity.HomeActivity";

    /**
     * logout launches with REQUEST_CODE_QR, which equals REQUEST_CODE_LOGOUT (4960), so logout
     * results come back under REQUEST_CODE_LOGOUT and QR results share that code.
     */
    public static final int REQUEST_CODE_LOGIN   =   4959;
    public static final int REQUEST_CODE_LOGOUT  =   4960;
    public static final int REQUEST_CODE_TOTP    =   4958;
    private static final int REQUEST_CODE_QR     =   4960;


    /**
     * Process-wide login settings shared by every caller; login sends them only when all four are
     * non-empty.
     */
    public static String sdk_addrs = "";
    public static String sdk_port = "";
    public static String sdk_username = "";
    public static String sdk_password = "";

    /**
     * Copies the extras of bundle into an explicit intent and adds the caller's package name. A
     * true result only means the activity start was requested; any exception, such as the app not
     * being installed, gives false.
     */
    private static boolean launchSecID(Activity activity, Intent bundle, int reuestCode) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(SECID_PKGNAME, SECID_MAIN_ACTIVITY));
            intent.putExtras(bundle);
            intent.putExtra("package_name", activity.getPackageName());
            activity.startActivityForResult(intent, reuestCode);
            return true;
        }catch (Exception ignore) {}
        return false;
    }

    private static boolean authorizeQRCode(Activity activity, String qrcode) {
        Intent bundle = new Intent();
        bundle.putExtra(SDK_REQUEST, REQUEST_QR_AUTH);
        bundle.putExtra("qrcode", qrcode);
        return launchSecID(activity, bundle, REQUEST_CODE_QR);
    }

    public static boolean getTOTP(Activity activity) {
        Intent bundle = new Intent();
        bundle.putExtra(SDK_REQUEST, REQUEST_TOKEN_AUTH);
        return launchSecID(activity, bundle, REQUEST_CODE_TOTP);
    }

    public static boolean login(Activity activity) {
        Intent bundle = new Intent();
        boolean result;
        bundle.putExtra(SDK_REQUEST, REQUEST_LOGIN);
        // If any of the four settings is empty, an error is logged and false is returned without
        // launching anything.
        if( sdk_addrs.isEmpty() || sdk_port.isEmpty() || sdk_username.isEmpty() || sdk_password.isEmpty() ) {
            Log.e(LOG, "login params in error");
            result=false;
        }else {
            // The password is sent in the intent but left out of this log line.
            Log.d(LOG, "login params => addr " + sdk_addrs +
                    ", port " + sdk_port +
                    ", username " + sdk_username);
            bundle.putExtra(KEY_SECID_ADDRS, sdk_addrs);
            bundle.putExtra(KEY_SECID_PORT, sdk_port);
            bundle.putExtra(KEY_SECID_USERNAME, sdk_username);
            bundle.putExtra(KEY_SECID_PASSWORD, sdk_password);
            result=launchSecID(activity, bundle, REQUEST_CODE_LOGIN);
        }
        return result;
    }

    public static boolean logout(Activity activity) {
        Intent bundle = new Intent();
        bundle.putExtra(SDK_REQUEST, REQUEST_LOGOUT);
        return launchSecID(activity, bundle, REQUEST_CODE_QR);
    }
}
