/*
 * Read-only holder for a remote reply: an integer result code, a message and a RemoteData payload.
 */
package com.telnevex.iorder.http.result;

public class RemoteResult {
    private int         result;
    private String      message;
    private RemoteData data;

    public String getMessage() {
        return message;
    }

    public int getResult() {
        return result;
    }

    public RemoteData getData() {
        return data;
    }
}
