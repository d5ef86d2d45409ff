/*
 * Static entry points over PosDeviceScanner, each using the ExApplication context: get returns the
 * locally detected device or null, isPosDevice tests for it, getPrinter returns its printer or
 * null, and register adds a creator class.
 */
package com.telnevex.iorder.posdev;

import com.telnevex.core.app.ExApplication;
import com.telnevex.printer.Printer;

import java.util.List;

public class LocalPosSupport {

    public static synchronized PosDevice get() {
        return PosDeviceScanner.get(ExApplication.get());
    }

    public static void register(Class<? extends PosDeviceCreator> posDeviceCreatorClazz) {
        PosDeviceScanner.register(posDeviceCreatorClazz);
    }

    public static List<PosDevice> getSupportDevices() {
        return PosDeviceScanner.getSupportList(ExApplication.get());
    }

    public static boolean isPosDevice() {
        return PosDeviceScanner.get(ExApplication.get()) != null;
    }

    public static Printer getPrinter() {
        PosDevice posDevice = get();

        if (posDevice != null) {
            return posDevice.getPrinter();
        }

        return null;
    }

}
