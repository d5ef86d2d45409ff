package com.telnevex.iorder.http.result;

/**
 * The relayed reply inside a RemoteResult: the LAN server's HTTP status (0 when the relay could
 * not reach it) and its body, Base64 encoded.
 */
public class RemoteData {
    private int statusCode;
    private String content;

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
