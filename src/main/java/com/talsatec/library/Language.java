package com.talsatec.library;

/**
 * 英语朗读题目的语系
 * 目前支持GB、US、GB_or_US
 * 用户可以选择是英式发音还是美式发音
 */
public enum Language {
    /**
     * TalsaTecSdk stores the constant name, not nValue, in its settings.
     */
    GB(0),
    US(1),
    GB_or_US(2);

    private final int nValue;
    private Language(int value){
        this.nValue = value;
    }
}
