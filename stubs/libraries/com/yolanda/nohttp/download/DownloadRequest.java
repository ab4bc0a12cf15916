// Stand-in for the NoHttp library (com.yolanda.nohttp), which is not served in the form this app calls: what to download and where; a DownloadQueue runs it.
package com.yolanda.nohttp.download;

import okhttp3.Call;

public class DownloadRequest {
    final String url;
    final String folder;
    final String filename;
    final boolean isRange;
    final boolean isDeleteOld;
    volatile boolean cancelled;
    volatile Call call; // the running transfer, if any

    public DownloadRequest(String url, String folder, String filename, boolean isRange, boolean isDeleteOld) {
        this.url = url;
        this.folder = folder;
        this.filename = filename;
        this.isRange = isRange;
        this.isDeleteOld = isDeleteOld;
    }

    /** Stops the transfer; the listener then gets onCancel instead of onFinish or onDownloadError. */
    public void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }
}
