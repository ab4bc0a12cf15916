/*
 * Output audio formats; setAudioFormat stores the chosen constant's name in the SDK settings.
 */
package com.talsatec.library;

/**
 * 保留语音文件的格式
 * 目前支持pcm、wav、mp3、m4a等格式
 */
public enum TalsaTecAudioFormat {
    pcm(0),
    wav(1),
    mp3(2),
    m4a(3);

    private final int nValue;
    private TalsaTecAudioFormat(int value){
        this.nValue = value;
    }
}
