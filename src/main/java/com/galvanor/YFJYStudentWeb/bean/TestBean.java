/*
 * Carries only the integer code of the exercise data download response.
 */
package com.galvanor.YFJYStudentWeb.bean;

/**
 * 练习数据下载请求的返回结果
 */
public class TestBean {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
