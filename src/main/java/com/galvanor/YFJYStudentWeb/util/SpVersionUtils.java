/*
 * Stores version strings in a private SharedPreferences file of its own, apart from SpUtils' file,
 * so the same key in each file holds an independent value.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 课件版本号的存储，单独使用一个SharedPreferences文件
 */
public class SpVersionUtils {

    private static final String SP_NAME = "yf_courseware_version";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取版本号，没有时返回defValue
     */
    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    /**
     * 保存版本号
     */
    public static void setString(Context context, String key, String value) {
        // apply() writes to disk in the background; getString sees the new value at once.
        getSp(context).edit().putString(key, value).apply();
    }
}
