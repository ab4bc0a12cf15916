/*
 * Holds one NoHttp download queue for the whole process, created lazily on the first
 * getDownloadInstance call. add hands each request and its listener to that queue, which runs the
 * download and reports progress to the listener.
 */
package com.galvanor.YFJYStudentWeb.nohttp;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

/**
 * 下载队列，全局只有一个
 */
public class CallServer {

    private static CallServer downloadInstance;

    private final DownloadQueue downloadQueue;

    private CallServer() {
        downloadQueue = NoHttp.newDownloadQueue();
    }

    /**
     * 获取共用的下载实例
     */
    public static synchronized CallServer getDownloadInstance() {
        if (downloadInstance == null) {
            downloadInstance = new CallServer();
        }
        return downloadInstance;
    }

    /**
     * 添加一个下载任务
     *
     * @param what     用来标志请求，回调时原样返回
     * @param request  下载请求
     * @param listener 下载监听
     */
    public void add(int what, DownloadRequest request, DownloadListener listener) {
        // The what value is passed through so that one listener can tell several downloads apart.
        downloadQueue.add(what, request, listener);
    }
}
