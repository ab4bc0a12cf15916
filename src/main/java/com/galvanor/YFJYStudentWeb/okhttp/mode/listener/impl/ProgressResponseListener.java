/*
 * Callback receiving response read progress: bytes read, total length, and completion flag.
 */
package com.galvanor.YFJYStudentWeb.okhttp.mode.listener.impl;

public interface ProgressResponseListener {
    /** 响应进度监听器*/
    void onResponseProgress(long bytesRead, long contentLength, boolean done);
}
