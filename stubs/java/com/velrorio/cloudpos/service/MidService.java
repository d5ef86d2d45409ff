// Stand-in for the card terminal's device service (action lkl_cloudpos_mid_service), which only
// the POS maker's devices carry and no registry serves. It is declared in no manifest: a phone
// matches the device only where this service is installed. Its printer keeps the lines it is
// given, in order, and reports each job finished.
package com.velrorio.cloudpos.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.velrorio.cloudpos.aidl.AidlDeviceService;
import com.velrorio.cloudpos.aidl.printer.AidlPrinter;
import com.velrorio.cloudpos.aidl.printer.AidlPrinterListener;
import com.velrorio.cloudpos.aidl.printer.PrintItemObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MidService extends Service {
    public static final String ACTION = "lkl_cloudpos_mid_service";

    /** The lines the device's printer has printed. */
    public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<String>());

    private final AidlPrinter.Stub printer = new AidlPrinter.Stub() {
        @Override
        public void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
            for (PrintItemObj item : items) {
                PRINTED.add(item.getText());
            }
            listener.onPrintFinish();
        }
    };

    private final AidlDeviceService.Stub service = new AidlDeviceService.Stub() {
        @Override
        public IBinder getPrinter() {
            return printer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return service;
    }
}
