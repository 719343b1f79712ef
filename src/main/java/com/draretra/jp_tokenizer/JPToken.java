/*
 * Immutable value holding one tokenizer result: the surface form, part of speech, reading, and
 * whether the token came from the user dictionary.
 */
package com.draretra.jp_tokenizer;

/**
 * 封装一个分词 Token 的结果。
 *
 * surface    表层串
 * pos        词性（part of speech）
 * reading    读法
 * isUserDictEntry  是否为用户词典条目
 */
public class JPToken {

    private final String surface;
    private final String pos;
    private final String reading;
    private final boolean isUserDictEntry;

    public JPToken(String surface, String pos, String reading, boolean isUserDictEntry) {
        this.surface = surface;
        this.pos = pos;
        this.reading = reading;
        this.isUserDictEntry = isUserDictEntry;
    }

    /**
     * 默认空字符串，不是用户词典条目。
     */
    public JPToken() {
        // Uses empty strings rather than nulls, so getters on a default token never return null.
        this("", "", "", false);
    }

    public String getSurface() {
        return surface;
    }

    public String getPos() {
        return pos;
    }

    public String getReading() {
        return reading;
    }

    public boolean isUserDictEntry() {
        return isUserDictEntry;
    }
}
