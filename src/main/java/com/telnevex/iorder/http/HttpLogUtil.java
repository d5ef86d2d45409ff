/*
 * Creates an HttpLog, and switches off file storage when the method is null or is send_log_file;
 * in both cases store still returns the text.
 */
package com.telnevex.iorder.http;

public class HttpLogUtil {

    public static HttpLog create(String url, BaseHttpAccessImpl.Method method, String content, int count) {
        HttpLog httpLog = new HttpLog(url, content, count);
        if (method == null) {
            httpLog.setCanStore(false);
        } else {
            if (method == HttpAccess.send_log_file) {
                // 发送LOG文件的请求，不保存到日志文件
                httpLog.setCanStore(false);
            }
        }
        return httpLog;
    }
}
