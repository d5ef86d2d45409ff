/*
 * Keeps one Bluetooth socket per device address and writes raw print bytes to it. get() caches
 * instances by address, the constructor tries to connect at once, and open() retries through
 * _try_open(), which does nothing while isConnection is true. That flag is the shared state:
 * _try_open() sets it once a socket and stream exist, __close() clears it, and print() checks it
 * before writing.
 */
package com.telnevex.printer.type.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.printer.BasePrinter;
import com.telnevex.printer.PrintCallback;
import com.telnevex.printer.PrinterCommand;
import com.telnevex.printer.PrinterException;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

/**
 * 蓝牙打印机连接类
 *
 */
public class BluetoothPrinter extends BasePrinter {

	/**
	 * Service UUID for the first connection attempt; if that attempt fails, _try_open() falls back
	 * to channel 1.
	 */
	private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static HashMap<String, BluetoothPrinter> map = new HashMap<String, BluetoothPrinter>();

	private String deviceAddress = null;
	private String deviceName = null;

	// 去连接远程蓝牙设备
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice device = null;
	private BluetoothSocket bluetoothSocket = null;
	private OutputStream outputStream = null;
	/**
	 * Cleared by __close(); while it is false, print() reports an error instead of writing.
	 */
	private boolean isConnection = false;

	public BluetoothPrinter(String printerType, String deviceAddress) {
		deviceName = printerType;
		this.deviceAddress = deviceAddress;
		device = bluetoothAdapter.getRemoteDevice(this.deviceAddress);

		try {
			_try_open();
		} catch (Exception ex) {
			// 连接失败时忽略，可稍后通过 open() 重试
		}
	}

	private void _try_open() {
		if (!isConnection) {
			try {
				__close();
				
				try {
					bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
					bluetoothSocket.connect();
				} catch (Exception ex) {
					__close();
					// 回退：通过反射在通道1上创建 RFCOMM 连接
					@SuppressWarnings("rawtypes")
					Class clazz = device.getClass();
					@SuppressWarnings("unchecked")
					Method method = clazz.getMethod("createRfcommSocket",
							new Class[] { int.class });
					bluetoothSocket = (BluetoothSocket) method.invoke(device, 1);
					bluetoothSocket.connect();
				}
				outputStream = bluetoothSocket.getOutputStream();
				// Set only after connect and getOutputStream have both succeeded.
				isConnection = true;

				// 停止设备搜索
				if (bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
				}

			} catch (Exception e) {
				__close();
				// Any failure in either attempt, including the reflection lookup, leaves the
				// printer closed and reaches the caller as this PrinterException.
				throw new PrinterException("连接失败！解决办法：\n" 
						+ "　　1、是否蓝牙打印机已经打开\n"
						+ "　　2、是否离蓝牙打印机太远了\n"
						+ "　　3、是否蓝牙打印机被其他设备占用");
			}
		}
	}

	@Override
	public void open() {
		_try_open();
	}

	public void close() {
	    // 保持连接，实际断开由 __close() 完成
	}
	
	public void __close(){
		// 关闭 socket 与输出流
		isConnection = false;
		// The flag is cleared first, so print() stops writing even if closing throws; an
		// IOException here is swallowed.
		try {
			if (bluetoothSocket != null)
				bluetoothSocket.close();
			bluetoothSocket = null;
			
			if (outputStream != null)
				outputStream.close();
			outputStream = null;
		} catch (IOException e) {
			
		}
	}

	@Override
	public boolean print(byte[] data, int timeout, PrintCallback callback) {
		if (!isConnection) {
			return dealException(callback, "设备未连接，请重新连接！");
		} else {
			try {
				outputStream.write(data, 0, data.length);
				outputStream.flush();
				if (callback != null) callback.success();
				return true;
			} catch (Exception e) {
				// A failed write drops the connection, so open() must be called again before the
				// next print.
				__close();
				return dealException(callback, "Can not print[" + device + "] msg[" + ExceptionHandler.getMessage(e) + "]");
			}
		}
	}

	@Override
	public String getName() {
		return deviceName;
	}

	@Override
	public String getServer() {
		return deviceAddress;
	}

	@Override
	public boolean isBluetooth() {
		return true;
	}

	@Override
	public boolean isOpen() {
		return isConnection;
	}

	/**
	 * printerType is used only when an address is first seen; later calls return the cached
	 * instance with its original name.
	 */
	public static synchronized BluetoothPrinter get(String printerType, String server) {
		BluetoothPrinter info = map.get(server);
		if (info == null) {
			info = new BluetoothPrinter(printerType, server);
			map.put(server, info);
		}
		return info;
	}

	@Override
	public PrinterCommand getCommand() {
		// Builds a new command set on each call; on a Weipos device resetFormat() returns no
		// bytes.
		return new PrinterCommand() {
			@Override
			public byte[] resetFormat() {
			    if (WeiposImpl.IsWeiposDevice()) {
			        return new byte[0];
			    }else{
			        return super.resetFormat();
			    }
			}
		};
	}
}
