package com.galvanor.YFJYStudentWeb.interf;

import com.galvanor.YFJYStudentWeb.okhttp.dao.OkHttpRequest;
import com.galvanor.YFJYStudentWeb.okhttp.dao.daoImpl.FileTransferImpl;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * 自定义网络访问
 */
public class HttpConnectManager {

    /**
     * 自定义请求
     * @param request
     * @param callback
     */
    public static void httpCustomRequest(Request request, Callback callback ){
        // Goes through the shared OkHttpRequest instance.
        OkHttpRequest.getInstall().enqueue(request,callback);
    }

    /**
     * 自定义文件上传
     * @param path
     * @param url
     * @param callback
     */
    public static void httpCustomUpFile(String path,String url,Callback callback){
        Request request=new FileTransferImpl().newUpload(path,url);
        // Uses the static FileTransferImpl.client, so all uploads share one client. enqueue
        // returns at once, and OkHttp calls callback on a background thread.
        FileTransferImpl.client.newCall(request).enqueue(callback);
    }
    /**
     * 根据类型自定义文件上传
     * @param type
     * @param path
     * @param url
     * @param callback
     */
    public static void httpCustomUpFileByType(int type,String path,String url,Callback callback){
        // Works like httpCustomUpFile, but interactionUpload builds the request body from type.
        Request request=new FileTransferImpl().interactionUpload(type,path,url);
        FileTransferImpl.client.newCall(request).enqueue(callback);
    }




}
