/*
 * Stateless shared UtilCallback that casts its result to Void and passes it to the static
 * _lambda$null$4; no activity is captured.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$52 implements UtilCallback {
    private static final BillInfoActivity$$Lambda$52 instance = new BillInfoActivity$$Lambda$52();

    private BillInfoActivity$$Lambda$52() {
    }

    public static UtilCallback lambdaFactory$() {
        return instance;
    }

    @Override
    public void callback(Object result) {
        BillInfoActivity._lambda$null$4((Void) result);
    }
}
