/*
 * Reads two facts about this app from the platform: its version name from PackageManager, and
 * whether its own process is in the foreground from ActivityManager. Both methods are stateless
 * and need only a Context.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageInfoUtils {

    /**
     * Looks up the versionName of the app's own package. If the lookup throws, a fixed error text
     * is returned, so callers get a string rather than an exception.
     */
    public static String getPackageVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = null;
        try {
            PackageInfo packinfo = manager.getPackageInfo(context.getPackageName(), 0);
            name = packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            name = "解析版本号失败";
        }
        return name;
    }
    
    public static boolean isAppOnForeground(Context context) {
		// Returns a list of application processes that are running on the
		// device
		
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list is treated as not being in the foreground.
        if (appProcesses == null)
            return false;

        // A process counts only if its name equals the package name exactly and its importance is
        // IMPORTANCE_FOREGROUND. A process named like package:remote is therefore not matched.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
    
}
