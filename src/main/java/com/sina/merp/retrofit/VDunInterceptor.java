/*
 * Passes every request down the OkHttp chain unchanged and returns the resulting response as-is.
 */
package com.sina.merp.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class VDunInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // 无VDUN特殊逻辑
        Request request = original;
        return chain.proceed(request);
    }
}
