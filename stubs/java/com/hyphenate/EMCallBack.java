// Stand-in for the Hyphenate (Easemob) chat SDK: the callback of an asynchronous call (login, send, download).
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
