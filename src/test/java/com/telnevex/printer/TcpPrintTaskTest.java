/*
 * Drives a stored TCP printer end to end against a local socket listener. It saves the printer to
 * PrinterStore, turns a 16-by-2 bitmap into ticket bytes, prints them as a PrintTask, and checks
 * that the callback reports success and that the listener got exactly those bytes. The order
 * matters: the listener is bound before checkOpen, and the accepted socket is read to its end only
 * after printer.close().
 */
package com.telnevex.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telnevex.printer.android.AndroidBitmap;
import com.telnevex.printer.buidler.PBConstants;
import com.telnevex.printer.db.PrinterStore;
import com.telnevex.printer.type.tcp.TCPPrinterNormal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A network printer is a listener on 127.0.0.1 at the raw printing port that TCPPrinterNormal
 * dials (9100); the bytes that arrive there are the ticket.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TcpPrintTaskTest {

    @Test
    public void storedTcpPrinterReceivesTheTicketOfAPrintTask() throws Exception {
        // Bound to loopback with a backlog of 1; if port 9100 is taken the constructor throws, and
        // try-with-resources closes the listener even when an assertion fails.
        try (ServerSocket listener = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            PrinterStore.saveUpdate(PrinterStore.createStore(TCPPrinterNormal.get("127.0.0.1")));
            Printer printer = PrinterStore.get();
            assertEquals(PrinterType.TCP, PrinterStore.read().getType());

            // The ticket as the image builder makes it: 16 dots wide, a black row over a white one.
            Bitmap ticket = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
            ticket.eraseColor(Color.WHITE);
            Paint black = new Paint();
            black.setColor(Color.BLACK);
            // Covers x 0 to 16 and y 0 to 1, so only the first of the two rows turns black.
            new Canvas(ticket).drawRect(0, 0, 16, 1, black);
            byte[] data = PBConstants.decodeBitmap(new AndroidBitmap(ticket));

            printer.checkOpen();
            // accept() has no timeout: the test hangs here if nothing has dialled the listener by
            // this point.
            Socket paper = listener.accept();
            final CountDownLatch done = new CountDownLatch(1);
            // A one-element array lets the anonymous callback hand its outcome out; the latch's
            // countDown and await also make that write visible to the test thread.
            final String[] result = new String[1];
            printer.print(new PrintTask(data, new PrintCallback() {
                @Override
                public void success() {
                    result[0] = "success";
                    done.countDown();
                }

                @Override
                public void failure(String errorMsg) {
                    result[0] = errorMsg;
                    done.countDown();
                }
            }));
            assertTrue(done.await(10, TimeUnit.SECONDS));
            printer.close();
            assertEquals("success", result[0]);

            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream in = paper.getInputStream()) {
                in.transferTo(received);
            }
            assertArrayEquals(data, received.toByteArray());
            // Width in bytes (2), height in rows (2), then the rows: black dots are 1 bits.
            assertArrayEquals(new byte[]{2, 0, 2, 0, (byte) 0xFF, (byte) 0xFF, 0, 0}, data);
        }
    }
}
