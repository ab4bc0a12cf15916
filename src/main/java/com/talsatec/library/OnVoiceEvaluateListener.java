package com.talsatec.library;

/**
 * 评测和录音回调
 */
public interface OnVoiceEvaluateListener {

    /**
     * 已提交评测
     */
    void onEvaluating();

    /**
     * 评测结果（服务器返回的第一行）
     */
    void onEvaluateCallback(String result);

    /**
     * 开始录音
     */
    void onBeginRecord();

    /**
     * 结束录音
     */
    void onStopRecord();
}
