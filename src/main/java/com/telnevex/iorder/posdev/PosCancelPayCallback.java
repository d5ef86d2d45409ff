/*
 * Reports the outcome of cancelling a POS payment: success, or an error message.
 */
package com.telnevex.iorder.posdev;

public interface PosCancelPayCallback {

    void success();

    void error(String errMsg);

}
