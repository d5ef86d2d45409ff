/*
 * Carries a customer search result back into the text watcher. The factory binds the
 * IOrderReserveDetailActivity$2 instance, and callback casts the result to CustomerInfo and passes
 * both to its static _lambda$afterTextChanged$0.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.v3model.CustomerInfo;

final class IOrderReserveDetailActivity$2$$Lambda$1 implements UtilCallback {
    private final IOrderReserveDetailActivity$2 arg$1;

    private IOrderReserveDetailActivity$2$$Lambda$1(IOrderReserveDetailActivity$2 textWatcher) {
        this.arg$1 = textWatcher;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity$2 textWatcher) {
        return new IOrderReserveDetailActivity$2$$Lambda$1(textWatcher);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity$2._lambda$afterTextChanged$0(this.arg$1, (CustomerInfo) obj);
    }
}
