/*
 * Stateless Runnable whose run calls the static BillInfoActivity._lambda$null$40; one shared
 * instance is reused for every caller.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$49 implements Runnable {
    private static final BillInfoActivity$$Lambda$49 instance = new BillInfoActivity$$Lambda$49();

    private BillInfoActivity$$Lambda$49() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    @Override
    public void run() {
        BillInfoActivity._lambda$null$40();
    }
}
