/*
 * Receives the outcome of a print; failure gets the error message.
 */
package com.telnevex.printer;

public interface PrintCallback {
    void success();

    void failure(String errorMsg);

}
