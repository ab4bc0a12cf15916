package com.galvanor.YFJYStudentWeb.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galvanor.YFJYStudentWeb.util.LogUtils;

/**
 * IntentService
 */
public class MyIntentService extends IntentService {

    public static final String ACTION = "com.galvanor.YFJYStudentWeb.service.ExcelHtmlPollService";

    private static  final String TAG = "awj===";  //标识

    // TODO: Rename actions, choose action names that describe tasks that this
    // IntentService can perform, e.g. ACTION_FETCH_NEW_ITEMS
    private static final String ACTION_FOO = "com.galvanor.YFJYStudentWeb.service.action.FOO";
    private static final String ACTION_BAZ = "com.galvanor.YFJYStudentWeb.service.action.BAZ";

    // TODO: Rename parameters
    private static final String EXTRA_PARAM1 = "com.galvanor.YFJYStudentWeb.service.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.galvanor.YFJYStudentWeb.service.extra.PARAM2";


    private static int downLoadSize = 0;
    private static String times = "";                 //获取intent传入的int数据通过key
    private NotificationManager mManager;
    private Notification mNotification;
    private static Context instance;

    public MyIntentService() {
        super("MyIntentService");
    }

    /**
     * Starts this service with the given time as extra data.
     */
    public static void startAction(Context context,int time) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION);    //设置Action
        intent.putExtra(times,time);    //为Intent额外数据--int类型
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Baz with the given parameters.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBaz(Context context, String param1, String param2) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_BAZ);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * 从onStartCommand继承到了onHandleIntent
     * 继承不必再进行创建一个线程，他有系统会自动转到后台线程中执行
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION.equals(action)){
                LogUtils.d(TAG + TAG + TAG + action);
                //获取传入Intent的额外信息
                final String param1 = String.valueOf(intent.getIntExtra(times, 0));
                handleActionFoo(param1);
            }else if (ACTION_BAZ.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionBaz(param1, param2);
            }
        }
    }

    /**
     * Handle action Foo in the provided background thread with the provided
     * parameters.
     */
    private void handleActionFoo(String param1) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Handle action Baz in the provided background thread with the provided
     * parameters.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
