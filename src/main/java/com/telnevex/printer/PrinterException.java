/*
 * Unchecked exception for printer failures, so print paths such as dealException and printTest can
 * throw it without declaring it.
 */
package com.telnevex.printer;

public class PrinterException extends RuntimeException {

	public PrinterException() {
		super();
	}

	public PrinterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PrinterException(String detailMessage) {
		super(detailMessage);
	}

	public PrinterException(Throwable throwable) {
		super(throwable);
	}

}
