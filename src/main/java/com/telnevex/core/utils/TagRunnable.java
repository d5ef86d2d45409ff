package com.telnevex.core.utils;

/**
 * Runnable that carries a value of type T, set by constructor or setTag, for run() to read.
 */
public abstract class TagRunnable<T> implements Runnable {

    T tag;

    public TagRunnable() {
    }

    public TagRunnable(T tag) {
        this.tag = tag;
    }

    public void setTag(T tag) {
        this.tag = tag;
    }

    public T getTag() {
        return tag;
    }
}
