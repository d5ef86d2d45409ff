/*
 * Drives a printer obtained from the Weipos SDK through the LocalPrinter interface. The static
 * init registers with the SDK and keeps the latest init error in a shared volatile field, which is
 * later added to the failure message when no printer is held. open fetches the Printer service,
 * and close drops it. Both print paths turn their input into PrintItemObj entries: printLines
 * takes formatted PrintLine lists, and print takes raw GBK bytes. Each entry is then sent through
 * printText with its own font, size, style and gravity.
 */
package com.telnevex.iorder.posdev.jalrarix;

import android.content.Context;

import cn.weipass.pos.sdk.IPrint;
import cn.weipass.pos.sdk.Printer;
import cn.weipass.pos.sdk.Weipos;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.printer.LocalPrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.format.PrintLine;

import java.util.ArrayList;
import java.util.List;

class JalraRixPrinter extends LocalPrinter {
    /**
     * Written by the SDK init callbacks and read by printing threads, so it is volatile. It is
     * null after a successful init or before any error.
     */
    private static volatile String initError;

    /**
     * Null until open succeeds and again after close. Both print methods check it first.
     */
    private Printer printer;

    /**
     * Reads initError once into a local, so the null check and the concatenation use the same
     * value even if an init callback changes the field in between.
     */
    private static String openFailureMessage() {
        String error = initError;
        return error == null ? "获取打印机失败" : "获取打印机失败：" + error;
    }

    JalraRixPrinter() {
        context = ExApplication.get();
    }

    @Override
    public boolean isOpen() {
        return printer != null;
    }

    @Override
    public void open() {
        // Only fetches the service and does not check it. If the SDK returns no printer, isOpen
        // stays false and printing reports the open-failure message.
        printer = (Printer) WeiposImpl.as().getService(Printer.class);
    }

    @Override
    public void close() {
        printer = null;
    }

    @Override
    public void beforePrintLines(List<PrintLine> printLines) {
        // 末尾留一行空行
        printLines.add(new PrintLine(""));
    }

    @Override
    protected boolean printLines(List<PrintLine> lines, int maxBitmapWidth, PrintCallback callback) {
        // This path calls callback.failure itself, while print sends the same case through
        // dealException.
        if (printer == null) {
            if (callback != null)
                callback.failure(openFailureMessage());

            return false;
        }

        try {
            // All lines are converted before any are printed. Any exception from conversion or
            // from printText is caught below, and the callback then gets a failure instead of
            // success.
            List<PrintItemObj> actionList = convertToListPrintItem(lines);
            for (PrintItemObj printItemObj : actionList) {
                printer.printText(printItemObj.line, printItemObj.mFontFamily, printItemObj.mFontSize,
                        printItemObj.mFontStyle, printItemObj.mGravity);
            }
            if (callback != null)
                callback.success();

            return true;
        } catch (Exception e) {
            return dealException(callback, "打印错误：" + ExceptionHandler.getMessage(e));
        }
    }

    /**
     * Picks one style per line in order of priority: all four flags give extra-large bold centred;
     * bold plus centre gives medium bold centred; bold alone gives medium bold left; anything else
     * gives medium normal left. A line with width and height set but not bold falls to the last
     * case.
     */
    private List<PrintItemObj> convertToListPrintItem(List<PrintLine> printLines) {
        List<PrintItemObj> printdata = new ArrayList<>();
        for (PrintLine printItemObj : printLines) {
            String temp = printItemObj.getText();
            if (printItemObj.hasWidth() && printItemObj.hasHeight() && printItemObj.hasBold() && printItemObj.hasCenter()) {
                printdata.add(new PrintItemObj(temp, Printer.FontFamily.SONG, Printer.FontSize.EXTRALARGE, Printer.FontStyle.BOLD, IPrint.Gravity.CENTER));
            } else if (printItemObj.hasBold() && printItemObj.hasCenter()) {
                printdata.add(new PrintItemObj(temp, Printer.FontFamily.SONG, Printer.FontSize.MEDIUM, Printer.FontStyle.BOLD, IPrint.Gravity.CENTER));
            } else if (printItemObj.hasBold()) {
                printdata.add(new PrintItemObj(temp, Printer.FontFamily.SONG, Printer.FontSize.MEDIUM, Printer.FontStyle.BOLD, IPrint.Gravity.LEFT));
            } else {
                // Only this plain case appends a newline to the text; the bold and centred cases
                // pass the text unchanged.
                printdata.add(new PrintItemObj(temp + "\n",
                        Printer.FontFamily.SONG,
                        Printer.FontSize.MEDIUM,
                        Printer.FontStyle.NORMAL,
                        IPrint.Gravity.LEFT));
            }
        }

        return printdata;
    }

