package com.dalranix.core.serialport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the serial ports of the device: the files under /dev that belong to a tty driver of
 * type "serial" in /proc/tty/drivers. Where that table can't be read, the usual serial device
 * names (ttyS, ttyUSB, ttyACM) are looked for instead.
 */
public class SerialPortFinder {

    private static final String[] DEFAULT_PREFIXES = {"ttyS", "ttyUSB", "ttyACM"};

    private final File mDriversFile;
    private final File mDevDir;

    public SerialPortFinder() {
        this(new File("/proc/tty/drivers"), new File("/dev"));
    }

    SerialPortFinder(File driversFile, File devDir) {
        mDriversFile = driversFile;
        mDevDir = devDir;
    }

    /**
     * Full paths of the serial devices, e.g. "/dev/ttyS1", sorted; empty when there are none.
     */
    public String[] getComList() {
        List<String> result = new ArrayList<>();
        File[] files = mDevDir.listFiles();
        if (files == null) {
            return new String[0];
        }
        Set<String> prefixes = readSerialDriverPrefixes();
        if (prefixes.isEmpty()) {
            prefixes.addAll(Arrays.asList(DEFAULT_PREFIXES));
        }
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            for (String prefix : prefixes) {
                if (file.getName().startsWith(prefix)) {
                    result.add(file.getAbsolutePath());
                    break;
                }
            }
        }
        String[] list = result.toArray(new String[0]);
        Arrays.sort(list);
        return list;
    }

    /**
     * Lines of /proc/tty/drivers read "name  /dev/ttyS  4 64-111 serial"; the device prefix of each
     * serial driver is kept without its "/dev/" part.
     */
    private Set<String> readSerialDriverPrefixes() {
        Set<String> prefixes = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(mDriversFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 5 && "serial".equals(parts[parts.length - 1])) {
                    String device = parts[parts.length - 4];
                    prefixes.add(device.substring(device.lastIndexOf('/') + 1));
                }
            }
        } catch (IOException e) {
            // not readable: the default names are used
        }
        return prefixes;
    }
}
