/*
 * Starts and stops ExcelHtmlPollService through the given Context. Both methods build an explicit
 * intent for that service class, so a stop reaches the service that a start launched. A repeated
 * start is delivered to the running service rather than creating a second one.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;
import android.content.Intent;

import com.galvanor.YFJYStudentWeb.service.ExcelHtmlPollService;

public class PollingControlUtils {

    private static final String TAG = "PollingControlUtils";

    public static void startPolling(Context context) {
        LogUtils.d(TAG, "Start polling service...");
        
        Intent intent = new Intent(context, ExcelHtmlPollService.class);
        context.startService(intent);
    }

    public static void stopPolling(Context context) {
        LogUtils.d(TAG, "Stop polling service...");

        Intent intent = new Intent(context, ExcelHtmlPollService.class);
        context.stopService(intent);
    }

}
