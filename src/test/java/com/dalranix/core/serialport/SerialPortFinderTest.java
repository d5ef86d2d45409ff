/*
 * Tests two serial-port pieces against files in a temporary folder rather than real devices.
 * SerialPortFinder is given a drivers table and a device folder and must list only the device
 * files of drivers whose type is serial. SerialPrinter is opened on a plain file, writes to it,
 * and must refuse to open a path that does not exist.
 */
package com.dalranix.core.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnevex.printer.PrinterException;
import com.telnevex.printer.type.serial.SerialPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SerialPortFinderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheDevicesOfSerialDriversOnly() throws Exception {
        File drivers = tmp.newFile("drivers");
        // The columns are driver name, device path prefix, major number, minor range and type.
        // Only the middle two lines have type serial, so tty, null and the pts folder must not be
        // listed.
        Files.write(drivers.toPath(), ("/dev/tty             /dev/tty        5       0 system:/dev/tty\n"
                + "usbserial            /dev/ttyUSB   188 0-253 serial\n"
                + "serial               /dev/ttyS       4 64-111 serial\n"
                + "pty_slave            /dev/pts      136 0-1048575 pty:slave\n").getBytes(StandardCharsets.UTF_8));
        File dev = tmp.newFolder("dev");
        for (String name : new String[]{"ttyS1", "ttyS0", "ttyUSB0", "tty", "null"}) {
            new File(dev, name).createNewFile();
        }
        new File(dev, "pts").mkdir();

        String[] list = new SerialPortFinder(drivers, dev).getComList();

        String base = dev.getAbsolutePath() + "/";
        // The paths sit under the temporary folder, not /dev. ttyS0 comes before ttyS1 although it
        // was created second, so the list is sorted.
        assertArrayEquals(new String[]{base + "ttyS0", base + "ttyS1", base + "ttyUSB0"}, list);
    }

    @Test
    public void serialPrinterWritesToTheChosenDevice() throws Exception {
        File device = tmp.newFile("ttyS3");
        SerialPrinter printer = new SerialPrinter(device.getAbsolutePath(), 9600);
        printer.open();
        assertTrue(printer.print("AB".getBytes(StandardCharsets.UTF_8), 1000, null));
        printer.close();
        // The printer is closed before the file is read back, and the file then holds exactly the
        // bytes printed.
        assertArrayEquals("AB".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(device.toPath()));

        try {
            new SerialPrinter(new File(tmp.getRoot(), "ttyS9").getAbsolutePath(), 9600).open();
            fail("a missing device must not open");
        } catch (PrinterException expected) {
        }
    }
}
