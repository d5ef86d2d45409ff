/*
 * Prints through the Lakala terminal's printer, reached by binding to its device service over
 * AIDL. The constructor schedules the bind on the UI handler, and onServiceConnected obtains the
 * AidlPrinter. onServiceDisconnected clears the printer and rebinds after 3000 ms, so isOpen
 * simply reports whether a printer is currently held. Both print paths turn their input into
 * PrintItemObj lists and submit them with printText. They report the outcome to the PrintCallback
 * from the service listener, or through dealException when the printer is absent, the input is
 * unusable or the remote call fails.
 */
package com.telnevex.iorder.posdev.lakala;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.utils.ExplicitIntentUtil;
import com.telnevex.printer.LocalPrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.format.PrintLine;
import com.qualenix.logger.Log;
import com.velrorio.cloudpos.aidl.AidlDeviceService;
import com.velrorio.cloudpos.aidl.printer.AidlPrinter;
import com.velrorio.cloudpos.aidl.printer.AidlPrinterListener;
import com.velrorio.cloudpos.aidl.printer.PrintItemObj;

import java.util.ArrayList;
import java.util.List;

class LakalaPrinter extends LocalPrinter implements ServiceConnection {

    private static final String TAG = "LakalaPrinter";
    /**
     * This is the action of the service to bind; it is turned into an explicit intent before
     * binding.
     */
    private static final String LKL_SERVICE_ACTION = "lkl_cloudpos_mid_service";

    private ExApplication context;
    private AidlPrinter mPrinter;
    private Handler handler;

