/*
 * Builds multipart/form-data POST requests carrying one file, optionally preceded by an integer
 * type field, but does not send them; a public static OkHttpClient is kept alongside. Both
 * builders share fileBody, which picks the media type from the file name's extension.
 */
package com.galvanor.YFJYStudentWeb.okhttp.dao.daoImpl;

import java.io.File;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 文件上传，生成multipart/form-data请求，由共用的client执行
 */
public class FileTransferImpl {

    /** 所有上传共用的client */
    public static OkHttpClient client = new OkHttpClient();

    /**
     * 上传文件，文件放在名为file的部分
     *
     * @param path 文件路径
     * @param url  上传地址
     */
    public Request newUpload(String path, String url) {
        // The path is not checked here, so a missing file still produces a request, with an empty
        // file part.
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody(file))
                .build();
        return new Request.Builder().url(url).post(body).build();
    }

    /**
     * 互动上传，除文件外再带上type字段
     *
     * @param type 上传类型
     * @param path 文件路径
     * @param url  上传地址
     */
    public Request interactionUpload(int type, String path, String url) {
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", String.valueOf(type))
                .addFormDataPart("file", file.getName(), fileBody(file))
                .build();
        return new Request.Builder().url(url).post(body).build();
    }

    /**
     * 按扩展名确定文件类型，未知时用application/octet-stream；文件不存在时上传空内容
     */
    private static RequestBody fileBody(File file) {
        // Guessed from the name alone: for example, "a.png" gives image/png, and an unknown
        // extension gives null.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            type = "application/octet-stream";
        }
        // Directories and missing files upload zero bytes instead of throwing.
        if (!file.isFile()) {
            return RequestBody.create(MediaType.parse(type), new byte[0]);
        }
        return RequestBody.create(MediaType.parse(type), file);
    }
}
