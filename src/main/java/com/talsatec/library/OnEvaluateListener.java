package com.talsatec.library;

/**
 * 评测回调
 */
public interface OnEvaluateListener {

    /**
     * 已提交评测
     */
    void onEvaluating();

    /**
     * 评测结果（服务器返回的第一行）
     */
    void onEvaluateCallback(String result);
}
