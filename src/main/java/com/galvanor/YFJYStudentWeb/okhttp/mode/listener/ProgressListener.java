package com.galvanor.YFJYStudentWeb.okhttp.mode.listener;

/**
 * Called repeatedly while a body transfers; done marks the final call.
 */
public interface ProgressListener {
    /**
     * 进度广播
     * @param bytesRead     读取了多少
     * @param contentLength 内容长度
     * @param done          是否读取完
     */
    void onProgress(long bytesRead, long contentLength, boolean done);
}
