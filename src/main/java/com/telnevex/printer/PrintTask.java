/*
 * Holds bytes, an optional timeout and a callback for the queued path, and when run forwards them
 * to the printer given by setPrinter.
 */
package com.telnevex.printer;

public class PrintTask implements Runnable {

	private int timeout = -1;

	private byte[] mData;

	private PrintCallback mCallback;

	private Printer mPrinter;

	public PrintTask(byte[] data) {
		mData = data;
	}

	public PrintTask(byte[] data, int timeout, PrintCallback callback) {
		mData = data;
		this.timeout = timeout;
		mCallback = callback;
	}

	public PrintTask(byte[] data, PrintCallback callback) {
		mData = data;
		mCallback = callback;
	}

	@Override
	public void run() {
		// A timeout of 0 or the default -1 falls back to the printer's own default.
		if (timeout > 0) {
			mPrinter.print(mData, timeout, mCallback);
		} else {
			mPrinter.print(mData, mCallback);
		}
	}

	public byte[] getData() {
		return mData;
	}

	public PrintCallback getCallback() {
		return mCallback;
	}

	public void setPrinter(Printer printer) {
		mPrinter = printer;
	}
}
