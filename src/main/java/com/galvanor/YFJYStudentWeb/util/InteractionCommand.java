package com.galvanor.YFJYStudentWeb.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractionCommand {
	public static final String KEY_WHOLE_STATUS = "";// 上课状态
	public static final String KEY_COURSE_STATUS = "";// ppt页面状态
	public static final String KEY_HOMEWORK_STATUS = "";// 作业状态
	public static final String KEY_RESPONDER_STATUS = "";// 指令响应器状态
	public static final String KEY_HTML_STATUS = "";
	public static final String LAST_STATUS = "lastStatus";
	
	/**
	 *           Html状态
	 *  Html状态-----------------开关（上课状态）
	 *  0   0   0   0   0   0   0   0
	 *  7   6   5   4   3   2   1   0
	 *  
	 * @param command 命令字
	 * @return 返回的状态字
	 * 
	 * 以1开头表示上课        0表示上课结束
	 * 
	 */
	public static String backCommand(Context context, String command){
		
		// Returns null for an empty command, for a whole status whose first digit is not 1, and
		// when that status equals the stored one. Each command whose status parses is stored as
		// the last status. A null command throws.
		if (command.length() > 0){
			try {
				JSONObject jsonObj = new JSONObject(command);
				// getInt throws JSONException when the key is missing or not numeric, and the
				// catch below then returns null.
				String wholeStatus = jsonObj.getInt(KEY_WHOLE_STATUS)+"";
				String lastStatus = SpUtils.getString(context, LAST_STATUS, "");
				SpUtils.setString(context, LAST_STATUS, command);// 保存本次状态，供下次比较
				
				if(wholeStatus.substring(0,1).equals("1")){//上课
					// When nothing is stored yet, getCommand reports the first field whose leading
					// digit is 1.
					if(lastStatus == null || lastStatus.equals("")){//第一次进入系统
						return getCommand(jsonObj, null);
					}
					else{
						JSONObject lastJsonObj = new JSONObject(lastStatus);
						String lastWhole = lastJsonObj.getInt(KEY_WHOLE_STATUS)+"";
						if(!lastWhole.equals(wholeStatus)){//与上次的状态不一样，说明状态有变化
							return getCommand(jsonObj, lastJsonObj);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("", "backCommand - " + e);
				SpUtils.setString(context, LAST_STATUS, command);
			}
		}
		
		return null;
	}
	
	/**
	 * Fields are checked in the fixed order whole, course, homework, html. The first one that
	 * changed is returned as its decimal string, or with last null, the first one starting with 1.
	 */
	public static String getCommand(JSONObject current,JSONObject last){
		try {
			String whole = current.getInt(KEY_WHOLE_STATUS)+"";
			String course = current.getInt(KEY_COURSE_STATUS)+"";
			String homeWork = current.getInt(KEY_HOMEWORK_STATUS)+"";
			String html = current.getInt(KEY_HTML_STATUS)+"";
			
			//以上是新的状态，以下是过去的状态
			if(last != null){
				String lastWhole = last.getInt(KEY_WHOLE_STATUS)+"";
				String lastCourse = last.getInt(KEY_COURSE_STATUS)+"";
				String lastHomeWork = last.getInt(KEY_HOMEWORK_STATUS)+"";
				String lastHtml = last.getInt(KEY_HTML_STATUS)+"" ;
				
				if(!whole.equals(lastWhole)){
					return whole;
				}
				else if(!course.equals(lastCourse)){
					return course;
				}
				else if(!homeWork.equals(lastHomeWork)){
					return homeWork;
				}
				else if(!html.equals(lastHtml)){
					return html;
				}
				else{
					return null;
				}
			}
			else{
				if(isStatus(whole) == 1){
					return whole;
				}
				else if(isStatus(course) == 1){
					return course;
				}
				else if(isStatus(homeWork) == 1){
					return homeWork;
				}
				else if(isStatus(html) == 1){
					return html;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("", "getCommand - " + e);
		}
		return null;
	}
	
	/**
	 * Returns the leading digit. A negative value starts with '-' and throws
	 * NumberFormatException, which is not a JSONException, so it escapes getCommand and
	 * backCommand.
	 */
	public static int isStatus(String comm){
		String head = comm.substring(0, 1);
		return Integer.parseInt(head);
	}
}
