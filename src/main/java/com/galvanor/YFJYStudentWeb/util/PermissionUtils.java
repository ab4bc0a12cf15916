/*
 * Wraps runtime permission checks and requests for an Activity through the support library, and
 * reads the platform SDK level. checkPermission only reports the current state. Granting goes
 * through requestPermission, whose result reaches the activity's permission callback with the
 * given request code.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * 检查权限是否已经被授予
     *
     * @param thisActivity
     * @param permission   要检查的权限
     * @return
     */
    public static boolean checkPermission(Activity thisActivity, String permission) {

        // Returns true only for PERMISSION_GRANTED; any other result gives false.
        if (ContextCompat.checkSelfPermission(thisActivity,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            return false;
        } else {
            return true;
        }

    }

    /**
     * 请求相应的权限
     * @param thisActivity
     * @param permissionStr 要请求的权限
     * @param requestCode 请求码
     */
    public static void requestPermission(final Activity thisActivity, final String[] permissionStr, final int requestCode){

        // The request is issued from a newly started thread, not from the thread that called this
        // method.
        new Thread(){
            @Override
            public void run() {
                super.run();
                ActivityCompat.requestPermissions(thisActivity,
                        permissionStr,
                        requestCode);
            }
        }.start();

    }

    public static int getSDKVersionNumber() {
        int sdkVersion;
        try {
            // Build.VERSION.SDK holds the level as text; if that text is not numeric, the method
            // returns 0.
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }

}
