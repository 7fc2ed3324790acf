/*
 * Hands out one shared instance, created lazily on the first call. The constructor ignores its
 * context, and the creation lock is taken on the context the caller passes in.
 */
package com.sina.merp.okhttp;

import android.app.Application;
import android.content.Context;

public class OkHttpManager extends Application {

    private static OkHttpManager instance;
    /**
     * 私有构造函数， 防止在外面创建对象
     */

    private OkHttpManager(Context context) {

    }


    /**
     * 获取单例
     */
    public static OkHttpManager getOkHttpManager(Context context) {

        if (instance == null) {
            synchronized (context) {
                instance = new OkHttpManager(context);
            }
        }

        return instance;
    }
}
