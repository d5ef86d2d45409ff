/*
 * Single-method callback that hands one value of type T to its receiver.
 */
package com.telnevex.core.utils;

public interface UtilCallback<T> {
    void callback(T value);
}
