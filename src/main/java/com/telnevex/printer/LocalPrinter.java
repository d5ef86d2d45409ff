/*
 * Marks a printer as local: getPrinterType yields LOCAL and getServer returns the fixed local
 * server name.
 */
package com.telnevex.printer;

/**
 * 本地打印机抽象
 */
public abstract class LocalPrinter extends BasePrinter {
    private static final String SERVER_NAME = "port:localhost";

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getServer() {
        return SERVER_NAME;
    }

}
