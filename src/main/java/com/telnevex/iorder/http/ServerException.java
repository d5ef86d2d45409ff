/*
 * An IOException that carries the HTTP response code, URL, request and response text of a failed
 * call. Code that catches IO errors can read these details through the getters.
 */
package com.telnevex.iorder.http;

import java.io.IOException;

public class ServerException extends IOException {
    private int responseCode;
    private String serverUrl;
    private String request;
    private String response;

    public ServerException(int responseCode, String serverUrl, String request, String response) {
        // When no message is given, the code is placed in one; for example, 500 gives "请求失败(500)".
        this(responseCode, serverUrl, request, response, "请求失败(" + responseCode + ")");
    }

    public ServerException(int responseCode, String serverUrl, String request, String response, String message) {
        super(message);
        this.responseCode = responseCode;
        this.serverUrl = serverUrl;
        this.request = request;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }
}
