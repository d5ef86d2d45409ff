/*
 * Connection kinds that BasePrinter.getPrinterType picks from the is flags.
 */
package com.telnevex.printer;

public enum PrinterType {
	LOCAL, SERIAL, USB, BLUETOOTH, TCP, NO_OUT
}
