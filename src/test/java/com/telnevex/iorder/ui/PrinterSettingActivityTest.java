/*
 * The tests cover PrinterSettingActivity and PrinterStore for five kinds of output: network, none,
 * serial, Bluetooth and USB. A further test covers a stored serial setting from which no printer
 * can be built. For network and serial output, the test fills in the screen and confirms it, calls
 * settle until the test print is done and the screen closes, and checks the bytes received and the
 * stored record. It then reopens the screen to see the stored choice shown again. For Bluetooth
 * and USB, the record is saved directly and Robolectric shadows supply the adapter or device. The
 * printer from PrinterStore.get prints its test page, and the bytes are read back from the socket
 * or connection shadow.
 */
package com.telnevex.iorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnevex.iorder.R;
import com.telnevex.printer.Printer;
import com.telnevex.printer.PrinterType;
import com.telnevex.printer.db.PrinterStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The printer settings screen: the chosen type is tested, stored by PrinterStore and shown again
 * when the screen opens. The network printer is a listener on 127.0.0.1 at port 9100, the port
 * TCPPrinterNormal dials.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingActivityTest {

    @Test
    public void storesAndShowsTcpAndNoPrinter() throws Exception {
        PrinterSettingActivity screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        // The network box starts unselected in a freshly built screen.
        assertFalse(screen.findViewById(R.id.tcp_checkbox).isSelected());

        // Accept and read run on their own thread so that this thread can drive the screen in the
        // meantime.
        ExecutorService paper = Executors.newSingleThreadExecutor();
        try (final ServerSocket listener = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            Future<byte[]> received = paper.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    try (Socket s = listener.accept(); InputStream in = s.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // transferTo reads until the printer side closes the connection, so the
                        // result is the whole page sent.
                        in.transferTo(out);
                        return out.toByteArray();
                    }
                }
            });
            screen.findViewById(R.id.tcp_checkbox).performClick();
            ((EditText) screen.findViewById(R.id.tcp_address)).setText(" 127.0.0.1 ");
            screen.findViewById(R.id.btn_confirm).performClick();

            // The test page reaches the printer before the setting is kept.
            assertEquals("打印测试\n\n\n", new String(received.get(10, TimeUnit.SECONDS), "GBK"));
            // settle runs inside the try block, so the listener is still open while the screen
            // finishes.
            settle(screen);
        } finally {
            // shutdownNow interrupts the reader thread if it is still blocked.
            paper.shutdownNow();
        }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(PrinterType.TCP, PrinterStore.read().getType());
        assertEquals("127.0.0.1", PrinterStore.read().getServer());

        screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.tcp_checkbox).isSelected());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tcp_address_container).getVisibility());
        assertEquals("127.0.0.1", ((EditText) screen.findViewById(R.id.tcp_address)).getText().toString());

        // No printer: nothing to test, stored at once, and the same single record is replaced.
        screen.findViewById(R.id.no_printer_checkbox).performClick();
        // For this choice the ll_btn row is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_btn).getVisibility());
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals(PrinterType.NO_OUT, PrinterStore.read().getType());
        // PrinterStore.get builds its printer from the replaced record, and that printer reports
        // no output as well.
        assertTrue(PrinterStore.get().isNoOut());

        screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.no_printer_checkbox).isSelected());
        assertFalse(screen.findViewById(R.id.tcp_checkbox).isSelected());
        assertEquals(View.GONE, screen.findViewById(R.id.tcp_address_container).getVisibility());
    }

    @Test
    public void storesAndShowsASerialPrinterOnItsDeviceFile() throws Exception {
        // A writable file stands in for the serial device.
        File device = File.createTempFile("ttyS", "");
        // The temporary file is removed when the JVM exits.
        device.deleteOnExit();
        PrinterSettingActivity screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        screen.findViewById(R.id.serialport_checkbox).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_serialport).getVisibility());
        ((TextView) screen.findViewById(R.id.tv_serialport_dev)).setText(device.getPath());
        ((TextView) screen.findViewById(R.id.tv_serialport_bote)).setText("9600");
        screen.findViewById(R.id.btn_confirm).performClick();
        settle(screen);

        // The test page is written straight into the file, in GBK.
        assertEquals("打印测试\n\n\n", new String(Files.readAllBytes(device.toPath()), "GBK"));
        assertEquals(PrinterType.SERIAL, PrinterStore.read().getType());
        assertEquals(device.getPath() + ":9600", PrinterStore.read().getServer());

        screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.serialport_checkbox).isSelected());
        assertEquals(device.getPath(), ((TextView) screen.findViewById(R.id.tv_serialport_dev)).getText().toString());
        assertEquals("9600", ((TextView) screen.findViewById(R.id.tv_serialport_bote)).getText().toString());
    }

    @Test
    public void aStoredPrinterThatCannotBeMadeIsTriedAgainOnEachGet() {
        // A serial setting whose rate is not a number: the printer cannot be made.
        PrinterStore.saveUpdate(new PrinterStore().update("COM1", PrinterType.SERIAL, "/dev/ttyS1:fast"));
        assertThrows(NumberFormatException.class, PrinterStore::get);
        // The second call throws as well, so a failed build is not kept as a result and each get
        // tries again.
        assertThrows(NumberFormatException.class, PrinterStore::get);
    }

    @Test
    public void showsAStoredBluetoothPrinterThatPrintsOnItsSocket() throws Exception {
        // The default adapter's shadow is turned on before the stored Bluetooth printer is used.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // BT-58 is the name and the MAC address is the server. The screen shows only the name.
        PrinterStore.saveUpdate(new PrinterStore().update("BT-58", PrinterType.BLUETOOTH, "00:11:22:33:44:55"));

        PrinterSettingActivity screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.bluetooth_checkbox).isSelected());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_bluetooth).getVisibility());
        assertEquals("BT-58", ((TextView) screen.findViewById(R.id.tv_bluetooth_dev)).getText().toString());

        // The stored printer connects over RFCOMM and writes the test page to the socket.
        Printer printer = PrinterStore.get();
        assertTrue(printer.isBluetooth());
        assertTrue(printer.printTest());
        // The socket is read from the printer's private field by reflection, and its shadow's
        // output sink returns what was written to it.
        BluetoothSocket socket = ReflectionHelpers.getField(printer, "bluetoothSocket");
        // The buffer is sized to the page's GBK byte length, so readFully takes exactly one page.
        byte[] page = new byte["打印测试\n\n\n".getBytes("GBK").length];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(page);
        assertEquals("打印测试\n\n\n", new String(page, "GBK"));
    }

    @Test
    public void storesAndShowsAUsbPrinterThatPrintsByBulkTransfer() throws Exception {
        // A USB printer: one printer-class interface with a bulk endpoint each way.
        UsbEndpoint out = ReflectionHelpers.callConstructor(UsbEndpoint.class, from(int.class, 0x01),
                from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK), from(int.class, 64), from(int.class, 0));
        UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class, from(int.class, 0x81),
                from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK), from(int.class, 64), from(int.class, 0));
        // The interface has class USB_CLASS_PRINTER and declares 2 endpoints, which are set just
        // below.
        UsbInterface printerInterface = ReflectionHelpers.callConstructor(UsbInterface.class, from(int.class, 0),
                from(int.class, 0), from(String.class, "printer"), from(int.class, UsbConstants.USB_CLASS_PRINTER),
                from(int.class, 1), from(int.class, 2));
        printerInterface.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class, from(int.class, 1),
                from(String.class, "default"), from(int.class, 0), from(int.class, 50));
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // The device is built by reflection with its single configuration and a default serial
        // reader.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class, from(String.class, "/dev/bus/usb/001/002"),
                from(int.class, 0x0416), from(int.class, 0x5011), from(int.class, 0), from(int.class, 0),
                from(int.class, 0), from(String.class, "POS"), from(String.class, "POS-58"), from(String.class, "1.0"),
                from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                from(IUsbSerialReader.class, new IUsbSerialReader.Default()), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false));
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants permission for the device as it is added to the USB manager's
        // shadow.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);

        // The device path serves as both the stored name and the server.
        PrinterStore.saveUpdate(new PrinterStore().update(device.getDeviceName(), PrinterType.USB, device.getDeviceName()));

        PrinterSettingActivity screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.usb_checkbox).isSelected());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_usb).getVisibility());
        assertEquals(device.getDeviceName(), ((TextView) screen.findViewById(R.id.tv_usb_dev)).getText().toString());

        // The stored printer claims the interface and sends the test page on the bulk-out endpoint.
        Printer printer = PrinterStore.get();
        assertTrue(printer.isUsb());
        assertTrue(printer.printTest());
        UsbDeviceConnection connection = ReflectionHelpers.getField(printer, "mUsbDeviceConnection");
        byte[] page = new byte["打印测试\n\n\n".getBytes("GBK").length];
        // readOutgoingData returns the bytes the printer sent through the connection.
        shadowOf(connection).readOutgoingData(page);
        assertEquals("打印测试\n\n\n", new String(page, "GBK"));
    }

    /** Lets the test print's background task finish and its result run on the main thread. */
    private static void settle(PrinterSettingActivity screen) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds. Each round runs pending main-thread tasks
        // and then sleeps so the background print can progress, and the loop stops early once the
        // screen is finishing.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
