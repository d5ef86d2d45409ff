/*
 * Writes raw print bytes to a serial port through SerialPortTools, opened with a device path and a
 * speed. Instances are cached by a "device:speed" key in get(). open() and close() swap the port
 * tool under mLock and set mIsOpen, and print() writes only when both are set.
 */
package com.telnevex.printer.type.serial;

import com.telnevex.printer.BasePrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.PrinterException;
import com.dalranix.core.serialport.SerialPortTools;

import java.util.HashMap;

public class SerialPrinter extends BasePrinter {

	private static HashMap<String, SerialPrinter> map = new HashMap<String, SerialPrinter>();

	/**
	 * Speed choices as strings, in a fixed unsorted order that includes "0".
	 */
	public static final String[] BOND_BITE_ITEM = new String[] {
		"600", "1200", "1800", "2400", 
		"4800", "9600", "19200", "38400", 
		"57600", "115200", "230400", "460800", 
		"500000", "576000", "921600", "0", 
		"50", "75", "110", "134", 
		"150", "200", "300", "1000000", 
		"1152000", "1500000", "2000000", "2500000", 
		"3000000", "3500000", "4000000",
	};
	
	private SerialPortTools printSerialPortTools;

	// 串口参数
    protected String mDevice;
    protected int mBondBit;

	public SerialPrinter(String device, int bondBit) {
        if (device != null && device.startsWith("COM")) {
            // Every "COM" in the name is replaced, so "COM2" becomes "/dev/ttyS2".
            mDevice = device.replace("COM", "/dev/ttyS");
        } else {
            mDevice = device;
        }
		mBondBit = bondBit;
	}

	@Override
	public String getServer() {
		// Yields a key such as "/dev/ttyS2:9600" built from the mapped path. get() keys its cache
		// with the name as passed in, such as "COM2:9600".
		return createServer(mDevice, "" + mBondBit); 
	}

    public static String createServer(String device, String bondBit) {
        return device + ":" + bondBit;
    }

    public static String[] parseServer(String server) {
        // A device path that itself contains ":" splits into more than two parts.
        return server.split(":");
    }
    
	@Override
	public boolean isSerial() {
		return true;
	}

	@Override
	public void open() {
		synchronized (mLock) {
			closeIgnoredException();

			printSerialPortTools = SerialPortTools.create(mDevice, mBondBit);
			if (printSerialPortTools == null) {
				mIsOpen = false;
				throw new PrinterException("can not open port printer");
			}

			mIsOpen = true;
		}
	}

	@Override
	public void close() {
		synchronized (mLock) {
			if (printSerialPortTools != null) {
				printSerialPortTools.destroy();
			}
			printSerialPortTools = null;
			mIsOpen = false;
		}
	}

	@Override
	public boolean print(byte[] data, int timeout, PrintCallback callback) {
		// Reads the field once, so a concurrent close() cannot null it between the check and the
		// write; this path takes no lock.
		SerialPortTools tools = printSerialPortTools;
		if (mIsOpen && tools != null) {
		    tools.write(data);
			if (callback != null) callback.success();
			return true;
		}
		return dealException(callback, "serial printer is not open.");
	}

	public static SerialPrinter get(String dev, String bote) {
		String server = createServer(dev, bote);
		SerialPrinter info = map.get(server);
		if (info == null) {
			// Parsed only on first creation; a non-numeric value throws NumberFormatException.
			int bondBit = Integer.valueOf(bote);
			info = new SerialPrinter(dev, bondBit);
			map.put(server, info);
		}
		return info;
	}

}
