package com.qualenix.spring.utils;

/**
 * Receives AndroidSpringLog's messages; returning true means the message was handled and is not
 * also written to the Android log.
 */
public interface AndroidSpringLogListener {
    boolean w(String msg, Object e);

    boolean d(String msg, Object e);
}
