/*
 * Mutable argument bundle for rendering one PrintLineItem: create fills builder and item, and the
 * setters return this so the remaining fields can be set in one chained expression.
 */
package com.telnevex.printer.model;

import com.telnevex.printer.buidler.PrintBuilder;
import com.telnevex.printer.buidler.TextAlign;
import com.telnevex.printer.format.PrintLineItem;

import java.util.ArrayList;

public class PrintLineParam {
	public PrintBuilder builder;
	public ArrayList<byte[]> lineFormat;
	/**
	 * Defaults apply until changed: LEFT alignment and wordWidth 1. lineFormat stays null until
	 * setLineFormat, and textAlign has no setter, only this public field.
	 */
	public TextAlign textAlign = TextAlign.LEFT;
	public int wordWidth = 1;
	public PrintLineItem item;

	private PrintLineParam() {
	}

	public static PrintLineParam create(PrintBuilder builder, PrintLineItem item) {
		PrintLineParam param = new PrintLineParam();
		param.setBuilder(builder);
		return param.setItem(item);
	}

	public PrintLineParam setBuilder(PrintBuilder builder) {
		this.builder = builder;
		return this;
	}

	public PrintLineParam setLineFormat(ArrayList<byte[]> lineFormat) {
		this.lineFormat = lineFormat;
		return this;
	}

	public PrintLineParam setItem(PrintLineItem item) {
		this.item = item;
		return this;
	}

	public PrintLineParam setWordWidth(int wordWidth) {
		this.wordWidth = wordWidth;
		return this;
	}
}
