/*
 * USB printer variant whose constructor ignores its port argument; it selects the same printer
 * interface class as UsbPrinter.
 */
package com.telnevex.printer.type.usb;

import android.hardware.usb.UsbConstants;

public class UsbPrinterGPBoss extends UsbPrinter{
    
    public UsbPrinterGPBoss(String device,int port) {
        super(device);
    }
    
    public int getInterfaceClass() {
        return UsbConstants.USB_CLASS_PRINTER;
    }
    
}
