package com.talsatec.library;

/**
 * 英语朗读难度等级
 * 目前支持Elementary、Intermediate、Advanced
 *
 */
public enum EnglishLevel {
    /**
     * TalsaTecSdk stores the constant name, not nValue, in its settings.
     */
    Elementary(0),
    Intermediate(1),
    Advanced(2);

    private final int nValue;
    private EnglishLevel(int value){
        this.nValue = value;
    }
}
