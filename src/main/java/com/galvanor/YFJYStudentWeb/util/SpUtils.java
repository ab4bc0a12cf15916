/*
 * Reads and writes string and int settings in one private SharedPreferences file, which is opened
 * by name through the given context on each call, so every caller sees the same values.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具，应用的配置都存在同一个文件里
 */
public class SpUtils {

    private static final String SP_NAME = "yf_student_config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取字符串，没有时返回defValue
     */
    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    /**
     * 保存字符串
     */
    public static void setString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after this already sees the new value.
        getSp(context).edit().putString(key, value).apply();
    }

    /**
     * 读取整数，没有时返回defValue
     */
    public static int getInt(Context context, String key, int defValue) {
        return getSp(context).getInt(key, defValue);
    }

    /**
     * 保存整数
     */
    public static void setInt(Context context, String key, int value) {
        getSp(context).edit().putInt(key, value).apply();
    }
}
