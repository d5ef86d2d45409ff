/*
 * Sends raw print bytes to a network printer over a plain TCP socket on port 9100. get() caches
 * one instance per IP. open(), close() and print() all hold mLock, so a write never overlaps a
 * connect or a disconnect. mIsOpen and the output stream mark the open state: open() sets both and
 * close() clears both.
 */
package com.telnevex.printer.type.tcp;

import com.telnevex.core.utils.IOUtils;
import com.telnevex.printer.BasePrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.PrinterException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class TCPPrinterNormal extends BasePrinter {
    
    private static final HashMap<String,TCPPrinterNormal> map = new HashMap<String,TCPPrinterNormal>();
    
    private String printerIp;
    private Socket mSocket;
    private DataOutputStream mOutputStream;
    
    public TCPPrinterNormal(String ip) {
        this.printerIp = ip;
    }
    
    @Override
    public String getServer() {
        return printerIp;
    }

    @Override
    public boolean isTcp() {
        return true;
    }
    
    public String getPrinterIp() {
        return printerIp;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    @Override
    public void open() {
        synchronized (mLock) {
            // Reopening an open printer is an error rather than a no-op, so callers must call
            // close() first.
            if (mIsOpen) {
                throw new PrinterException("port printer is opened");
            }

            closeIgnoredException();
            try {
                mSocket = new Socket();
                // The connect waits at most 10000 ms, and a fresh socket is created on each open.
                mSocket.connect(new InetSocketAddress(printerIp, 9100), 10000);
                
                mOutputStream = new DataOutputStream(mSocket.getOutputStream());
                mIsOpen = true;
            } catch (IOException e) {
                mIsOpen = false;
                // Releases the half-made socket so the next open() starts clean.
                closeIgnoredException();
                throw new PrinterException("Can not open printer[" + printerIp + "] msg[" + e.getMessage() + "]");
            }
        }
    }

    @Override
    public void close() {
        try {
            synchronized (mLock) {
                // Cleared before the streams are closed; an exception from the socket close is
                // rethrown as PrinterException.
                mIsOpen = false;
                IOUtils.closeQuietly(mOutputStream);
                mOutputStream = null;

                if (mSocket != null) {
                    mSocket.close();
                }
                mSocket = null;
            }
        } catch (Exception e) {
            throw new PrinterException("Can not close printer[" + printerIp + "] msg[" + e.getMessage() + "]");
        }
    }

    @Override
    public boolean print(byte[] data, final int timeout, PrintCallback callback) {
        synchronized (mLock) {
            try {
                // print() checks the stream, not mIsOpen. A failed write is reported through
                // dealException and leaves the socket and mIsOpen as they were.
                if (mOutputStream != null) {
                    mOutputStream.write(data);
                    mOutputStream.flush();
                    if (callback != null) callback.success();
                    return true;
                } else {
                    return dealException(callback, "Printer is closed [" + printerIp + "]");
                }
            } catch (Exception e) {
                return dealException(callback, "Can not print[" + printerIp + "] msg[" + e.getMessage() + "]");
            }
        }
    }
    
    /**
     * Synchronized so concurrent callers for the same IP share one instance.
     */
    public static synchronized TCPPrinterNormal get(String ip) {
    	TCPPrinterNormal printer = map.get(ip);
        if (printer == null) {
            printer = newTCPPrinterNormal(ip);
            map.put(ip, printer);
        }
        return printer;
    }
    
    private static TCPPrinterNormal newTCPPrinterNormal(String ip) {
        return new TCPPrinterNormal(ip);
    }
}
