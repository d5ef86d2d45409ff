package com.dalranix.core.serialport;

import static org.junit.Assert.assertArrayEquals;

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
        assertArrayEquals(new String[]{base + "ttyS0", base + "ttyS1", base + "ttyUSB0"}, list);
    }
}
