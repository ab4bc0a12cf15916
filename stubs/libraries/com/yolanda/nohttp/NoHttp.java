// Stand-in for the NoHttp library (com.yolanda.nohttp), which is not served in the form this app calls: makes download requests and queues that download through OkHttp.
package com.yolanda.nohttp;

import android.content.Context;

import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

public class NoHttp {

    /** Nothing to set up: the downloads need no context. */
    public static void initialize(Context context) {
    }

    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String filename,
                                                        boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, filename, isRange, isDeleteOld);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }
}
