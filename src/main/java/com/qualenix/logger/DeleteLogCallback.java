/*
 * Callback that receives the path of a deleted log.
 */
package com.qualenix.logger;

/**
 * 删除回调
 */

public interface DeleteLogCallback {
    void callback(String path);
}
