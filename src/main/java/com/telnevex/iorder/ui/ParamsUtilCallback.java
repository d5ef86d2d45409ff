/*
 * Generic callback that receives any number of values of one type.
 */
package com.telnevex.iorder.ui;

public interface ParamsUtilCallback<T> {
    void callback(T... param);
}
