/*
 * Converts print lines into a PrintBuilder of printer commands and text. Each item gets a fresh
 * format builder whose alignment and size bytes precede the item's text. Embedded markers are
 * stripped and turned into cut, beep or money-box commands. Every line ends with a format reset
 * and newline, and the money box opens once, after all lines.
 */
package com.telnevex.printer;

import com.telnevex.printer.buidler.PrintBuilder;
import com.telnevex.printer.buidler.TextAlign;
import com.telnevex.printer.format.PrintAction;
import com.telnevex.printer.format.PrintLine;
import com.telnevex.printer.format.PrintLineItem;
import com.telnevex.printer.model.PrintLineParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供打印指令转换
 */
public class PrintBuilderParser {

	/** 切纸 */
	public static final String V_PAPER = "#{切纸}";

	/** 开钱箱 */
	public static final String OPEN_MONEY_BOX_COMMAND = "#{开钱箱}";

	public static final String BEEP = "#{鸣叫}";

	public PrintBuilderParser() {
	}

	public PrintBuilder parser(Printer printer, List<PrintLine> printLines) {
		PrintBuilder printBuidler = newPrintBuilder(printer);

		boolean isMoneyBox = false;
		for (PrintLine printLine : printLines) {

			List<PrintLineItem> items = printLine.getItems();
			if (!items.isEmpty()) {
				boolean isFirst = true;

				for (PrintLineItem item : items) {
					// The main builder is reset before each item so one item's style does not
					// carry into the next.
					printBuidler.resetFormat();

					PrintLineParam param = PrintLineParam.create(printBuidler, item);

					PrintBuilder formatBuidler = newPrintBuilder(printer);

					if (item.contains(PrintAction.CENTER)) {
						if (isFirst) {
							// 对齐指令只在行首项设置
							formatBuidler.center();
						}
						// The alignment still goes into param for every item, even when no
						// alignment command is emitted.
						param.textAlign = TextAlign.CENTER;
					} else if (item.contains(PrintAction.RIGHT)) {
						if (isFirst) {
							formatBuidler.right();
						}
						param.textAlign = TextAlign.RIGHT;
					}

					// Branches go from three flags down to one and the first match wins; only the
					// branches with WIDTH set word width 2, so HEIGHT with BOLD keeps the default.
					if (item.contains(PrintAction.WIDTH, PrintAction.HEIGHT, PrintAction.BOLD)) {
						formatBuidler.doubleWidthHeightBold();
						param.setWordWidth(2);
					} else if (item.contains(PrintAction.WIDTH, PrintAction.HEIGHT)) {
						formatBuidler.doubleWidthHeight();
						param.setWordWidth(2);
					} else if (item.contains(PrintAction.WIDTH, PrintAction.BOLD)) {
						formatBuidler.doubleWidthBold();
						param.setWordWidth(2);
					} else if (item.contains(PrintAction.HEIGHT, PrintAction.BOLD)) {
						formatBuidler.doubleHeightBold();
					} else if (item.contains(PrintAction.WIDTH)) {
						formatBuidler.doubleWidth();
						param.setWordWidth(2);
					} else if (item.contains(PrintAction.HEIGHT)) {
						formatBuidler.doubleHeight();
					} else if (item.contains(PrintAction.BOLD)) {
						formatBuidler.bold();
					}

					// Runs before the item's format bytes are added, so cut and beep commands land
					// ahead of the item's text.
					isMoneyBox = dealNormalCommand(printBuidler, item, param, isMoneyBox);

					ArrayList<byte[]> lineFormat = formatBuidler.getArrayData();
					param.setLineFormat(lineFormat);

					printBuidler.addLast(lineFormat);

					printBuidler.addText(param, item.text);
					isFirst = false;

				}
			}
			// Also runs for lines with no items, so an empty line still prints as a blank line.
			printBuidler.resetFormat();
			printBuidler.newLine();
		}

		// Several marker items still open the box only once.
		if (isMoneyBox) {
			printBuidler.openMoneyBox();
		}

		return printBuidler;
	}

	private Boolean dealNormalCommand(PrintBuilder printBuidler, PrintLineItem item,
			PrintLineParam param, boolean openMoneyBox) {
		// 开钱箱
		if (item.text.contains(OPEN_MONEY_BOX_COMMAND)) {
			// param.item keeps a copy taken before the marker is removed; replace strips every
			// occurrence.
			param.item = item.copy();
			item.text = item.text.replace(OPEN_MONEY_BOX_COMMAND, "");
			openMoneyBox = true;
		}

		// 切纸
		if (item.text.contains(V_PAPER)) {
			param.item = item.copy();
			item.text = item.text.replace(V_PAPER, "");
			printBuidler.cupPaper();
		}

		// 鸣叫
		if (item.text.contains(BEEP)) {
			param.item = item.copy();
			item.text = item.text.replace(BEEP, "");
			printBuidler.beep();
		}

		return openMoneyBox;
	}

	protected void beforeCupPaper(PrintBuilder printBuidler) {
	}

	protected PrintBuilder newPrintBuilder(Printer printer) {
		return new PrintBuilder(printer);
	}

}
