/*
 * Lets the user choose how receipts are printed (integrated device printer, serial port, USB,
 * Bluetooth, network address or no printer), test that choice by printing a test page on a
 * background task, and save it through PrinterStore. At startup the stored setting is read and
 * replayed through on_check_box_click, the same handler a user tap runs, so restoring and choosing
 * share one path. mSelected caches the printer from the last passed test. Any edit to an address
 * field or any type change clears it, so confirm either saves that cached printer or re-runs the
 * test first. Which check runs is decided by which checkbox view is selected, not by mPrinterType.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExceptionHandler;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInject;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.posdev.LocalPosSupport;
import com.telnevex.iorder.posdev.PosDevice;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.printer.Printer;
import com.telnevex.printer.PrinterType;
import com.telnevex.printer.PrinterUtil;
import com.telnevex.printer.db.PrinterStore;
import com.telnevex.printer.type.bluetooth.BluetoothHandler;
import com.telnevex.printer.type.bluetooth.BluetoothPrinter;
import com.telnevex.printer.type.noout.NoOutPrinter;
import com.telnevex.printer.type.serial.SerialPrinter;
import com.telnevex.printer.type.tcp.TCPPrinterNormal;
import com.telnevex.printer.type.usb.UsbPrinter;
import com.telnevex.printer.type.usb.UsbPrinterDeviceUtil;
import com.dalranix.core.serialport.SerialPortFinder;

import java.util.List;

public class PrinterSettingActivity extends ExActivity {

    /**
     * Server field of the stored setting. It holds the network address for TCP, "device:baud" for
     * serial and the device name for USB, and it is passed to the Bluetooth handler as the
     * address. Starts as "" so the empty checks hold when nothing is stored.
     */
    private String mIpAddress = "";
    /**
     * Stored display name, shown as the Bluetooth device and handed to BluetoothHandler.refresh.
     */
    private String mShowName = "";
    /**
     * Null until a stored setting or a checkbox click sets it. The no-printer checkbox also sets
     * TCP here.
     */
    private PrinterType mPrinterType;

    private Holder mHolder;
    /**
     * Printer from the last passed test or save. It is cleared by the text watchers and by
     * on_check_box_click, so it only stands for the fields as they are now.
     */
    private Printer mSelected;
    /**
     * Read once each time USB is chosen. on_ll_usb_click indexes it with the dialog position, so
     * it must not change while that dialog is open.
     */
    private List<String> mUsbList;
    /**
     * Created on the first Bluetooth selection, reused afterwards and released in onDestroy.
     */
    private BluetoothHandler mBluetoothHandler;

    /**
     * Starts this screen from another ExActivity with an explicit intent and no extras.
     */
    public static void into(ExActivity mActivity) {
        Intent i = new Intent();
        i.setClass(mActivity, PrinterSettingActivity.class);
        mActivity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before InjectHandler.init looks up the Holder views.
        setContentView(R.layout.printer_setting);
        mHolder = InjectHandler.init(this, Holder.class);
        refreshUI();
        // Watchers are attached after refreshUI, so text filled in from the stored setting does
        // not fire them.
        clearSelectedOnChange(mHolder.tcp_address, mHolder.tv_serialport_dev, mHolder.tv_serialport_bote,
                mHolder.tv_usb_dev, mHolder.tv_bluetooth_dev);
    }

    /**
     * One shared watcher drops the cached printer whenever any address field changes. Confirm will
     * then test again rather than save a printer built from old input.
     */
    private void clearSelectedOnChange(TextView... views) {
        TextWatcher watcher = new ExTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mSelected = null;
            }
        };
        for (TextView view : views) {
            view.addTextChangedListener(watcher);
        }
    }

    /**
     * The fast path saves mSelected without another test. Otherwise the check for the selected
     * type prints a test page, and the callback saves only the printer it gets back. A check that
     * stops on empty input returns before the callback, so nothing is saved and the screen stays
     * open.
     */
    public void on_btn_confirm_click() {
        UtilCallback<Printer> mOnCheckCallback = new UtilCallback<Printer>() {
            @Override
            public void callback(Printer mPrinter) {
                // The result is cached before saving, so a null result also clears any earlier
                // cached printer.
                mSelected = mPrinter;
                if (mPrinter != null) {
                    PrinterStore mPrinterStore = PrinterStore.createStore(mPrinter);
                    PrinterStore.saveUpdate(mPrinterStore);

                    AlertUtil.toast("保存成功");
                    finish();
                } else {
                    AlertUtil.toast("请选择打印机类型进行设置");
                }
            }
        };

        // on_check_box_click leaves at most one checkbox selected, so the order of these tests
        // does not change which check runs. If none is selected, the callback gets null and shows
        // the choose-a-type message.
        if (mSelected == null) {
            if (isSelectPort()) {
                checkLocalPrinter(mOnCheckCallback);
            } else if (isUsb()) {
                checkUsbPrinter(mOnCheckCallback);
            } else if (isBluetooth()) {
                checkBluetoothPrinter(mOnCheckCallback);
            } else if (isSerialPort()) {
                checkSerialPortPrinter(mOnCheckCallback);
            } else if (isSelectTCP()) {
                checkTCPPrinter(mOnCheckCallback);
            } else if (isNoPrinter()) {
                checkNoPrinterPrinter(mOnCheckCallback);
            } else {
                mOnCheckCallback.callback(null);
            }
        } else {
            mOnCheckCallback.callback(mSelected);
        }
    }


    /**
     * Runs on the background task because printTest talks to hardware. A device without an
     * integrated printer gets an error result instead of a printer. This check sets no progress
     * message, unlike the others.
     */
    private void checkLocalPrinter(final UtilCallback<Printer> callback) {
        new HttpAsyncTask<Void, Void, Printer>(getExActivity()) {

            @Override
            protected HttpResult<Printer> doInBackground() {
                Printer mPrinter = null;

                try {
                    mPrinter = LocalPosSupport.getPrinter();
                    if (mPrinter != null) {
                        mPrinter.printTest();
                        return new HttpResult<Printer>(mPrinter);
                    } else {
                        return new HttpResult<Printer>(new ReturnCode(-1, "该设备不支持集成打印机"));
                    }
                } catch (Exception e) {
                    return new HttpResult<Printer>(new ReturnCode(-1, ExceptionHandler.getMessage(e)));
                } finally {
                    // Runs on every path, including success, so the test connection is closed
                    // before onSuccess hands the printer on.
                    PrinterUtil.close(mPrinter);
                }
            }

            @Override
            protected void onSuccess(Printer result) {
                callback.callback(result);
            }

        }.execute();
    }

    /**
     * Nothing to test, so the callback gets the NoOutPrinter at once, on the calling thread.
     */
    private void checkNoPrinterPrinter(final UtilCallback<Printer> callback) {
        Printer mPrinter = NoOutPrinter.get();
        callback.callback(mPrinter);
    }

    private void checkTCPPrinter(final UtilCallback<Printer> callback) {
        // Trimmed, so an address of only spaces counts as empty and stops here with an alert.
        final String tcpIp = mHolder.tcp_address.getText().toString().trim();
        if (StringUtil.isEmpty(tcpIp)) {
            AlertUtil.alert(getExActivity(), "请输入网络打印机地址");
            return;
        }

        new HttpAsyncTask<Void, Void, Printer>(getExActivity()) {

            @Override
            protected HttpResult<Printer> doInBackground() {
                Printer mPrinter = null;

                try {
                    mPrinter = TCPPrinterNormal.get(tcpIp);
                    mPrinter.printTest();
                    return new HttpResult<Printer>(mPrinter);
                } catch (Exception e) {
                    return new HttpResult<Printer>(new ReturnCode(-1, ExceptionHandler.getMessage(e)));
                } finally {
                    PrinterUtil.close(mPrinter);
                }
            }

            @Override
            protected void onSuccess(Printer result) {
                callback.callback(result);
            }

        }.setProgressMsg("测试中...").execute();
    }


    /**
     * Resets every checkbox and panel, then turns on only the ones for the clicked view. Taps and
     * refreshPrinterType both call this. An id that matches no branch leaves every checkbox off,
     * and confirm then reports that no type is chosen.
     */
    public void on_check_box_click(View view) {
        final int vid = view.getId();
        mSelected = null;
        mHolder.port_checkbox.setSelected(false);
        mHolder.serialport_checkbox.setSelected(false);
        mHolder.usb_checkbox.setSelected(false);
        mHolder.tcp_checkbox.setSelected(false);
        mHolder.bluetooth_checkbox.setSelected(false);
        mHolder.no_printer_checkbox.setSelected(false);
        mHolder.btn_check_printer.setEnabled(true);

        // The button row is shown for every type and hidden again only in the no-printer branch
        // below.
        ViewUtils.setVisibility(mHolder.ll_btn, View.VISIBLE);
        ViewUtils.setVisibility(mHolder.ll_serialport, View.GONE);
        ViewUtils.setVisibility(mHolder.ll_usb, View.GONE);
        ViewUtils.setVisibility(mHolder.ll_bluetooth, View.GONE);
        ViewUtils.setVisibility(mHolder.tcp_address_container, View.GONE);

        if (vid == R.id.port_checkbox) {
            mPrinterType = PrinterType.LOCAL;
            mHolder.port_checkbox.setSelected(true);

        } else if (vid == R.id.serialport_checkbox) {
            mPrinterType = PrinterType.SERIAL;
            ViewUtils.setVisibility(mHolder.ll_serialport, View.VISIBLE);
            mHolder.serialport_checkbox.setSelected(true);

        } else if (vid == R.id.usb_checkbox) {
            mPrinterType = PrinterType.USB;
            ViewUtils.setVisibility(mHolder.ll_usb, View.VISIBLE);
            mHolder.usb_checkbox.setSelected(true);
            notifyUsbList();

        } else if (vid == R.id.bluetooth_checkbox) {
            mPrinterType = PrinterType.BLUETOOTH;
            ViewUtils.setVisibility(mHolder.ll_bluetooth, View.VISIBLE);
            mHolder.bluetooth_checkbox.setSelected(true);
            notifyBluetoothList();

        } else if (vid == R.id.tcp_checkbox) {
            mPrinterType = PrinterType.TCP;
            setAndShowEditTcpAddressEmptyIfError();
            mHolder.tcp_checkbox.setSelected(true);

        } else if (vid == R.id.no_printer_checkbox) {
            ViewUtils.setVisibility(mHolder.ll_btn, View.GONE);
            // No-printer is recorded as TCP. refreshPrinterType maps a stored TCP setting with an
            // empty server back to this checkbox.
            mPrinterType = PrinterType.TCP;
            mHolder.no_printer_checkbox.setSelected(true);
        }

        // Runs after the branch so the model button follows the type just set.
        refreshPrintModel();
    }

    private void notifyUsbList() {
        // Rescanned on each USB selection, so devices plugged in since then appear after choosing
        // USB again.
        mUsbList = UsbPrinterDeviceUtil.getUsbDeviceList(getExActivity());
    }

    private void setAndShowEditTcpAddressEmptyIfError() {
        ViewUtils.setVisibility(mHolder.tcp_address_container, View.VISIBLE);
        // An address containing "#" is wiped when the field is shown, so the user starts from an
        // empty field in that case.
        if (mHolder.tcp_address.getText().toString().contains("#")) {
            mHolder.tcp_address.setText("");
        }
    }


    public void on_btn_select_model_click() {
        refreshPrintModel();
    }

    /**
     * Treats an unset type as LOCAL.
     */
    private PrinterType getPrinterType() {
        if (mPrinterType == null) {
            return PrinterType.LOCAL;
        }
        return mPrinterType;
    }

    /**
     * Only tests and caches the printer, and does not save. A confirm right after a passed test
     * then saves mSelected without printing again, unless a field or the type changed in between.
     */
    public void on_btn_check_printer_click() {
        UtilCallback<Printer> mOnCheckCallback = new UtilCallback<Printer>() {
            @Override
            public void callback(Printer o) {
                AlertUtil.alert(getExActivity(), "测试成功");
                mSelected = o;
            }
        };

        if (isSelectPort()) {
            checkLocalPrinter(mOnCheckCallback);
        } else if (isSerialPort()) {
            checkSerialPortPrinter(mOnCheckCallback);
        } else if (isUsb()) {
            checkUsbPrinter(mOnCheckCallback);
        } else if (isBluetooth()) {
            checkBluetoothPrinter(mOnCheckCallback);
        } else if (isSelectTCP()) {
            checkTCPPrinter(mOnCheckCallback);
        } else if (isNoPrinter()) {
            checkNoPrinterPrinter(mOnCheckCallback);
        } else {
            AlertUtil.toast("请选择打印机类型进行设置");
        }
    }


    /**
     * Selection state of these views is the single source for which check runs. It is set only in
     * on_check_box_click.
     */
    private boolean isSelectPort() {
        return mHolder.port_checkbox.isSelected();
    }

    private boolean isUsb() {
        return mHolder.usb_checkbox.isSelected();
    }

    private boolean isBluetooth() {
        return mHolder.bluetooth_checkbox.isSelected();
    }

    private boolean isSerialPort() {
        return mHolder.serialport_checkbox.isSelected();
    }

    private boolean isSelectTCP() {
        return mHolder.tcp_checkbox.isSelected();
    }

    private boolean isNoPrinter() {
        return mHolder.no_printer_checkbox.isSelected();
    }

    /**
     * Values are taken untrimmed from the two picker fields, and both must be non-empty before a
     * port is opened.
     */
    private void checkSerialPortPrinter(final UtilCallback<Printer> callback) {
        final String dev = mHolder.tv_serialport_dev.getText().toString();
        final String bote = mHolder.tv_serialport_bote.getText().toString();
        if (StringUtil.isEmpty(dev)) {
            AlertUtil.toast("请选择设备.");
            return;
        }

        if (StringUtil.isEmpty(bote)) {
            AlertUtil.toast("请选择波特率.");
            return;
        }


        new HttpAsyncTask<Void, Void, Printer>(getExActivity()) {

            @Override
            protected HttpResult<Printer> doInBackground() {
                Printer mPrinter = null;

                try {
                    // Device and baud are passed as separate strings. The stored form
                    // "device:baud" is parsed back in refreshPrinterType.
                    mPrinter = SerialPrinter.get(dev, bote);
                    mPrinter.printTest();
                    return new HttpResult<Printer>(mPrinter);
                } catch (Exception e) {
                    return new HttpResult<Printer>(new ReturnCode(-1, ExceptionHandler.getMessage(e)));
                } finally {
                    PrinterUtil.close(mPrinter);
                }
            }

            @Override
            protected void onSuccess(Printer result) {
                callback.callback(result);
            }

        }.setProgressMsg("测试中...").execute();
    }

    private void checkUsbPrinter(final UtilCallback<Printer> callback) {
        // Holds whatever the USB picker wrote, or the stored device name after a restore.
        final String usbDevice = mHolder.tv_usb_dev.getText().toString();
        if (StringUtil.isEmpty(usbDevice)) {
            AlertUtil.toast("请选择Usb设备.");
            return;
        }

        new HttpAsyncTask<Void, Void, Printer>(getExActivity()) {

            @Override
            protected HttpResult<Printer> doInBackground() {
                Printer mPrinter = null;

                try {
                    mPrinter = UsbPrinter.get(usbDevice);
                    mPrinter.printTest();
                    return new HttpResult<Printer>(mPrinter);
                } catch (Exception e) {
                    return new HttpResult<Printer>(new ReturnCode(-1, ExceptionHandler.getMessage(e)));
                } finally {
                    PrinterUtil.close(mPrinter);
                }
            }

            @Override
            protected void onSuccess(Printer result) {
                callback.callback(result);
            }

        }.setProgressMsg("测试中...").execute();
    }


    /**
     * Address and name come from BluetoothHandler, not from a text field. If the handler was never
     * created, the address stays null and the empty check stops here.
     */
    private void checkBluetoothPrinter(final UtilCallback<Printer> callback) {
        String bluetoothAddress = null;
        String bluetoothName = null;
        if (mBluetoothHandler != null) {
            bluetoothAddress = mBluetoothHandler.getBluetoothAddress();
            bluetoothName = mBluetoothHandler.getBluetoothName();
        }
        if (StringUtil.isEmpty(bluetoothAddress)) {
            AlertUtil.toast("请选择蓝牙打印机设备.");
            return;
        }

        // Copied into finals so the anonymous task can capture them.
        final String name = bluetoothName;
        final String address = bluetoothAddress;
        new HttpAsyncTask<Void, Void, Printer>(getExActivity()) {

            @Override
            protected HttpResult<Printer> doInBackground() {
                Printer mPrinter = null;

                try {
                    mPrinter = BluetoothPrinter.get(name, address);
                    mPrinter.printTest();
                    return new HttpResult<Printer>(mPrinter);
                } catch (Exception e) {
                    return new HttpResult<Printer>(new ReturnCode(-1, ExceptionHandler.getMessage(e)));
                } finally {
                    PrinterUtil.close(mPrinter);
                }
            }

            @Override
            protected void onSuccess(Printer result) {
                callback.callback(result);
            }

        }.setProgressMsg("测试中...").execute();
    }

    /**
     * The model button is hidden unless the type is LOCAL and the device reports an integrated
     * printer. Its label is then the device name followed by the word for "print".
     */
    private void refreshPrintModel() {
        mHolder.btn_select_model.setVisibility(View.GONE);
        if (mPrinterType == PrinterType.LOCAL) {
            PosDevice mPosDevice = LocalPosSupport.get();
            if (mPosDevice != null && mPosDevice.getPrinter() != null) {
                mHolder.btn_select_model.setVisibility(View.VISIBLE);
                String printShow = mPosDevice.getName() + "打印";
                mHolder.btn_select_model.setText(printShow);
            }
        }
    }

    /**
     * A non-TCP setting, or TCP with an empty server, leaves the network field blank, so a serial
     * "device:baud" value never appears there.
     */
    private void refreshIpAddress() {
        if (mPrinterType == PrinterType.TCP && StringUtil.isNotEmpty(mIpAddress)) {
            mHolder.tcp_address.setText(mIpAddress);
        } else {
            mHolder.tcp_address.setText("");
        }
    }

    /**
     * With no stored setting the type stays null. refreshPrinterType then matches no branch and no
     * checkbox is selected.
     */
    private void refreshUI() {
        PrinterStore mPrinterStore = PrinterStore.read();
        if (mPrinterStore != null) {
            mPrinterType = mPrinterStore.getType();
            this.mIpAddress = mPrinterStore.getServer();
            this.mShowName = mPrinterStore.getName();
        }
        // Runs before refreshIpAddress, so the address is written after on_check_box_click has
        // shown the TCP field.
        refreshPrinterType();
        refreshIpAddress();
        refreshPrintModel();
    }

    private void refreshPrinterType() {
        // Cleared for every type, so only a restored Bluetooth setting shows a device name.
        mHolder.tv_bluetooth_dev.setText("");
        if (mPrinterType == PrinterType.LOCAL) {
            on_check_box_click(mHolder.port_checkbox);
        } else if (mPrinterType == PrinterType.TCP) {
            // An empty server is taken as no printer, matching how the no-printer checkbox records
            // its type.
            if (StringUtil.isEmpty(this.mIpAddress)) {
                on_check_box_click(mHolder.no_printer_checkbox);
            } else {
                on_check_box_click(mHolder.tcp_checkbox);
            }
        } else if (mPrinterType == PrinterType.SERIAL) {
            // Cleared before parsing so a stored value without ":" leaves both fields empty.
            mHolder.tv_serialport_bote.setText("");
            mHolder.tv_serialport_dev.setText("");
            // Serial settings are stored in the server field as SerialPrinter.createServer makes
            // it, "device:baud". For example, "/dev/ttyS1:9600" fills device "/dev/ttyS1" and baud
            // "9600".
            if (StringUtil.isNotEmpty(this.mIpAddress) && mIpAddress.contains(":")) {
                String[] arrays = mIpAddress.split(":");
                mHolder.tv_serialport_dev.setText(arrays[0]);
                mHolder.tv_serialport_bote.setText(arrays[1]);
            }
            on_check_box_click(mHolder.serialport_checkbox);
        } else if (mPrinterType == PrinterType.USB) {
            // For USB the server field holds the device name the picker chose.
            mHolder.tv_usb_dev.setText(this.mIpAddress);
            on_check_box_click(mHolder.usb_checkbox);
        } else if (mPrinterType == PrinterType.BLUETOOTH) {
            // Only the name is shown here. The address reaches BluetoothHandler through mIpAddress
            // in notifyBluetoothList.
            mHolder.tv_bluetooth_dev.setText(this.mShowName);
            on_check_box_click(mHolder.bluetooth_checkbox);
        } else if (mPrinterType == PrinterType.NO_OUT) {
            on_check_box_click(mHolder.no_printer_checkbox);
        }
    }

    public void on_tv_serialport_dev_click() {
        SerialPortFinder finder = new SerialPortFinder();
        // A null or empty list stops here with a message instead of opening an empty dialog.
        final String[] comList = finder.getComList();

        if (comList == null || comList.length == 0) {
            AlertUtil.toast("没有可用的串口设备");
            return;
        }

        AlertDialog.createBuilder(getExActivity())
                .setTitle("请选择串口")
                .setItems(comList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog position indexes the same array shown as items.
                        mHolder.tv_serialport_dev.setText(comList[which]);
                    }
                })
                .setPositiveButton("取消", null)
                .show();
    }

    /**
     * Uses the list read when USB was chosen and does not rescan. An empty list means no device
     * was found at that time.
     */
    public void on_ll_usb_click() {
        if (mUsbList == null || mUsbList.isEmpty()) {
            AlertUtil.toast("没有可用的USB打印机");
            return;
        }

        AlertDialog.createBuilder(getExActivity())
                .setTitle("请选择USB打印机")
                .setItems(mUsbList.toArray(new String[mUsbList.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHolder.tv_usb_dev.setText(mUsbList.get(which));
                    }
                })
                .setPositiveButton("取消", null)
                .show();
    }

    /**
     * Offers the fixed baud strings from SerialPrinter and writes the chosen string unchanged into
     * the field that checkSerialPortPrinter reads.
     */
    public void on_tv_serialport_bote_click() {
        AlertDialog.createBuilder(getExActivity())
                .setTitle("请选择波特率")
                .setItems(SerialPrinter.BOND_BITE_ITEM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHolder.tv_serialport_bote.setText(SerialPrinter.BOND_BITE_ITEM[which]);
                    }
                })
                .setPositiveButton("取消", null)
                .show();

    }

    /**
     * Public so a caller holding this activity can hide the title view.
     */
    public void hideTitleBar() {
        mHolder.printer_title_tv.setVisibility(View.GONE);
    }

    /**
     * The handler owns the Bluetooth panel views passed here. It is built once, then refreshed
     * with the stored name and address on every Bluetooth selection.
     */
    private void notifyBluetoothList() {
        if (mBluetoothHandler == null) {
            mBluetoothHandler = new BluetoothHandler(getExActivity(),
                    mHolder.ll_bluetooth,
                    mHolder.pb_search_loading,
                    mHolder.btn_bluetooth,
                    mHolder.ll_bluetooth_device,
                    mHolder.tv_bluetooth_dev,
                    mHolder.btn_bluetooth_search);
        }

        mBluetoothHandler.refresh(mShowName, mIpAddress);
    }


    public void on_rl_back_click() {
        finish();
    }

    /**
     * Releases the Bluetooth handler only if Bluetooth was ever selected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothHandler != null) {
            mBluetoothHandler.onDestroy();
        }
    }

    private static class Holder implements VHolder {

        @VInjectClick
        public View btn_confirm;

        @VInjectClick
        public View btn_check_printer;

        @VInjectClick
        public TextView btn_select_model;

        @VInjectClick
        public View ll_usb;

        /**
         * All six type checkboxes share on_check_box_click, which tells them apart by view id.
         */
        @VInject(click = "on_check_box_click")
        TextView port_checkbox;
        @VInject(click = "on_check_box_click")
        TextView serialport_checkbox;
        @VInject(click = "on_check_box_click")
        TextView usb_checkbox;
        @VInject(click = "on_check_box_click")
        TextView tcp_checkbox;
        @VInject(click = "on_check_box_click")
        TextView no_printer_checkbox;
        @VInject(click = "on_check_box_click")
        TextView bluetooth_checkbox;

        @VInjectClick
        public TextView tv_serialport_dev;

        @VInjectClick
        public TextView tv_serialport_bote;

        /**
         * Edited directly, with no click handler. Its watcher clears the cached printer on every
         * change.
         */
        public EditText tcp_address;

        public View ll_serialport;
        public View ll_btn;
        public View tcp_address_container;

        //蓝牙打印机
        public View ll_bluetooth;
        /**
         * The views from here to btn_bluetooth_search are handed to BluetoothHandler and managed
         * there.
         */
        public View pb_search_loading;
        public CheckedTextView btn_bluetooth;
        public View ll_bluetooth_device;
        public TextView tv_bluetooth_dev;
        public View btn_bluetooth_search;

        /**
         * Written by the USB picker and by restore, and read by checkUsbPrinter.
         */
        public TextView tv_usb_dev;
        public TextView printer_title_tv;
        @VInjectClick
        public View rl_back;

    }
}
