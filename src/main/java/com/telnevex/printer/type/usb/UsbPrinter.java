/*
 * Sends print bytes to an Android USB device through a bulk OUT endpoint. open() looks the device
 * up by name and takes the first interface whose class matches getInterfaceClass(). It then either
 * connects at once or asks the user for permission through a broadcast, and connectUsb() claims
 * the interface and records the bulk endpoints that print() needs. When permission has to be
 * requested, the endpoints are still unset when open() checks them, so open() throws, and the
 * receiver connects later if the user agrees.
 */
package com.telnevex.printer.type.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.telnevex.printer.BasePrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.PrinterException;
import com.qualenix.logger.Log;

import java.util.HashMap;

/**
 * 需要注意 如果第一次因为没有权限被失败了，第二次程序内部进行了权限检查，所以即使报错，但接下来是可以打印的。
 *
 */
public class UsbPrinter extends BasePrinter {
	
	private static final String PERMISSION_NAME = "com.android.example.USB_PERMISSION";
	/**
	 * One instance per device name, filled by the synchronized get().
	 */
	private static HashMap<String,UsbPrinter> map = new HashMap<String, UsbPrinter>();

	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	private UsbDeviceConnection mUsbDeviceConnection;
	private UsbEndpoint mEndIn;
	private UsbEndpoint mEndOut;
	private UsbInterface mUsbInterface;
	
	private String mDevice;
	
	public UsbPrinter(String device) {
		// Uses the inherited context to reach the USB service.
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mDevice = device;
	}

	@Override
	public void open() {
		synchronized (mLock) {
			closeIgnoredException();

			// Looks the device up by its name key in the manager's device list; a device that is
			// not attached gives null.
			mUsbDevice = mUsbManager.getDeviceList().get(mDevice);
			if (mUsbDevice == null) {
				mIsOpen = false;
				throw new PrinterException("can not open usb printer");
			}

			int count = mUsbDevice.getInterfaceCount();
			for (int i = 0; i < count; i++) {
				UsbInterface usbInterface = mUsbDevice.getInterface(i);
				int cls = usbInterface.getInterfaceClass();
				// Only the first matching interface is kept.
				if (cls == getInterfaceClass()) {
					mUsbInterface = usbInterface;
					break;
				}
			}

			if (mUsbInterface != null) {
				if (mUsbManager.hasPermission(mUsbDevice)) {
					// 已经有权限时，直接连接
					connectUsb();
				} else {
					IntentFilter filter = new IntentFilter(PERMISSION_NAME);
					// The receiver is registered for each request and unregisters itself after the
					// answer.
					context.registerReceiver(mUsbPermissionReceiver, filter);
					PendingIntent pending = PendingIntent.getBroadcast(
							context, 0, new Intent(PERMISSION_NAME), 0);
					mUsbManager.requestPermission(mUsbDevice, pending);
				}
			}

			if (mEndIn == null || mEndOut == null) {
				mIsOpen = false;
				throw new PrinterException("can not open usb printer");
			}

			mIsOpen = true;
		}
	}
	
	/**
	 * 不同的打印机取不一样的类
	 */
	public int getInterfaceClass() {
		// Subclasses override this to claim a different interface class.
		return UsbConstants.USB_CLASS_PRINTER;
	}

	private void connectUsb() {
		mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
		
		// Passing true lets the claim detach a kernel driver; if the claim fails, this call
		// records no endpoints.
		if (mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
			// 循环查询port
			for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
				UsbEndpoint end = mUsbInterface.getEndpoint(i);
				// Only bulk endpoints count; if several share a direction, the last one found
				// wins.
				if (end.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (end.getDirection() == UsbConstants.USB_DIR_OUT) {
						mEndOut = end;
					} else {
						mEndIn = end;
					}
				}
			}
		}
	}

	@Override
	public void close() {
		synchronized (mLock) {
			if (mUsbDeviceConnection != null) {
				if (mUsbInterface != null) {
					mUsbDeviceConnection.releaseInterface(mUsbInterface);
				}
				mUsbDeviceConnection.close();
				mUsbDeviceConnection = null;
			}
			mIsOpen = false;
		}
	}

	@Override
	public boolean print(byte[] data, int timeout, PrintCallback callback) {
		UsbDeviceConnection connection = mUsbDeviceConnection;
		UsbEndpoint endOut = mEndOut;
		if (!mIsOpen || connection == null || endOut == null) {
			return dealException(callback, "usb printer is not open.");
		}
		
		try {
			// Sends the whole array in one call and waits up to timeout ms; a negative result is a
			// failure, and any other count is treated as success.
			int len = connection.bulkTransfer(endOut, data, data.length, timeout);
			if (len < 0) {
				return dealException(callback, "usb printer transfer failed.");
			}
			if (callback != null) callback.success();
			return true;
		} catch (Exception e) {
			return dealException(callback, e);
		}
	}

	@Override
	public String getServer() {
		return mDevice;
	}

	@Override
	public boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public boolean isUsb() {
		return true;
	}

	public static synchronized UsbPrinter get(String device) {
		UsbPrinter info = map.get(device);
		if (info == null) {
			info = new UsbPrinter(device);
			map.put(device, info);
		}
		return info;
	}
	
	private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PERMISSION_NAME.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							// 链接usb打印机
							if (device.getDeviceId() == mUsbDevice.getDeviceId()) {
								// Connects only when the granted device's ID matches mUsbDevice.
								connectUsb();
							}
						}
					} else {
						Log.d("UsbPortService", "permission denied for device "+ device);
						// 用户拒绝连接
						close();
					}
					context.unregisterReceiver(mUsbPermissionReceiver);
				}
			}
		}
	};
}
