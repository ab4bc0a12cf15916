/*
 * Time helpers built on Calendar and the system clock: formatting instants with a Chinese date
 * pattern, splitting H:mm:ss strings into fields, counting days between instants, checking for
 * weekends and supplying a default schedule as JSON. The three field parsers locate colons, parse
 * the text between them and wrap any failure in FormatTimeErrorException. Methods that read the
 * clock use the device's default time zone, and no state is kept.
 */
package com.galvanor.YFJYStudentWeb.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	private static final String TAG = "ELianTelService===";

	/**
	 * 获取当前的秒值
	 * @return
	 */
	public static long getCurrentSecond(){
		// Returns only the seconds field of the current time, from 0 to 59, not an epoch value.
		return Calendar.getInstance().get(Calendar.SECOND);
	}

	/**
	 * 将当前的毫秒值放大后截取其中的三位数字
	 * @return
	 */
	public static String getMixSecond(){
		// Multiplying by 1000 appends three zeros to the millisecond clock, and characters 8 to 10
		// are then taken. For 1700000012345 the string is 1700000012345000, giving "123": tens of
		// seconds, seconds and hundreds of milliseconds.
		long currentSecond =System.currentTimeMillis()*1000;
		String mix = currentSecond + "";
		return mix.substring(8, 11);
	}

	/**
	 * 获取当前时间
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getFormatTime(){
		// 时间格式化
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        // 现在时间
        Date curDate = new Date(System.currentTimeMillis());
        // 分解
        return formatter.format(curDate);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getFormatTime(long time){
		// 时间格式化
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        // 指定时间
        Date curDate = new Date(time);
        // 分解
        return formatter.format(curDate);
	}
	
	/**
	 * 对比两个时间相差天数，小的在前，大的在后；
	 * @param oldTime 旧时间
	 * @param currentTime 当前时间
	 * @return 返回天数
	 */
	public static int getRelativeDays(long oldTime, long currentTime){
		long relativeTime = currentTime - oldTime;
		
		int dd = 1000 * 60 * 60 * 24;
		
		// Integer division truncates toward zero. A 36-hour difference gives 1, and a negative
		// difference gives a negative count.
		return (int)(relativeTime / dd);
	}
	
	/**
	 * 从时间段中获取小时
	 * @param str 时间段字符串
	 * @return 小时
	 * @throws FormatTimeErrorException 自定义时间段格式异常
	 */
	public static int getFormatHour(String str) throws FormatTimeErrorException{
		try {
			// The hour is the text before the first colon, so "7:30:00" gives 7. With no colon,
			// indexOf returns -1, substring throws, and that is rethrown as
			// FormatTimeErrorException.
			str = str.substring(0, str.indexOf(":"));
			return Integer.parseInt(str);
		} catch (Exception e) {
			throw new FormatTimeErrorException("时间段格式异常");
		}
	}
	
	/**
	 * 从时间段中获取分钟
	 * @param str 时间段字符串
	 * @return 分钟
	 * @throws FormatTimeErrorException 自定义时间段格式异常
	 */
	public static int getFormatMinute(String str) throws FormatTimeErrorException{
		try {
			// The minute is the text between the first and last colon, so "7:30:00" gives 30. A
			// string with only one colon produces a reversed range and throws.
			str = str.substring(str.indexOf(":") + 1, str.lastIndexOf(":"));
			return Integer.parseInt(str);
		} catch (Exception e) {
			throw new FormatTimeErrorException("时间段格式异常");
		}
	}
	
	/**
	 * 从时间段中获取秒
	 * @param str 时间段字符串
	 * @return 秒
	 * @throws FormatTimeErrorException 自定义时间段格式异常
	 */
	public static int getFormatSecond(String str) throws FormatTimeErrorException{
		try {
			// The second is everything after the last colon. With no colon, lastIndexOf returns -1
			// and the whole string is parsed, so "45" gives 45.
			str = str.substring(str.lastIndexOf(":") + 1, str.length());
			return Integer.parseInt(str);
		} catch (Exception e) {
			throw new FormatTimeErrorException("时间段格式异常");
		}
	}
	
	public static class FormatTimeErrorException extends Exception{
		private static final long serialVersionUID = -2992284109668400826L;

		public FormatTimeErrorException(String message) {
			super(message);
		}
	}
	
	/**
	 * 返回本地默认的时间段列表（JSON）
	 * @return
	 */
	public static String getLocalTime(){
		StringBuffer sb = new StringBuffer();
		
		// Builds two periods, 7:30:00 to 12:05:00 and 14:00:00 to 18:45:00, as begin/end strings
		// in the form the parsers above read.
		sb.append("{")
		  .append("\"list\":")
		  .append("[{")
		  .append("\"end\":\"12:05:00\",")
		  .append("\"begin\":\"7:30:00\"")
		  .append("},{")
		  .append("\"end\":\"18:45:00\",")
		  .append("\"begin\":\"14:00:00\"")
		  .append("}")
		  .append("]")
		  .append("}");
		
		return sb.toString();
	}
	
	/**
	 * 判断今天是否为周六或者周日
	 * @return 是：返回true，  否：返回false
	 */
	public static boolean isWeeken(){
		Calendar calendar = Calendar.getInstance();
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		
		if(week == Calendar.SATURDAY || week == Calendar.SUNDAY){
			return true;
		}
		return false;
	}
	
	public static int getCurrentHour(){
		Calendar c =Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		// Rounds up when any minute has passed and ignores seconds. 9:00:59 stays 9, 9:01 gives
		// 10, and 23:15 gives 24 rather than 0.
		if(minute > 0){
			hour ++;
		}
		
		return hour ;
	}
	
}
