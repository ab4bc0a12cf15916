/*
 * Builds the JSON text sent by UDP broadcast, with studentId before address because the ordered
 * fastjson JSONObject keeps insertion order.
 */
package com.galvanor.YFJYStudentWeb.util;

import com.alibaba.fastjson.JSONObject;

/**
 * 组装发送的数据
 */
public class DataUtils {

    /**
     * UDP广播内容，如 {"studentId":"139","address":"192.168.1.10"}
     */
    public static String getSendJsonData(String studentId, String address) {
        JSONObject json = new JSONObject(true);
        json.put("studentId", studentId);
        json.put("address", address);
        return json.toJSONString();
    }
}
