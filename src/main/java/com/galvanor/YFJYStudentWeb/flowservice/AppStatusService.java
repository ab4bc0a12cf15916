/*
 * Shows a small overlay view, vertically centred at the end edge, for as long as the service
 * lives, and turns each tap on it into a ClassInteractActivity.FLOW_WINDOW_CLICK broadcast. The
 * view is added to the WindowManager in onCreate and removed in onDestroy; binding is not
 * supported. Adding the view needs the overlay permission, and without it addView fails during
 * creation.
 */
package com.galvanor.YFJYStudentWeb.flowservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.galvanor.YFJYStudentWeb.R;
import com.galvanor.YFJYStudentWeb.activity.ClassInteractActivity;
import com.galvanor.YFJYStudentWeb.util.LogUtils;

/**
 * 课堂互动悬浮窗：点击后发送 ClassInteractActivity.FLOW_WINDOW_CLICK 广播
 */
public class AppStatusService extends Service {

    private static final String TAG = "AppStatusService";

    private WindowManager mWindowManager;
    private View mFloatView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O, apps can no longer use TYPE_PHONE, so TYPE_APPLICATION_OVERLAY is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys and focus stay with the app underneath while taps on the view
        // still reach it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mFloatView = LayoutInflater.from(this).inflate(R.layout.view_flow_window, null);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "flow window click");
                sendBroadcast(new Intent(ClassInteractActivity.FLOW_WINDOW_CLICK));
            }
        });
        mWindowManager.addView(mFloatView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded and cleared so that the view is removed from the WindowManager at most once.
        if (mFloatView != null) {
            mWindowManager.removeView(mFloatView);
            mFloatView = null;
        }
    }
}
