package com.dalranix.core.serialport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An open serial device, written to as a file. The line speed is set with the system's stty
 * before the device is opened.
 */
public class SerialPortTools {

    private final FileOutputStream mOutput;

    private SerialPortTools(FileOutputStream output) {
        mOutput = output;
    }

    /**
     * Opens device (e.g. "/dev/ttyS1") at baudrate; null when the device is missing or can't be
     * opened for writing.
     */
    public static SerialPortTools create(String device, int baudrate) {
        if (device == null) {
            return null;
        }
        File file = new File(device);
        if (!file.exists() || !file.canWrite()) {
            return null;
        }
        setSpeed(device, baudrate);
        try {
            return new SerialPortTools(new FileOutputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private static void setSpeed(String device, int baudrate) {
        if (baudrate <= 0) {
            return;
        }
        try {
            Process process = new ProcessBuilder("stty", "-F", device, String.valueOf(baudrate), "raw")
                    .redirectErrorStream(true).start();
            process.waitFor();
        } catch (IOException e) {
            // no stty here: the device keeps its current speed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void write(byte[] data) {
        try {
            mOutput.write(data);
            mOutput.flush();
        } catch (IOException e) {
            throw new IllegalStateException("serial port write failed: " + e.getMessage(), e);
        }
    }

    public void destroy() {
        try {
            mOutput.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
