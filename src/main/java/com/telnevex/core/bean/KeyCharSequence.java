package com.telnevex.core.bean;

/**
 * A list label that also carries a key: it reads as its text wherever a CharSequence is listed
 * (dialog items), and getKey() tells which entry was picked.
 */
public class KeyCharSequence implements CharSequence {
    private final String key;
    private final String text;

    public KeyCharSequence(String key, String text) {
        this.key = key;
        this.text = text == null ? "" : text;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
