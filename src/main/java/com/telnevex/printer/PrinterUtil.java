/*
 * Closes a printer when it is not null, discarding any exception close throws.
 */
package com.telnevex.printer;

public class PrinterUtil {

    public static void close(Printer printer) {
        if (printer != null) {
            try {
                printer.close();
            } catch (Exception e) {
            }
        }
    }
}
