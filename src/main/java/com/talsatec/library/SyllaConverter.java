/*
 * Supplies a lookup from lowercase phone codes to IPA symbols. Each call builds and returns a new
 * map, so a caller can change its copy without affecting others.
 */
package com.talsatec.library;

import java.util.HashMap;

public class SyllaConverter {

    public static HashMap<String, String> getPhonetic() {
        HashMap<String, String> phonetic = new HashMap<String, String>();
        // ix and ih both yield ɪ, so the map cannot be inverted one-to-one. Vowel codes become IPA
        // vowels, with ː marking the long ones. Several two-letter consonant codes collapse to a
        // single symbol, such as th to θ and ng to ŋ.
        phonetic.put("ix", "ɪ");
        phonetic.put("ih", "ɪ");
        phonetic.put("iy", "iː");
        phonetic.put("eh", "e");
        phonetic.put("er", "ɜː");
        phonetic.put("ax", "ə");
        phonetic.put("ae", "æ");
        phonetic.put("aa", "ɑː");
        phonetic.put("ah", "ʌ");
        phonetic.put("ao", "ɔː");
        phonetic.put("uh", "ʊ");
        phonetic.put("uw", "uː");
        phonetic.put("ow", "əʊ");
        phonetic.put("ey", "eɪ");
        phonetic.put("ay", "aɪ");
        phonetic.put("aw", "aʊ");
        phonetic.put("oy", "ɔɪ");
        phonetic.put("p", "p");
        phonetic.put("b", "b");
        phonetic.put("d", "d");
        phonetic.put("t", "t");
        phonetic.put("k", "k");
        phonetic.put("g", "g");
        phonetic.put("f", "f");
        phonetic.put("v", "v");
        phonetic.put("s", "s");
        phonetic.put("z", "z");
        phonetic.put("th", "θ");
        phonetic.put("dh", "ð");
        phonetic.put("sh", "ʃ");
        phonetic.put("zh", "ʒ");
        phonetic.put("ch", "tʃ");
        phonetic.put("jh", "dʒ");
        phonetic.put("hh", "h");
        phonetic.put("m", "m");
        phonetic.put("n", "n");
        phonetic.put("ng", "ŋ");
        phonetic.put("l", "l");
        phonetic.put("r", "r");
        phonetic.put("y", "j");
        phonetic.put("w", "w");
        return phonetic;
    }

}
