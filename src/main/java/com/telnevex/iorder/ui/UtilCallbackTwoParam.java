/*
 * Callback that receives two values and returns nothing.
 */
package com.telnevex.iorder.ui;

public interface UtilCallbackTwoParam<T, K> {
    void callback(T t, K k);
}
