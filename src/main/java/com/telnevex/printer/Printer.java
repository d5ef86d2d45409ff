/*
 * Defines the printer contract used across the package: open and close, print lines, raw bytes or
 * queued tasks with an optional timeout and callback, test and money-box helpers, and flags that
 * report the connection type. BasePrinter implements most of it and leaves open, close, getServer
 * and the byte print with timeout to subclasses.
 */
package com.telnevex.printer;

import com.telnevex.printer.format.PrintLine;

import java.util.List;

public interface Printer {
    boolean isShutdown();

    void open();

    void close();

    /**
     * 如果是个本地地址, 为 port:localhost
     */
    String getServer();

    String getName();

    /**
     * 提交打印行
     */
    boolean print(List<PrintLine> printLines);

    /**
     * 提交打印行 - 自定义时间
     */
    boolean print(List<PrintLine> printLines, int timeout);

	/**
	 * 提交打印行, 带回调
	 */
	boolean print(List<PrintLine> printLines, PrintCallback printCallback);

	/**
	 * 提交打印行, 带回调, 自定义时间
	 */
	boolean print(List<PrintLine> printLines, int timeout, PrintCallback callback);

	/**
	 * 提交打印流
	 */
	boolean print(byte[] bytes);

	/**
	 * 提交打印流, 指定超时
	 */
	boolean print(byte[] bytes, int time);

	boolean print(byte[] bytes, PrintCallback printCallback);

	/**
	 * 提交打印流, 指定超时和回调
	 */
	boolean print(byte[] bytes, int timeout, PrintCallback callback);

	boolean print(PrintTask task);

	/**
	 * 开启钱箱
	 */
	void openMoneyBox();

	/**
	 * 打印测试
	 */
	boolean printTest();

	/**
	 * Opens the connection only when isOpen reports it closed.
	 */
	void checkOpen();

	boolean isBluetooth();

	boolean isOpen();

	int getPaperWidth();

	/**
	 * 是否本地打印机
	 */
	boolean isLocal();

	/**
	 * 是否串口打印机
	 */
	boolean isSerial();

	/**
	 * 是否USB
	 */
	boolean isUsb();

	/**
	 * 是否网络 打印机
	 */
	boolean isTcp();

	/**
	 * 无输出
	 */
	boolean isNoOut();

	void clearTask();

	PrinterType getPrinterType();

	PrinterCommand getCommand();
}
