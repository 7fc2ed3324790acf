/*
 * Builds one process-wide Retrofit instance that turns service interfaces into clients, parsing
 * bodies with Gson and returning RxJava observables. getInstance creates the singleton lazily
 * under a class lock. The constructor takes its OkHttp client from getVDunClient, which extends
 * the common builder (timeouts, disk cache, logging) with VDunInterceptor.
 */
package com.sina.merp.retrofit;

import com.sina.merp.MerpApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitService {
    private Retrofit mVDunRetrofit;

    public static final String VDUN_BASE_URL = "https://vpn.corp.example/staffvdun";

    private RetrofitService() {
        if (mVDunRetrofit == null) {
            mVDunRetrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .client(getVDunClient())
                    .build();
        }
    }

    /**
     * Marked volatile so the double-checked locking in getInstance gives other threads a fully
     * constructed object.
     */
    private static volatile RetrofitService mRetrofitService = null;

    public static RetrofitService getInstance() {
        if (mRetrofitService == null) {
            synchronized (RetrofitService.class) {
                // Checked again inside the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (mRetrofitService == null) {
                    mRetrofitService = new RetrofitService();
                }
            }
        }
        return mRetrofitService;
    }

    public <T> T getVDunService(Class<T> tclass) {
        return mVDunRetrofit.create(tclass);
    }

    private OkHttpClient getVDunClient() {
        // VDunInterceptor is added after the logging interceptor from the common builder, so it
        // sits inside it in the application interceptor chain.
        OkHttpClient client = getCommonClientBuild()
                .addInterceptor(new VDunInterceptor())
                .build();
        return client;
    }

    private OkHttpClient.Builder getCommonClientBuild() {

        File cacheFile = new File(MerpApplication.getContext().getExternalCacheDir(), "cache");
        // 1024 * 1024 * 10 = 10,485,760 bytes of disk cache, in a "cache" folder under the app's
        // external cache directory.
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 10); //10Mb

        //Log信息拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

        // At level NONE this interceptor logs nothing, and raising it here affects every client
        // built from this builder.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        //设置超时时间及请求缓存
        OkHttpClient.Builder cacheBuilder = new OkHttpClient.Builder()
                .writeTimeout(5, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(5, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(5, TimeUnit.SECONDS)  //设置读取超时时间
                .cache(cache)
                .addInterceptor(loggingInterceptor);

        return cacheBuilder;
    }
}
