/*
 * Loads the native library ryanjni at most once, guarded by a static flag.
 */
package com.dalranix.core;

public class RyanJni {
    private static boolean load = false;

    public static void init() {
        if (!load) {
            load = true;
            System.loadLibrary("ryanjni");
        }
    }
}
