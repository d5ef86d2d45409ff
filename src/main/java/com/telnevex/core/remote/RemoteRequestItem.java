/*
 * Holds a key, a target URL, a method, a content type and a Base64 body. requestRemoteServer
 * serializes it to JSON and posts it to the relay address.
 */
package com.telnevex.core.remote;

public class  RemoteRequestItem {

    private String key;
    private String url;
    private String method;
    private String contentType;
    private String content;

    public RemoteRequestItem(String key, String url, String method, String contentType, String content) {
        this.key = key;
        this.url = url;
        this.method = method;
        this.contentType = contentType;
        this.content = content;
    }
}
