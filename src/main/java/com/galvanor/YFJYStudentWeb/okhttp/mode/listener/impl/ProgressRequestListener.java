package com.galvanor.YFJYStudentWeb.okhttp.mode.listener.impl;

/**
 * Upload side: reports progress while the request body is written.
 */
public interface ProgressRequestListener {
    /**
     * 上传进度监听器
     * @param bytesRead     目前上传多少
     * @param contentLength 总长度
     * @param done          写入完毕
     */
    void onRequestProgress(long bytesRead, long contentLength, boolean done);
}
