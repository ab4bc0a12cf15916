/*
 * Formats the Wi-Fi IPv4 address from DeviceUtils.getWifiInfo as a dotted string, or returns null.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;
import android.net.wifi.WifiInfo;

/**
 * 获取本机IP地址
 */
public class MacAddressUtils {

    /**
     * 从WIFI连接信息中取IPv4地址，如 192.168.1.10；未知(0)时返回null
     */
    public static String getIpAddress(Context context) {
        WifiInfo info = DeviceUtils.getWifiInfo(context);
        if (info == null) {
            return null;
        }
        // The lowest byte is the first octet, so 0x0A01A8C0 formats as 192.168.1.10.
        int ip = info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo给出的是小端序的整数
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
