/*
 * Reads hardware identifiers: the IMEI from the telephony service, the Wi-Fi MAC address from the
 * current connection info, and the build fingerprint. The IMEI and MAC lookups return null when
 * the system service is missing. The IMEI lookup also maps an empty value, or a SecurityException
 * from a missing phone-state permission, to null.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 设备信息：IMEI、MAC、指纹
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * 获取手机IMEI，没有权限或取不到时返回null
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        try {
            String imei = tm.getDeviceId();
            if (imei == null || imei.length() == 0) {
                return null;
            }
            return imei;
        } catch (SecurityException e) {
            LogUtils.e(TAG, "getPhoneIMEI - " + e);
            return null;
        }
    }

    /**
     * 获取WIFI网卡的MAC地址，取不到时返回null
     */
    @SuppressLint("HardwareIds")
    public static String getPhoneMac(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getMacAddress();
    }

    /**
     * 当前WIFI连接信息，取不到时返回null
     */
    static WifiInfo getWifiInfo(Context context) {
        // The application context is used for the Wi-Fi service lookup whatever kind of Context is
        // passed in.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * 获取设备指纹
     */
    public static String getFingerPrint() {
        // A constant string from the build, the same on every call and on devices running the same
        // build.
        return Build.FINGERPRINT;
    }
}
