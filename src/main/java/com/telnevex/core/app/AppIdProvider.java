/*
 * Supplies the app id string that AppIdTool uses to prefix names and paths.
 */
package com.telnevex.core.app;

public interface AppIdProvider {
    public String get();
}
