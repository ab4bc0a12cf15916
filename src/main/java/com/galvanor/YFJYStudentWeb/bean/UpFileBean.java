/*
 * Plain holder for a file upload response: an integer code, an integer id and a url string, each
 * exposed through a getter and a setter with no checks.
 */
package com.galvanor.YFJYStudentWeb.bean;

/**
 * 文件上传返回结果
 */
public class UpFileBean {

    private int code;
    private int id;
    private String url;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
