// Stand-in for the NoHttp library (com.yolanda.nohttp), which is not served in the form this app calls: downloads one request at a time through OkHttp on a background thread, reporting on the main thread.
package com.yolanda.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadQueue {
    /**
     * A plain OkHttpClient. Settings made through NoHttp's own initialization, such as timeouts or
     * cookies, have no effect on these downloads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * There is one worker thread, so downloads run one after another in the order they were added.
     * NoHttp's own download queue runs as many at once as its thread pool size.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadQueue() {
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(what, request, listener);
            }
        });
    }

    private void download(final int what, DownloadRequest request, final DownloadListener listener) {
        File folder = new File(request.folder);
        final File file = new File(folder, request.filename);
        File temp = new File(folder, request.filename + ".nohttp");
        Response response = null;
        try {
            if (request.cancelled) {
                throw new IOException("Canceled");
            }
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create folder " + folder);
            }
            if (request.isDeleteOld && file.exists() && !file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
            if (!request.isRange) {
                temp.delete();
            }
            long start = temp.length(); // 0 when there is no partial file
            Request.Builder builder = new Request.Builder().url(request.url);
            if (start > 0) {
                builder.header("Range", "bytes=" + start + "-");
            }
            Call call = CLIENT.newCall(builder.build());
            request.call = call;
            if (request.cancelled) {
                call.cancel();
            }
            response = call.execute();
            if (response.code() == 416) {
                temp.delete(); // the partial file does not fit the server's file: start over next time
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url);
            }
            final boolean isResume = start > 0 && response.code() == 206;
            if (!isResume) {
                start = 0;
            }
            long length = response.body().contentLength();
            final long rangeSize = start;
            final long allCount = length < 0 ? 0 : start + length;
            final Headers headers = new Headers(response.headers());
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(what, isResume, rangeSize, headers, allCount);
                }
            });

            long count = start;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(temp, isResume);
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    final int progress = allCount > 0 ? (int) (count * 100 / allCount) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long fileCount = count;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(what, progress, fileCount);
                            }
                        });
                    }
                }
            } finally {
                out.close();
            }
            if (request.cancelled) {
                throw new IOException("Canceled");
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot move " + temp + " to " + file);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(what, file.getAbsolutePath());
                }
            });
        } catch (final Exception e) { // IOException, or a malformed url from OkHttp
            if (request.cancelled) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel(what);
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadError(what, e);
                    }
                });
            }
        } finally {
            request.call = null;
            if (response != null) {
                response.close();
            }
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