    /**
     * Splits on CRLF and trims each piece. The first piece becomes an extra-large bold centred
     * title, and the rest are medium normal left. For example, "Title\r\nA\r\nB\r\n" splits into
     * three pieces, because split drops the trailing empty piece, and then gets one more empty
     * item at the end.
     */
    private List<PrintItemObj> convertToListPrintItem(String content) {
        List<PrintItemObj> printdata = new ArrayList<>();

        int i = 0;

        for (String str : content.split("\r\n")) {
            if (i++ == 0)
                printdata.add(new PrintItemObj(str.trim(), Printer.FontFamily.SONG, Printer.FontSize.EXTRALARGE,
                        Printer.FontStyle.BOLD, IPrint.Gravity.CENTER));
            else
                printdata.add(new PrintItemObj(str.trim(), Printer.FontFamily.SONG, Printer.FontSize.MEDIUM,
                        Printer.FontStyle.NORMAL, IPrint.Gravity.LEFT));
        }

        // The single-argument constructor keeps the defaults, so this trailing blank line is
        // printed medium normal left.
        printdata.add(new PrintItemObj(""));

        return printdata;
    }

    @Override
    public boolean print(byte[] buf, int width, PrintCallback callback) {
        if (printer == null) {
            return dealException(callback, openFailureMessage());
        }

        String content;

        try {
            // Decodes with the GBK charset. An unsupported charset is reported as its own error,
            // apart from print failures.
            content = new String(buf, "gbk");
        } catch (Exception e) {
            return dealException(callback, "打印错误，不支持字符集gbk");
        }

        try {
            List<PrintItemObj> actionList = convertToListPrintItem(content);
            for (PrintItemObj printItemObj : actionList) {
                printer.printText(printItemObj.line, printItemObj.mFontFamily, printItemObj.mFontSize,
                        printItemObj.mFontStyle, printItemObj.mGravity);
            }
            if (callback != null)
                callback.success();

            return true;
        } catch (Exception e) {
            return dealException(callback, "打印错误：" + ExceptionHandler.getMessage(e));
        }
    }

    /**
     * Holds one printText call's arguments. The field defaults match the plain style used for
     * normal lines.
     */
    private static class PrintItemObj {
        private String line = "";
        private Printer.FontFamily mFontFamily = Printer.FontFamily.SONG;
        private Printer.FontSize mFontSize = Printer.FontSize.MEDIUM;
        private Printer.FontStyle mFontStyle = Printer.FontStyle.NORMAL;
        private IPrint.Gravity mGravity = IPrint.Gravity.LEFT;

        public PrintItemObj(String item) {
            line = item;
        }

        public PrintItemObj(String line, Printer.FontFamily mFontFamily, Printer.FontSize mFontSize, Printer.FontStyle mFontStyle, IPrint.Gravity mGravity) {
            this.line = line;
            this.mFontFamily = mFontFamily;
            this.mFontSize = mFontSize;
            this.mFontStyle = mFontStyle;
            this.mGravity = mGravity;
        }
    }

    /**
     * Errors from init and the listener are kept, and added to the message when printing finds a
     * null printer.
     */
    public static void init(Context context) {
        try {
            // The listener can run after init returns, so initError reflects the latest event
            // rather than the result at call time.
            WeiposImpl.as().init(context, new Weipos.OnInitListener() {
                @Override
                public void onInitOk() {
                    // A later successful init clears an error recorded earlier.
                    initError = null;
                }

                @Override
                public void onError(String message) {
                    initError = message;
                }

                @Override
                public void onDestroy() {

                }
            });
        } catch (Exception e) {
            // Exceptions thrown by the init call itself are recorded the same way as errors passed
            // to the listener.
            initError = ExceptionHandler.getMessage(e);
        }
    }
}
