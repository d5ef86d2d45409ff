package com.telnevex.printer.type.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbPrinterDeviceUtil {

    /**
     * Names of the USB devices attached now (the keys UsbPrinter opens them by), sorted; empty
     * when there are none or the device has no USB host support.
     */
    public static List<String> getUsbDeviceList(Context context) {
        List<String> list = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return list;
        }
        list.addAll(usbManager.getDeviceList().keySet());
        Collections.sort(list);
        return list;
    }
}
