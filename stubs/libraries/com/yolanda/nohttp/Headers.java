// Stand-in for the NoHttp library (com.yolanda.nohttp), which is not served in the form this app calls: the response headers of a download, wrapping OkHttp's.
package com.yolanda.nohttp;

public class Headers {
    private final okhttp3.Headers headers;

    public Headers(okhttp3.Headers headers) {
        this.headers = headers;
    }
}
