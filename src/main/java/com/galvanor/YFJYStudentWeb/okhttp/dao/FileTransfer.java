/*
 * Contract for building an upload Request from a context, tag, URL, name and file path, plus a
 * download call keyed by a tag.
 */
package com.galvanor.YFJYStudentWeb.okhttp.dao;

import android.content.Context;

import okhttp3.Request;

public interface FileTransfer {

    Request upload(Context context,
                   String tag,
                   String url,
                   String name,
                   String path);



    void download(String tag);

}
