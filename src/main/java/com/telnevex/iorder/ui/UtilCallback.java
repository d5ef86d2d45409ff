/*
 * Callback that receives one value and returns nothing.
 */
package com.telnevex.iorder.ui;

public interface UtilCallback<T> {
    void callback(T param);
}
