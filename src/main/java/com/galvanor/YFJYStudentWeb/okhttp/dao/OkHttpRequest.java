/*
 * Keeps a single lazily created OkHttpClient behind getInstall, so every request made through
 * enqueue shares its connection pool and dispatcher threads.
 */
package com.galvanor.YFJYStudentWeb.okhttp.dao;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 共用一个OkHttpClient的网络请求
 */
public class OkHttpRequest {

    private static OkHttpRequest instance;

    private final OkHttpClient mClient;

    private OkHttpRequest() {
        mClient = new OkHttpClient();
    }

    /**
     * 获取共用的实例
     */
    public static synchronized OkHttpRequest getInstall() {
        if (instance == null) {
            instance = new OkHttpRequest();
        }
        return instance;
    }

    /**
     * 异步执行请求，callback在后台线程回调
     */
    public void enqueue(Request request, Callback callback) {
        // Returns at once; the Call is not kept, so it cannot be cancelled through this class.
        mClient.newCall(request).enqueue(callback);
    }
}
