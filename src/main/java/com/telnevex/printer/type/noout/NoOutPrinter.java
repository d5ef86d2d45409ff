/*
 * A printer with no output: open() and close() do nothing, and print() discards the data, reports
 * success to any callback and returns true.
 */
package com.telnevex.printer.type.noout;

import com.telnevex.printer.BasePrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.Printer;

public class NoOutPrinter extends BasePrinter{

	protected NoOutPrinter() {
	}

	@Override
	public boolean isNoOut() {
		return true;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean print(byte[] data, int timeout, PrintCallback callback) {
		if(callback != null) callback.success();
		return true;
	}

	@Override
	public String getServer() {
		return "";
	}

	/**
	 * Shared instance handed out by every get() call.
	 */
	private static final NoOutPrinter ins = new NoOutPrinter();
	public static Printer get(){
		return ins;
	}

}
