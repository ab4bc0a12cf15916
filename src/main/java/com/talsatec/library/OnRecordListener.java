package com.talsatec.library;

/**
 * 录音开始/结束回调
 */
public interface OnRecordListener {

    /**
     * 开始录音
     */
    void onBeginRecord();

    /**
     * 结束录音
     */
    void onStopRecord();
}
