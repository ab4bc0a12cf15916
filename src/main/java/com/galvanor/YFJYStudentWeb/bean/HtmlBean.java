/*
 * Carries only the integer code of the html courseware download response.
 */
package com.galvanor.YFJYStudentWeb.bean;

/**
 * html课件下载请求的返回结果
 */
public class HtmlBean {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
