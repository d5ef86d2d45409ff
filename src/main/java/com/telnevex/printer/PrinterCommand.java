/*
 * Supplies the command values a printer uses for beeping, text style, alignment, the money box and
 * language. The class is abstract, but every method has a default, so a subclass overrides only
 * the commands its model handles differently; BasePrinter.getCommand returns an instance with all
 * defaults.
 */
package com.telnevex.printer;

import com.telnevex.printer.buidler.Command;
import com.telnevex.printer.buidler.Language;
import com.telnevex.printer.buidler.MoneyBox;
import com.telnevex.printer.buidler.TextAlign;
import com.telnevex.printer.buidler.TextStyle;

public abstract class PrinterCommand {

    public Command beep() {
        return Command.BEEP;
    }

    public TextStyle doubleWidthHeightBold() {
        return TextStyle.DOUBLE_WIDTH_HEIGHT_BOLD;
    }

    public TextStyle doubleWidthHeight() {
        return TextStyle.DOUBLE_WIDTH_HEIGHT;
    }

    public TextStyle doubleWidthBold() {
        return TextStyle.DOUBLE_WIDTH_BOLD;
    }

    public TextStyle doubleHeightBold() {
        return TextStyle.DOUBLE_HEIGHT_BOLD;
    }

    public TextStyle doubleWidth() {
        return TextStyle.DOUBLE_WIDTH;
    }

    public TextStyle doubleHeight() {
        return TextStyle.DOUBLE_HEIGHT;
    }

    public TextStyle bold() {
        return TextStyle.BOLD;
    }

    public TextAlign center() {
        return TextAlign.CENTER;
    }

    public TextAlign right() {
        return TextAlign.RIGHT;
    }

    public TextAlign left() {
        return TextAlign.LEFT;
    }

    public MoneyBox openMoneyBox() {
        return MoneyBox.OPEN;
    }

    public TextStyle normal() {
        return TextStyle.NORMAL;
    }

    public Language chinese() {
        return Language.CHINESE;
    }

    public Language defaultLanguage() {
        return Language.DEFAULT;
    }

    /**
     * Combines left alignment, Chinese language and normal style into one byte sequence, built
     * from the overridable methods so subclass changes apply here too.
     */
    public byte[] resetFormat() {
        return Command.wrap(left(), chinese(), normal());
    }

}
