/*
 * Turns print lines or raw bytes into printer output and runs queued PrintTask objects one at a
 * time. List prints append feed lines and a cut marker, let PrintBuilderParser turn the list into
 * bytes, and pass those bytes to the byte print that subclasses implement. Queued tasks go onto
 * mQueue, which is the work queue of a single-thread executor, so they run in queue order while
 * the worker holds mRunLock.
 */
package com.telnevex.printer;

import android.content.Context;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.printer.buidler.MoneyBox;
import com.telnevex.printer.buidler.PrintBuilder;
import com.telnevex.printer.format.PrintLine;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BasePrinter implements Printer {

	protected Context context;

	private ExecutorService executor;

	protected final String SUCCESS = "success";

	protected boolean mIsOpen = false;

	protected boolean mIsShutDown = false;

	protected final Object mLock = new Object();

	/**
	 * Work queue of every executor this class builds, so a runnable added here is taken and run
	 * directly by the pool.
	 */
	private LinkedBlockingDeque<Runnable> mQueue;

	private final ReentrantLock mRunLock = new ReentrantLock();

	protected BasePrinter() {
		context = ExApplication.get();
		mQueue = new LinkedBlockingDeque<>();
		executor = newThreadPoolExecutor();
	}

	public boolean isShutdown() {
		return mIsShutDown;
	}

	public void shutdown() {
		mIsShutDown = true;
		executor.shutdown();
		closeIgnoredException();
	}

	protected void closeIgnoredException() {
		try {
			close();
		} catch (Exception e) {
		}
	}

	/**
	 * @param printLines
	 *            行打印
	 */
	public final boolean print(List<PrintLine> printLines) {
		return print(printLines, null);
	}

	/**
	 * @param printLines
	 *            行打印, 指定超时
	 */
	public final boolean print(List<PrintLine> printLines, int timeout) {
		return print(printLines, timeout, null);
	}

	public final boolean print(final List<PrintLine> printLines,
			final PrintCallback printCallback) {
		// 默认超时时间为60秒
		return print(printLines, 60000, printCallback);

	}

	public final boolean print(final List<PrintLine> printLines,
			final int timeout, final PrintCallback printCallback) {

		// Appends feed lines and the cut marker to the caller's list, so the list must accept add
		// calls.
		beforePrintLines(printLines);

		return printLines(printLines, timeout, printCallback);
	}

	/**
	 * 具体打印
	 */
	protected boolean printLines(List<PrintLine> printLines, int timeout,
			PrintCallback printCallback) {
		PrintBuilderParser parser = new PrintBuilderParser();
		PrintBuilder printBuilder = parser.parser(this, printLines);

		byte[] content = printBuilder.getData();
		return print(content, timeout, printCallback);
	}

	public boolean isOpen() {
		return false;
	}

	/**
	 * 打印字节流
	 */
	public abstract boolean print(byte[] bytes, int timeout,
			PrintCallback printCallback);

	public boolean print(byte[] bytes, PrintCallback printCallback) {
		return print(bytes, 60000, printCallback);
	}

	public boolean print(byte[] bytes) {
		return print(bytes, 60000, null);
	}

	/**
	 * 提交打印流, 指定超时
	 */
	public boolean print(byte[] bytes, int time) {
		return print(bytes, time, null);
	}

	public boolean print(PrintTask task) {

		synchronized (mLock) {
			// PrintTask does not override equals, so this is an identity check and the same object
			// cannot be queued twice.
			if (containsTask(task)) {
				return false;
			}

			task.setPrinter(this);
			try {
				mQueue.addLast(task);
				// A no-op submission makes the pool start or wake its single worker, which then
				// also takes the task queued above from mQueue in order.
				executor.submit(new EmptyTask());
				return false;
			} catch (Exception e) {
				// After shutdown a failed submission takes the task back out of the queue instead
				// of building a new executor.
				if (mIsShutDown) {
					mQueue.remove(task);
					return false;
				}
				// Other failures stop the old executor; shutdownNow also drains mQueue, so the
				// retry below finds the task absent and queues it again on the new executor.
				shutdownOldExecutor(executor);
				executor = newThreadPoolExecutor();
			}

			return print(task);
		}
	}

	protected boolean containsTask(PrintTask task) {
		return mQueue.contains(task);
	}

	private static class EmptyTask implements Runnable {

		@Override
		public void run() {

		}
	}

	public abstract void open();

	public abstract void close();

	public boolean isBluetooth() {
		return false;
	}

	private void shutdownOldExecutor(ExecutorService executor) {
		if (executor != null) {
			try {
				executor.shutdownNow();
			} catch (Exception e) {
			}
		}
	}

	private ExecutorService newThreadPoolExecutor() {
		synchronized (mLock) {
			try {
				if (null != executor && !executor.isShutdown()) {
					executor.shutdownNow();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// One core thread and a maximum of one, so tasks run strictly one after another; the
			// keep-alive of 0 does not affect the core thread.
			return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
					mQueue) {
				@Override
				protected void beforeExecute(Thread t, Runnable r) {
					// Taken before each runnable and released in a finally in afterExecute, which
					// the pool calls even when the runnable throws.
					mRunLock.lock();
					super.beforeExecute(t, r);
				}

				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					try {
						super.afterExecute(r, t);
					} finally {
						mRunLock.unlock();
					}
				}
			};
		}
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isSerial() {
		return false;
	}

	public boolean isUsb() {
		return false;
	}

	public boolean isTcp() {
		return false;
	}

	public boolean isNoOut() {
		return false;
	}

	@Override
	public void openMoneyBox() {
		print(MoneyBox.OPEN.getBytes());
	}

	@Override
	public boolean printTest() {
		checkOpen();
		try {
			byte[] bs = "打印测试\n\n\n".getBytes("gbk");
			return print(bs, 10000);
		} catch (Exception e) {
			throw new PrinterException(ExceptionHandler.getMessage(e), e);
		}
	}

	public synchronized void checkOpen() {
		if (isOpen()) {
			return;
		}

		open();
	}

	@Override
	public int getPaperWidth() {
		return 33;
	}

	public void beforePrintLines(List<PrintLine> printLines) {
		// Three blank lines, then the cut marker, which PrintBuilderParser removes from an item's
		// text and replaces with a cut command.
		printLines.add(new PrintLine(""));
		printLines.add(new PrintLine(""));
		printLines.add(new PrintLine(""));
		printLines.add(new PrintLine(PrintBuilderParser.V_PAPER));
	}

	protected boolean dealException(PrintCallback addLast, Exception e) {
		return dealException(addLast, ExceptionHandler.getMessage(e));
	}

	protected boolean dealException(PrintCallback addLast, String msg) {
		// Without a callback the error surfaces as a PrinterException; with one, failure gets the
		// message and false is returned.
		if (addLast == null) {
			throw new PrinterException(msg);
		} else {
			addLast.failure(msg);
			return false;
		}
	}

	@Override
	public void clearTask() {
		synchronized (mLock) {
			// Clearing first leaves shutdown no queued work to finish; a runnable already running
			// keeps going, and the new executor reuses the emptied mQueue.
			mQueue.clear();
			executor.shutdown();
			executor = newThreadPoolExecutor();
		}
	}

	@Override
	public String getName() {
		return getServer();
	}

	public PrinterType getPrinterType() {
		// Checks run in this fixed order and the first true flag wins, so a subclass reporting
		// both local and USB gets LOCAL; no true flag throws.
		if (isLocal()) {
			return PrinterType.LOCAL;
		}

		if (isSerial()) {
			return PrinterType.SERIAL;
		}

		if (isUsb()) {
			return PrinterType.USB;
		}

		if (isBluetooth()) {
			return PrinterType.BLUETOOTH;
		}

		if (isTcp()) {
			return PrinterType.TCP;
		}

		if (isNoOut()) {
			return PrinterType.NO_OUT;
		}
		throw new RuntimeException("不支持的打印机类型");
	}

	public PrinterCommand getCommand() {
		// Returns a fresh PrinterCommand with every default, since PrinterCommand has no abstract
		// methods to fill in.
		return new PrinterCommand() {

		};
	}

}
