// Stand-in for the NoHttp library (com.yolanda.nohttp), which is not served in the form this app calls: the result type the app's HttpListener names.
package com.yolanda.nohttp.rest;

public interface Response<T> {
}
