/*
 * Decides per ticket type whether a ticket is printed on a locally attached printer, using a
 * lazily built cache of ticket-type settings. When it is local, the report for a bill is fetched
 * from the server, base64 image data is pulled out of the XML reply and decoded, and the image is
 * converted to printer bytes and sent on a dedicated executor. Results reach a
 * UtilCallback<String> as "success" or a readable failure message, and failures raise a
 * reprint/cancel alert. The settings map is the shared state: init builds it under the class lock,
 * and clearCache drops it so the next query rebuilds it.
 */
package com.telnevex.iorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.telnevex.core.activity.AlertInActivityUtil;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.Base64;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ThreadFactoryUtil;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.posdev.LocalPosSupport;
import com.telnevex.iorder.posdev.PosDevice;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.os.AsyncTask;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.Printer;
import com.telnevex.printer.android.AndroidBitmap;
import com.telnevex.printer.buidler.ByteBuffer;
import com.telnevex.printer.buidler.PBConstants;
import com.telnevex.printer.db.PrinterStore;
import com.qualenix.logger.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.w3c.dom.NodeList;

public class LocalPrintTicketUtil {
    /**
     * Shared pool created once when the class loads; printData runs the printer check, bitmap
     * conversion and sending on it.
     */
    private static Executor mPrintExecutor = ThreadFactoryUtil.create(3, "LocalPrintTicket", true, Thread.MIN_PRIORITY);
    /**
     * Maps each ticket type to its setting; null means not yet built. A type missing from the map
     * counts as not local.
     */
    private static HashMap<PrintTicketType, ParamSettingFragment.PrintTicketTypeSetting> mPrintTicketTypeSettingMap;

    /**
     * Drops the cache so the next query reloads the settings list from ParamSettingFragment and
     * picks up changed settings.
     */
    public static synchronized void clearCache() {
        if (mPrintTicketTypeSettingMap != null)
            mPrintTicketTypeSettingMap.clear();
        mPrintTicketTypeSettingMap = null;
    }

    private static synchronized void init() {
        // Builds only once per cache lifetime; if the list holds a type twice, the later entry
        // wins because put overwrites.
        if (mPrintTicketTypeSettingMap == null) {
            mPrintTicketTypeSettingMap = new HashMap<>();

            List<ParamSettingFragment.PrintTicketTypeSetting> list = ParamSettingFragment.getPrintTicketTypeSettingList();
            for (ParamSettingFragment.PrintTicketTypeSetting p : list) {
                mPrintTicketTypeSettingMap.put(p.getType(), p);
            }
        }
    }

    /**
     * Returns false and does nothing when the type is not local; otherwise it returns true at once
     * and the work happens in the posted Runnable, so true means only that printing was started.
     */
    public static boolean print(final Activity activity, final PrintTicketType reportType, final String billNO) {
        if (canPrintLocal(reportType)) {
            Handler uiHandler = ExApplication.get().uiHandler();
            // Posted to the UI handler so the progress dialog and any later alert are created on
            // the main thread, whichever thread calls this.
            uiHandler.post(new Runnable() {

                private AbProgressDialog mProgressDialog;

                @Override
                public void run() {
                    mProgressDialog = AbProgressDialog.show(activity, "", "正在打印...");
                    Log.e("LocalPrintTicket", "start print");
                    print(reportType, billNO, newUtilCallback());
                }

                // On any result other than "success" the dialog is closed and the alert shows the
                // message; reprint re-enters this method from the top, so the local check runs
                // again, while cancel simply ends.
                UtilCallback<String> newUtilCallback() {
                    return new UtilCallback<String>() {
                        @Override
                        public void callback(String data) {
                            if (mProgressDialog != null)
                                mProgressDialog.cancel();
                            if (!"success".equals(data)) {
                                Log.e("LocalPrintTicket", "print failure");
                                onPrintFailure(activity, data, new UtilCallback<String>() {
                                    @Override
                                    public void callback(String result) {
                                        if ("reprint".equals(result))
                                            print(activity, reportType, billNO);
                                    }
                                });
                            } else {
                                Log.e("LocalPrintTicket", "print success");
                            }
                        }
                    };
                }
            });
            return true;
        }
        return false;
    }

