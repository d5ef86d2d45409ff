/*
 * Runs a variadic callback with the given arguments and returns its result.
 */
package com.telnevex.core.utils;

public class InnerMethodUtil {

    public interface Callback<T, M> {
        T callback(M... params);
    }

    public static <T, M> T execute(Callback<T, M> callback, M... tags) {
        return callback.callback(tags);
    }
}
