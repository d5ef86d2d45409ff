/*
 * Connects the device's Bluetooth adapter to a printer-settings screen with a toggle button, a
 * search button, a progress view and a device-picker dialog. Paired devices are loaded from the
 * adapter, and unpaired ones are collected during discovery. A broadcast receiver fills both lists
 * and keeps the buttons in step with the adapter state. Choosing a device stores its display name
 * and address, which getBluetoothName and getBluetoothAddress return. The constructor registers
 * the receiver on the activity, so onDestroy must be called to unregister it.
 */
package com.telnevex.printer.type.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothHandler {

	/**
	 * Null when the hardware has no Bluetooth; each direct use of it below is guarded by a null
	 * check.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private ExActivity activity;
	private String mAddress;
	private String mShowName;

	/**
	 * Paired and unpaired candidates; the picker lists mBindList first, then mUnBindList.
	 */
	private List<BluetoothDevice> mBindList;
	private List<BluetoothDevice> mUnBindList;

	private Handler uiHandler;

	private View llBluetooth;
	private View pbSearchLoading;
	private CheckedTextView openBluetoothBtn;
	private View bluetoothDeviceContainer;
	private TextView bluetoothDeviceTextView;
	private AlertDialog mSelectDeviceDialog;
	private AbProgressDialog mSearchProgressDialog;
	private View btnSearchView;

	public BluetoothHandler(ExActivity activity, View llBluetooth, View pbSearchLoading, CheckedTextView openBluetoothBtn, View bluetoothDeviceContainer, TextView bluetoothDevice, View btnSearchView) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		this.activity = activity;
		this.llBluetooth = llBluetooth;
		this.pbSearchLoading = pbSearchLoading;
		this.openBluetoothBtn = openBluetoothBtn;
		this.bluetoothDeviceContainer = bluetoothDeviceContainer;
		this.bluetoothDeviceTextView = bluetoothDevice;
		this.btnSearchView = btnSearchView;

		mBindList = new ArrayList<BluetoothDevice>();
		mUnBindList = new ArrayList<BluetoothDevice>();
		uiHandler = new Handler();
		// receiver is a field initializer, so it already exists when initIntentFilter registers it
		// here.
		initLocalBluetoothDeviceList();
		initIntentFilter();
		initUI();
	}

	private void initLocalBluetoothDeviceList() {
		mBindList.clear();
		if (mBluetoothAdapter == null) {
			return;
		}
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices == null) {
			return;
		}
		for (BluetoothDevice bd : pairedDevices) {
			mBindList.add(bd);
		}
	}

	private void initUI() {
		if (isOpen()) {
			btnSearchView.setVisibility(View.VISIBLE);
			openBluetoothBtn.setText("蓝牙已打开");
			openBluetoothBtn.setChecked(true);
		} else {
			btnSearchView.setVisibility(View.GONE);
			openBluetoothBtn.setText("打开蓝牙");
			openBluetoothBtn.setChecked(false);
		}

		openBluetoothBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpen()) {
					closeBluetooth();
				} else {
					openBluetooth();
				}
			}
		});
		bluetoothDeviceContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertSelectDeviceDialog();
			}
		});
		btnSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDevices();
			}
		});
	}

	public void openBluetooth() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Asks the system to enable Bluetooth with request code 1. The result is not read here;
		// the UI is updated by the ACTION_STATE_CHANGED broadcast instead.
		activity.startActivityForResult(enableBtIntent, 1);
	}

	public void closeBluetooth() {
		if (mBluetoothAdapter == null) {
			return;
		}
		mBluetoothAdapter.disable();
	}

	public boolean isOpen() {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.isEnabled();
	}

	public void searchDevices() {
		// Only the unpaired list is reset per search and paired devices stay. The progress view
		// shows only if startDiscovery accepts the request.
		mUnBindList.clear();
		if (mBluetoothAdapter == null) {
			return;
		}
		boolean b = mBluetoothAdapter.startDiscovery();
		if (b) {
			onBluetoothDeviceSearchStart();
		}
	}

	private void initIntentFilter() {
		// Register the BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		activity.registerReceiver(receiver, intentFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Each found device is sorted by bond state, and the add methods skip devices
				// already listed, so repeated ACTION_FOUND broadcasts do not duplicate entries.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					addBindDevice(device);
				} else {
					addUnBondDevice(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				onBluetoothDeviceSearchStart();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				onBluetoothDeviceSearchFinished();
			}

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// 如果主板不支持蓝牙,mBluetoothAdapter会为null,所以我们一定要做空的判断,否则程序可能会在这边崩溃
				if (mBluetoothAdapter == null) {
					return;
				}

				// 如果状态是STATE_OFF，手机的蓝牙功能将被关闭
				// 如果状态是STATE_ON，手机的蓝牙功能将被打开
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					initLocalBluetoothDeviceList();
					openBluetoothBtn.setText("蓝牙已打开");
					openBluetoothBtn.setChecked(true);
					btnSearchView.setVisibility(View.VISIBLE);
				} else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					btnSearchView.setVisibility(View.GONE);
					openBluetoothBtn.setText("打开蓝牙");
					openBluetoothBtn.setChecked(false);
				}
			}
		}
	};

	public void addBindDevice(BluetoothDevice device) {
		if (!mBindList.contains(device)) {
			mBindList.add(device);
		}
	}

	public void addUnBondDevice(BluetoothDevice device) {
		if (!mUnBindList.contains(device)) {
			mUnBindList.add(device);
		}
	}

	private void onBluetoothDeviceSearchFinished() {
		if (activity.isActivity()) {
			pbSearchLoading.setVisibility(View.GONE);
			// Opens the picker as soon as discovery ends, but only while activity.isActivity() is
			// true.
			alertSelectDeviceDialog();
		}
	}

	private void alertSelectDeviceDialog() {
		if (!isOpen()) {
			AlertUtil.toast("请先打开蓝牙");
			return;
		}
		if (mBindList.isEmpty() && mUnBindList.isEmpty()) {
			AlertUtil.toast("未在附近找到蓝牙设备");
			return;
		}

		// 拼装展示数据
		final List<BluetoothDevice> mList = new ArrayList<BluetoothDevice>();
		mList.addAll(mBindList);
		mList.addAll(mUnBindList);
		List<String> items = new ArrayList<String>();
		for (BluetoothDevice bd : mList) {
			String name = getBluetoothName(bd);
			if (mBindList.contains(bd)) {
				items.add("[已配对]" + name);
			} else {
				items.add("[未配对]" + name);
			}
		}
		// Cancels any earlier picker so repeated searches or taps do not stack dialogs. A new one
		// is shown only while llBluetooth is on screen.
		if (mSelectDeviceDialog != null) {
			mSelectDeviceDialog.cancel();
			mSelectDeviceDialog = null;
		}
		if (llBluetooth.isShown()) {
			mSelectDeviceDialog = AlertDialog.createBuilder(activity).setTitle("请选择蓝牙打印机").setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					BluetoothDevice device = mList.get(which);
					// Unpaired devices go through createBond first; only a paired device is
					// selected directly.
					if (mUnBindList.contains(device)) {
						createBond(device);
					} else {
						onSelectedBluetoothDevice(device);
					}
				}
			}).setPositiveButton("取消", null).show();
		}

	}

	private void onSelectedBluetoothDevice(BluetoothDevice bluetoothDevice) {
		mShowName = getBluetoothName(bluetoothDevice);
		mAddress = bluetoothDevice.getAddress();
		bluetoothDeviceTextView.setText(mShowName);
	}

	private String getBluetoothName(BluetoothDevice bluetoothDevice) {
		String name = bluetoothDevice.getName();
		// Devices with a null or empty name are shown by address.
		if (StringUtil.isEmpty(name)) {
			name = bluetoothDevice.getAddress();
		}
		return name;
	}

	private void createBond(BluetoothDevice bluetoothDevice) {
		boolean result = false;
		try {
			// createBond is looked up by reflection, and any exception or a false return counts as
			// failure and shows a toast. On true, the device moves from the unpaired to the paired
			// list and is selected at once.
			Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
			result = (Boolean) createBondMethod.invoke(bluetoothDevice);
		} catch (Exception e) {
		}
		if (result) {
			// 配对成功
			mUnBindList.remove(bluetoothDevice);
			mBindList.add(bluetoothDevice);
			onSelectedBluetoothDevice(bluetoothDevice);
		} else {
			AlertUtil.toast("配对失败！");
		}
	}

	private void onBluetoothDeviceSearchStart() {
		if (activity.isActivity()) {
			pbSearchLoading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the name and address the getters return without updating bluetoothDeviceTextView.
	 */
	public void refresh(String showName, String address) {
		mShowName = showName;
		mAddress = address;
	}

	public String getBluetoothAddress() {
		return mAddress;
	}

	public String getBluetoothName() {
		return mShowName;
	}

	public void onDestroy() {
		if (activity != null) {
			try {
				// Exceptions are swallowed, such as when the receiver is no longer registered
				// because onDestroy already ran.
				activity.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
	}

}