    /**
     * True only when the type has a setting flagged local.
     */
    private static boolean canPrintLocal(PrintTicketType type) {
        init();

        ParamSettingFragment.PrintTicketTypeSetting typeSetting = mPrintTicketTypeSettingMap.get(type);
        return typeSetting != null && typeSetting.isLocal();
    }

    public static boolean canPrintWuxianTmd(PrintTicketType type) {
        init();

        ParamSettingFragment.PrintTicketTypeSetting typeSetting = mPrintTicketTypeSettingMap.get(type);
        return typeSetting != null && typeSetting.isWuxian();
    }

    /**
     * Plain complement of canPrintLocal, so it is also true for types that have no setting at all.
     */
    public static boolean canPrintWuxian(PrintTicketType type) {
        init();

        return !canPrintLocal(type);
    }

    /**
     * Two-button alert; the dialog is cancelled first, then the callback receives "reprint" or
     * "cancel".
     */
    public static void onPrintFailure(Context context, String msg, final UtilCallback<String> callback) {
        AlertInActivityUtil.alert(context, "打印失败", msg, "重打",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.cancel(dialog);
                        callback.callback("reprint");
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.cancel(dialog);
                        callback.callback("cancel");
                    }
                });
    }

    /**
     * For flows that wait on the outcome: the callback always ends with "success" or "cancel" and
     * never with the error text. Non-local types report "success" at once so the caller goes on,
     * and failures loop through the alert until a print succeeds or the user cancels, each retry
     * reusing the same callback.
     */
    public static void print(final Activity activity, final PrintTicketType reportType, final String billNO, final UtilCallback<String> callback) {
        if (canPrintLocal(reportType)) {
            final AbProgressDialog mProgressDialog = AbProgressDialog.show(activity, "", "正在打印...");
            print(reportType, billNO, new UtilCallback<String>() {
                @Override
                public void callback(final String data) {
                    mProgressDialog.cancel();
                    if (!"success".equals(data)) {
                        Log.e("LocalPrintTicket", "print failure");
                        onPrintFailure(activity, data, new UtilCallback<String>() {
                            @Override
                            public void callback(String result) {
                                if ("reprint".equals(result)) {
                                    print(activity, reportType, billNO, callback);
                                } else {
                                    callback.callback("cancel");
                                }
                            }
                        });
                    } else {
                        Log.e("LocalPrintTicket", "print success");
                        callback.callback("success");
                    }
                }
            });
        } else {
            callback.callback("success");
        }
    }

    /**
     * Fetches and prints one report; the callback gets "success" or a message from the server, the
     * parser, the printer or an exception.
     */
    private static void print(final PrintTicketType reportType, final String billNO, final UtilCallback<String> callback) {
        new AsyncTask<Void, Void, Object>() {

            // Returns either decoded image bytes (byte[]) or a String explaining why there are
            // none; onPostExecute tells them apart by type.
            @Override
            protected Object doInBackground(Void... params) {
                Log.d("LocalPrintTicket", "start get report");

                PosDevice device = LocalPosSupport.get();
                // The device type goes with the request, or null when no local POS device is
                // known.
                String deviceType = device == null ? null : device.getType();
                HttpResult<String> httpResult = HttpAccess.getReport(deviceType, reportType, billNO);
                try {
                    if (!httpResult.isSuccess())
                        return httpResult.getMsg();

                    String data = httpResult.getData();
                    if (StringUtil.isNotEmpty(data)) {
                        XMLHeadV2 result = XMLHeadV2.parse(data);
                        // On success the first data_base64 node carries the payload and any others
                        // are ignored; otherwise the server's ResultMsg is passed on, or a fixed
                        // message when it is empty.
                        if (result.isSuccess()) {
                            final NodeList nodeList = result.getNodeList("data_base64");
                            String base64 = "";
                            if (nodeList.getLength() > 0) {
                                base64 = nodeList.item(0).getTextContent();
                            }

                            if (StringUtil.isNotEmpty(base64)) {
                                return Base64.decode(base64);
                            }
                            return "Base64为空";

                        } else if (StringUtil.isEmpty(result.ResultMsg)) {
                            return "ResultMsg为空";

                        } else {
                            return result.ResultMsg;
                        }
                    }
                    return "HttpResult为空";
                } catch (Exception e) {
                    // Exceptions from parsing or base64 decoding become their message, so the
                    // callback receives text.
                    return ExceptionHandler.getMessage(e);
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // The printer is looked up only after the image arrived, so a missing printer is
                // reported without touching any device.
                if (o instanceof byte[]) {
                    Log.d("LocalPrintTicket", "get report bitmap success.");

                    byte[] bytes = (byte[]) o;
                    Printer printer = PrinterStore.get();
                    if (printer == null) {
                        callback.callback("打印机未设置");
                    } else {
                        printData(printer, bytes);
                    }
                } else {
                    callback.callback(o.toString());
                }
            }

            private void printData(Printer printer, final byte[] byteArray) {
                // Bound to the thread running onPostExecute, so PrintCallback results coming from
                // the executor thread are posted back there before reaching callback.
                final Handler handler = new Handler();
                new AsyncTask<Object, Void, Void>() {

                    @Override
                    protected Void doInBackground(Object... params) {
                        // Built before the try so the catch block reports exceptions through the
                        // same posting path as printer failures.
                        PrintCallback printCallback = new PrintCallback() {
                            @Override
                            public void success() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.callback("success");
                                    }
                                });

                            }

                            @Override
                            public void failure(final String msg) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.callback(msg);
                                    }
                                });
                            }
                        };

                        // Params arrive in the order given to executeOnExecutor: the printer
                        // first, the image bytes second.
                        Printer printer = (Printer) params[0];
                        Bitmap bitmap = null;
                        try {
                            Log.d("LocalPrintTicket", "check print open start");
                            // The printer is checked before any decoding, so an unreachable
                            // printer fails before the conversion work.
                            printer.checkOpen();

                            byte[] byteArray = (byte[]) params[1];

                            try {
                                // Debug dump of the received image; a write failure is only logged
                                // and printing continues.
                                FileUtils.writeByteArrayToFile(new File("/sdcard/iorder/t1.bmp"), byteArray);
                            } catch (Exception e) {
                                Log.d("LocalPrintTicket", "dump bmp skipped: " + ExceptionHandler.getMessage(e));
                            }

                            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                            Log.d("LocalPrintTicket", "decode by bitmap print img start");
                            long st = System.currentTimeMillis();
                            // Replaces byteArray with printer image bytes derived from the bitmap;
                            // the log line below reports the conversion time in ms and the output
                            // length.
                            byteArray = PBConstants.decodeBitmap(new AndroidBitmap(bitmap), true, true);
                            Log.d("LocalPrintTicket", "decode by bitmap print img end(spd:" + (System.currentTimeMillis() - st) + ") , print bytes len:" + byteArray.length);

                            // Freed right after conversion to lower memory use while sending;
                            // finally releases it again for paths where an exception skips this
                            // line.
                            BitmapUtil.release(bitmap);

                            // Job layout: two line feeds, a fixed three-byte sequence, the image
                            // bytes, then four line feeds.
                            ByteBuffer buffer = new ByteBuffer(2 * 1024);
                            buffer.addBytes("\n\n".getBytes());
                            buffer.addBytes(new byte[]{0x1b, 0x61, 1});
                            buffer.addBytes(byteArray);
                            buffer.addBytes("\n\n\n\n".getBytes());
                            printer.print(buffer.getBytes(), printCallback);

                        } catch (Exception e) {
                            Log.e("LocalPrintTicket", "printFailed", e);
                            printCallback.failure(ExceptionHandler.getMessage(e));
                        } finally {
                            BitmapUtil.release(bitmap);
                            // Closed whether printing returned normally or threw.
                            printer.close();
                        }
                        return null;
                    }
                }.executeOnExecutor(mPrintExecutor, printer, byteArray);
            }
        }.execute();

    }
}
