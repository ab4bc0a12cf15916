/*
 * Reports whether the active network is Wi-Fi and connected, using ConnectivityManager.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型判断
 */
public class NetOpinionUtils {

    /**
     * 当前网络是否为已连接的WIFI
     */
    public static Boolean checkNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, when it is mobile or another type, or
        // when the Wi-Fi link is not yet connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }
}
