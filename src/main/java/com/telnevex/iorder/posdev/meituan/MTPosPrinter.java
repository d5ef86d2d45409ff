/*
 * Prints through the external cashier app's print activity rather than a local connection. Lines
 * or raw bytes become a JSON array of objects with offset, fontType, fontScale and content, passed
 * as the "lines" extra. The outcome comes back through the top activity's result listener to the
 * PrintCallback. Because the external app owns the printer, isOpen is always true and open and
 * close do nothing. Both print paths need a top activity and return true once the request is
 * launched, not once paper is printed.
 */
package com.telnevex.iorder.posdev.meituan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.printer.LocalPrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.format.PrintLine;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MTPosPrinter extends LocalPrinter {
    private static final int REQUEST_CODE_PRINT = 0x79;

    MTPosPrinter() {
        // Uses the application context; the activity for each print job is looked up at print
        // time.
        context = ExApplication.get();
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    /**
     * 打印前的钩子
     *
     * @param oriLines 打印项
     */
    @Override
    public void beforePrintLines(List<PrintLine> oriLines) {
        // Appends one blank line to the caller's list before conversion; printLines later adds two
        // more blank entries.
        oriLines.add(new PrintLine(""));
    }

    /**
     * @param oriLines 打印内容
     * @param timeout  打印超时时间(ms)
     * @param callback 回调函数
     * @return 是否成功提交打印
     */
    @Override
    protected boolean printLines(List<PrintLine> oriLines, int timeout, PrintCallback callback) {
        final ExActivity topActivity = ExActivity.getTopActivity();
        if (topActivity == null)
            return dealException(callback, "打印失败，界面不存在");
        JSONArray lines = convertToListPrintItem(oriLines);
        addNewLine(lines);
        addNewLine(lines);
        printLines(topActivity, lines, callback);
        return true;
    }

    private void printLines(final ExActivity topActivity, JSONArray lines, final PrintCallback callback) {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.sankuai.poscashier", "com.sankuai.poscashier.activity.PrintActivity"));
        i.putExtra("lines", lines.toString());
        // Registered before launch and removed on the first matching result; a missing result
        // Intent on failure falls back to a generic message.
        topActivity.addOnActionListener(new ExActivity.OnActionListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != REQUEST_CODE_PRINT)
                    return;
                topActivity.removeOnActionListener(this);
                if (resultCode == Activity.RESULT_OK) {
                    if (callback != null)
                        callback.success();
                } else {
                    if (callback != null)
                        callback.failure(data != null ? data.getStringExtra("reason") : "打印失败");
                }
            }
        });
        ExActivity.getTopActivity().startActivityForResult(i, REQUEST_CODE_PRINT);
    }

    @Override
    public boolean print(byte[] data, int timeout, final PrintCallback callback) {
        String printText;
        try {
            try {
                // Bytes are decoded as GBK; an unsupported charset ends the job through
                // dealException.
                printText = new String(data, "gbk");
            } catch (Exception e) {
                return dealException(callback, "打印错误，不支持字符集gbk");
            }
            if (StringUtil.isEmpty(printText))
                return dealException(callback, "打印内容为空");
            final ExActivity topActivity = ExActivity.getTopActivity();
            if (topActivity == null)
                return dealException(callback, "打印失败，界面不存在");
            // Text is split only on CRLF, so lines ended by a bare LF stay inside one entry; any
            // other exception goes to dealException with its message.
            JSONArray lines = convertToListPrintItem(printText);
            printLines(topActivity, lines, callback);
            return true;
        } catch (Exception e) {
            return dealException(callback, ExceptionHandler.getMessage(e));
        }
    }

    private JSONArray convertToListPrintItem(List<PrintLine> lines) {
        JSONArray arr = new JSONArray();
        for (PrintLine line : lines) {
            try {
                String text = line.getText();
                // Size flags map to fontScale: width and height 5, width only 4, height only 2,
                // neither 1; offset and fontType are always 0 and 2. A line whose JSON cannot be
                // built is skipped.
                if (line.hasWidth() && line.hasHeight())
                    arr.put(new JSONObject().put("offset", 0).put("fontType", 2).put("fontScale", 5).put("content", text));
                else if (line.hasWidth())
                    arr.put(new JSONObject().put("offset", 0).put("fontType", 2).put("fontScale", 4).put("content", text));
                else if (line.hasHeight())
                    arr.put(new JSONObject().put("offset", 0).put("fontType", 2).put("fontScale", 2).put("content", text));
                else
                    arr.put(new JSONObject().put("offset", 0).put("fontType", 2).put("fontScale", 1).put("content", text));
            } catch (Exception e) {
            }
        }
        return arr;
    }

    private JSONArray convertToListPrintItem(String text) {
        JSONArray arr = new JSONArray();
        String[] split = text.split("\r\n");
        for (String aSplit : split) {
            try {
                arr.put(new JSONObject().put("offset", 0).put("fontType", 2).put("fontScale", 1).put("content", aSplit));
            } catch (JSONException e) {
            }
        }
        // Raw text gets three trailing blank entries appended after its lines.
        addNewLine(arr);
        addNewLine(arr);
        addNewLine(arr);
        return arr;
    }

    /**
     * Blank entry in the default style, used as line-feed padding at the end of a job.
     */
    private void addNewLine(JSONArray arr) {
        try {
            arr.put(new JSONObject().put("offset", 0).put("fontType", 2).put("fontScale", 1).put("content", ""));
        } catch (JSONException e) {
        }
    }

}
