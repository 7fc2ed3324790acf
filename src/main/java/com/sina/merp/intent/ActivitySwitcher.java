/*
 * Routes activity results to callbacks registered by request code: a caller registers a Callback
 * under one of the RequestCode values, and the activity forwards each result to handleResult.
 * handleResult runs the matching callback only for RESULT_OK. The map holds one callback per code,
 * so registering the same code again replaces the earlier one.
 */
package com.sina.merp.intent;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

public class ActivitySwitcher {

    public static class RequestCode {
        public static final int SCAN_WEB = 1;
        public static final int SCAN_APP = 2;
        public static final int SHAKE_WEB = 3;
        public static final int SHAKE_APP = 4;
        public static final int CAMERA = 5;
        public static final int ALBUM = 6;
        public static final int EMAIL = 7;
        public static final int INTRO = 8;
        public static final int CUT = 9;
    }


    public static SparseArray<Callback> callbacks = new SparseArray<Callback>();

    public static void handleResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Callback cb = callbacks.get(requestCode);
            if (cb != null) {
                cb.call(data);
            }
        }
    }

    public static void registCallback(int code, Callback callback) {
        callbacks.put(code, callback);
    }

    public abstract static class Callback {
        public abstract void call(Intent data);
    }


}
