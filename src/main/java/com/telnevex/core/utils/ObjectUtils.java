/*
 * Compares and hashes values that may be null.
 */
package com.telnevex.core.utils;

import java.util.Arrays;

/**
 * Null-safe equality and hashing.
 */
public class ObjectUtils {

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null first value against a non-null one is unequal without
        // calling equals.
        return (a == b) || (a != null && a.equals(b));
    }

    public static boolean eq(Object a, Object b) {
        return equals(a, b);
    }

    public static boolean notEq(Object a, Object b) {
        return !equals(a, b);
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
