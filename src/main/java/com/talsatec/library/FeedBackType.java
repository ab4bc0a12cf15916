package com.talsatec.library;

/**
 * 英文语音评分反馈类型
 * 目前支持Score_Utter、Score_Word、Score_Syllable、Score_Phone、Score_Stress_Syllable、
 * Score_Stress_Phone、MDD_Phone、MDD_Stress_Score、Intonation、
 * All、 Annotation
 */
public enum FeedBackType {
    /**
     * TalsaTecSdk stores the constant name, not nValue, in its settings. nValue matches each
     * constant's declaration position.
     */
    Score_Utter(0),
    Score_Word(1),
    Score_Syllable(2),
    Score_Phone(3),
    Score_Stress_Syllable(4),
    Score_Stress_Phone(5),
    MDD_Phone(6),
    MDD_Stress_Score(7),
    Intonation(8),
    All(9),
    Annotation(10);

    private final int nValue;

    private FeedBackType(int value) {
        this.nValue = value;
    }
}
