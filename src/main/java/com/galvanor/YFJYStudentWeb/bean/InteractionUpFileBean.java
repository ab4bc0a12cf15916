/*
 * Plain holder for an interaction upload response: an integer code, a media id and a url string,
 * each with a getter and a setter and no logic.
 */
package com.galvanor.YFJYStudentWeb.bean;

/**
 * 互动上传返回结果
 */
public class InteractionUpFileBean {

    private int code;
    private int mediaId;
    private String url;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
