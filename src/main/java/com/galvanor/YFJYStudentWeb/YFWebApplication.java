/*
 * Stores itself in a static field in onCreate so getInstance can hand out a global Context; before
 * that, getInstance returns null.
 */
package com.galvanor.YFJYStudentWeb;

import android.app.Application;

/**
 * 应用入口，供数据库和服务取得全局Context
 */
public class YFWebApplication extends Application {

    private static YFWebApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static YFWebApplication getInstance() {
        return instance;
    }
}
