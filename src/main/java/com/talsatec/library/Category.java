package com.talsatec.library;

/**
 * 朗读题型题
 * 目前支持Utterance类型（单句朗读题）和Word类型（单词朗读题）
 * Utterance为单句朗读题，即可以包含多个词汇的句子
 * Word为单词朗读题，即单独的一个词汇
 *
 */
public enum Category {
    /**
     * TalsaTecSdk stores the constant name, not nValue, in its settings.
     */
    Utterance(0),
    Word(1);

    private final int nValue;
    private Category(int value){
        this.nValue = value;
    }
}
