package com.galvanor.YFJYStudentWeb.nohttp;

import com.yolanda.nohttp.rest.Response;

/**
 * NoHttp result callback. what tells which request finished, so one listener can serve several
 * requests.
 */
public interface HttpListener<T> {
    /**
     * 请求成功
     *
     * @param what     what.
     * @param response 返回的结果，使用getXX()得到自己想要的数据类型。
     */
    void onSucceed(int what, Response<T> response);

    /**
     * 请求失败
     *
     * @param what     what.
     * @param response 联网失败的信息.
     */
    void onFailed(int what, Response<T> response);
}
