package com.telnevex.os;

import java.net.HttpURLConnection;

/**
 * Holds the HttpURLConnection that the current thread has open, from set() until remove().
 */
public class HttpURLConnectionHelper {
    private static final ThreadLocal<HttpURLConnection> CURRENT = new ThreadLocal<>();

    public static void set(HttpURLConnection connection) {
        CURRENT.set(connection);
    }

    public static void remove() {
        CURRENT.remove();
    }
}
