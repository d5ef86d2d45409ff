/*
 * Callback that maps one value of type T to a result R.
 */
package com.telnevex.iorder.ui;

public interface UtilCallbackR<T, R> {
    R callback(T param);
}
