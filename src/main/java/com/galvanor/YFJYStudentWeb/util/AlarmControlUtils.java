/*
 * Schedules and cancels AlarmManager broadcasts that are identified only by an action string. Each
 * method puts the action into an intent, wraps it in a broadcast PendingIntent with request code
 * 0, and passes it to AlarmManager using RTC wall-clock time. Because the intent carries nothing
 * else, one action string stands for one alarm. A cancel call must therefore receive the same
 * action that was used to set the alarm. The methods keep no state of their own beyond the
 * PendingIntent the system holds.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class AlarmControlUtils {

	private static final String TAG = "ELianTelService===";
	
	/**
	 *
	 * 开始个闹钟每天进行发送信息
	 * @param context
	 * @param hour 时
	 * @param minute 分
	 * @param second 秒
	 * @param action 广播
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void startTelAlarm(Context context, int hour, int minute, int second, String action) {
		Intent intent = new Intent();

		intent.setAction(action);

		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this action and request code 0
		// instead of replacing it, unlike every other method here.
		PendingIntent sender = PendingIntent.getBroadcast(
				context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Only hour, minute and second are replaced, so the target is that time on the current day
		// and the current milliseconds are kept. A time that has already passed today is not moved
		// forward, so AlarmManager treats the alarm as due at once.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// setExact schedules a single delivery using wall-clock time; the RTC type does not wake a
		// sleeping device.
		alarm.setExact(AlarmManager.RTC, c.getTimeInMillis(), sender);

		LogUtils.d(TAG, "开始计时===发送广播===启动毫秒值===" + c.getTimeInMillis());
		LogUtils.d(TAG, "开始计时===发送广播===闹钟启动时间===" + TimeUtils.getFormatTime(c.getTimeInMillis()));
		LogUtils.d(TAG, "开始计时===发送广播===发送广播时间===" + TimeUtils.getFormatTime());
	}

	/**
	 * 开始一次性闹钟
	 *
	 * @param context
	 * @param timeMills
	 * @param action 广播
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void startAlarmOnce(Context context, long timeMills, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		LogUtils.d("CheckPoll", "startAlarmOnce开始计时===发送广播" + timeMills);
		// FLAG_CANCEL_CURRENT discards any PendingIntent already made for this action, so a new
		// call replaces the previous one-shot alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarm.setExact(AlarmManager.RTC, timeMills, sender);
	}
	
	public static void startRepeatAlarm(Context context, long timeInMillis, String action, int time){

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(action);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// On KitKat and later, setWindow delivers once, at some point in a window of time
		// milliseconds starting at timeInMillis. On older versions the broadcast repeats every
		// time milliseconds starting at timeInMillis.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//在4.4之后，需要使用新的api才能正常运行
			am.setWindow(AlarmManager.RTC, timeInMillis, time, pi);
		} else {
			//使用传统的方法进行循环轮询
			am.setRepeating(AlarmManager.RTC,timeInMillis,time,pi);
		}

		LogUtils.d(TAG, "startRepeatAlarm===开始重复Alarm===" + TimeUtils.getFormatTime());
	}


	public static void cancelAlarm(Context context, String action) {
		LogUtils.d(TAG, "cancelAlarm===" + TimeUtils.getFormatTime());
		// The intent is built from the action alone, so it has to match the action used when the
		// alarm was scheduled.
		Intent intent = new Intent(action);
		PendingIntent sender = PendingIntent.getBroadcast(
				context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(sender);
	}
	
	/**
	 * Schedules exactly as startRepeatAlarm does, but without the log line.
	 */
	public static void setRepeatAlarmTime(Context context, long timeInMillis, String action, int time){

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(action);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//在4.4之后，需要使用新的api才能正常运行
			am.setWindow(AlarmManager.RTC, timeInMillis, time, pi);
		} else {
			//使用传统的方法进行循环轮询
			am.setRepeating(AlarmManager.RTC,timeInMillis,time,pi);
		}
	}
	
	/**
	 * Takes the same steps as cancelAlarm, but without logging.
	 */
	public static void cancelRepeatAlarm(Context context, String action){
		Intent intent = new Intent(action);
		PendingIntent pi = PendingIntent.getBroadcast(
				context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

}