    LakalaPrinter() {
        this.context = ExApplication.get();
        this.handler = context.uiHandler();

        // The bind is posted with no delay, then the calling thread sleeps 500 ms, and an
        // interrupted sleep is ignored.
        bindService(0);

        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }

    }

    private void bindService(int delayed) {
        Log.e(TAG, "bind service delayed:" + delayed);
        // The bind runs on the UI handler after the given number of milliseconds, with this object
        // as the ServiceConnection. A failure only shows a toast and schedules no retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent itt = new Intent();
                    itt.setAction(LKL_SERVICE_ACTION);

                    itt = ExplicitIntentUtil.getExplicitIntent(ExApplication.get(), itt);
                    context.bindService(itt, LakalaPrinter.this, Context.BIND_AUTO_CREATE);

                } catch (Exception e) {
                    AlertUtil.toast("启动拉卡拉打印机失败");
                }
            }
        }, delayed);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A null binder or a RemoteException leaves mPrinter null, so isOpen stays false and print
        // calls fail with the not-started message.
        if (service != null) {
            AidlDeviceService deviceService = AidlDeviceService.Stub.asInterface(service);
            try {
                mPrinter = AidlPrinter.Stub.asInterface(deviceService.getPrinter());
                Log.e(TAG, "bind service success.");
            } catch (RemoteException e) {
                Log.e(TAG, "as interface failure : " + e.getMessage());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Each disconnect schedules one new bind 3000 ms later.
        mPrinter = null;
        Log.e(TAG, "service is disconnected.");

        bindService(3000);
    }

    @Override
    public boolean isOpen() {
        return mPrinter != null;
    }

    /**
     * Opening and closing do nothing; the connection depends only on the service binding.
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    protected boolean printLines(List<PrintLine> lines, int line, final PrintCallback callback) {
        if (mPrinter == null) {
            return dealException(callback, "拉卡拉打印机服务未启动");
        }

        List<PrintItemObj> printItemObjs = convertToListPrintItem(lines);

        try {
            // printText takes a listener, so returning true only means the job was submitted. The
            // callback learns the outcome from onPrintFinish, or from onError, whose code is
            // included in the message.
            mPrinter.printText(printItemObjs, new AidlPrinterListener.Stub() {
                @Override
                public void onError(int retVal) throws RemoteException {
                    dealException(callback, "打印错误，代码:" + retVal);
                }

                @Override
                public void onPrintFinish() throws RemoteException {
                    if (callback != null)
                        callback.success();
                }
            });
            return true;
        } catch (RemoteException e) {
            return dealException(callback, ExceptionHandler.getMessage(e));
        }
    }

    @Override
    public boolean print(byte[] bytes, int line, final PrintCallback callback) {
        try {

            if (mPrinter == null) {
                return dealException(callback, "拉卡拉打印机服务未启动");
            }

            String printText;
            try {
                // The bytes are decoded as GBK, and an unsupported charset is reported to the
                // callback instead of thrown.
                printText = new String(bytes, "gbk");
            } catch (Exception e) {
                return dealException(callback, "打印错误，不支持字符集gbk");
            }

            // Bytes that decode to an empty string are rejected before they reach the printer.
            if (StringUtil.isEmpty(printText))
                return dealException(callback, "打印内容为空");

            List<PrintItemObj> printItemObjs = convertToListPrintItem(printText);
            mPrinter.printText(printItemObjs, new AidlPrinterListener.Stub() {
                @Override
                public void onError(int retVal) throws RemoteException {
                    dealException(callback, "打印错误，代码:" + retVal);
                }

                @Override
                public void onPrintFinish() throws RemoteException {
                    if (callback != null)
                        callback.success();
                }
            });
            return true;
        } catch (RemoteException e) {
            return dealException(callback, ExceptionHandler.getMessage(e));
        }
    }

    @Override
    public void beforePrintLines(List<PrintLine> lines) {
        // Three blank lines are appended to the caller's own list, so the printout ends with three
        // empty lines; the byte path adds the same three items itself.
        lines.add(new PrintLine(""));
        lines.add(new PrintLine(""));
        lines.add(new PrintLine(""));
    }

    private List<PrintItemObj> convertToListPrintItem(List<PrintLine> printLines) {
        List<PrintItemObj> list = new ArrayList<>();

        for (PrintLine line : printLines) {
            String text = line.getText();
            // Styles are checked in order. Wide, tall, bold and centered gives size 16 bold
            // centered, and bold and centered gives size 8 bold centered. Bold alone gives size 8
            // bold with default alignment, and anything else is size 8 plain, left-aligned, with a
            // newline appended. Example: a bold centered line that is not wide prints at size 8.
            if (line.hasWidth() && line.hasHeight() && line.hasBold() && line.hasCenter()) {
                list.add(new PrintItemObj(text, 16, true, PrintItemObj.ALIGN.CENTER));
            } else if (line.hasBold() && line.hasCenter()) {
                list.add(new PrintItemObj(text, 8, true, PrintItemObj.ALIGN.CENTER));
            } else if (line.hasBold()) {
                list.add(new PrintItemObj(text, 8, true));
            } else {
                list.add(new PrintItemObj(text + "\n", 8, false, PrintItemObj.ALIGN.LEFT, false, false));
            }
        }

        return list;
    }

    private List<PrintItemObj> convertToListPrintItem(String printText) {
        List<PrintItemObj> list = new ArrayList<>();

        int index = 0;
        // The text is split on CRLF only. The first piece is trimmed and printed bold and
        // centered, and the rest print plain and left-aligned with a newline added. Example:
        // "Title\r\nTea 2\r\nTotal" gives "Title" centered, then "Tea 2\n" and "Total\n".
        // String.split drops trailing empty pieces, and a bare \n stays inside one piece.
        for (String s : printText.split("\r\n")) {
            index++;
            if (index == 1) {
                list.add(new PrintItemObj(s.trim(), 8, true, PrintItemObj.ALIGN.CENTER));
            } else {
                list.add(new PrintItemObj(s + "\n", 8, false, PrintItemObj.ALIGN.LEFT, false, false));
            }
        }

        list.add(new PrintItemObj(""));
        list.add(new PrintItemObj(""));
        list.add(new PrintItemObj(""));

        return list;
    }
}
