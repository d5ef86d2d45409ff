/*
 * Runs a full local print of a pre-settle ticket against the stub restaurant server and a loopback
 * socket in the printer's place. The test opens a bill with two dishes, marks the BILL ticket as
 * local, and registers a TCP printer at 127.0.0.1. A single worker thread accepts one connection
 * and reads all that is sent. After the pre-settle call and LocalPrintTicketUtil.print, the test
 * pumps the main looper until the bytes arrive, then checks the server state and the shape of the
 * raster.
 */
package com.telnevex.iorder.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.printer.db.PrinterStore;
import com.telnevex.printer.type.tcp.TCPPrinterNormal;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pre-settle ticket printed on the device (ticket setting "local" for 消费单): PRINT_YJD tells
 * the server not to print it, get_report brings the bill as a JPEG, and the network printer that
 * PrinterStore keeps (a listener on 127.0.0.1:9100) receives it as ESC/POS raster bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPrintTicketTest {

    @Test
    public void preSettleTicketPrintsLocallyOnTheTcpPrinter() throws Exception {
        RestaurantServer server = RestaurantServer.start("127.0.0.1", 0);
        ExecutorService paper = Executors.newSingleThreadExecutor();
        File sdcard = new File("/sdcard");
        // Remembered so cleanup removes /sdcard only when this test created it.
        boolean hadSdcard = sdcard.exists();
        // The listener is bound to loopback with a backlog of 1. Try-with-resources closes it
        // before the finally block runs.
        try (final ServerSocket listener = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            ServerAddressUtils.setSettingServerAddress("127.0.0.1");
            ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
            SessionHandler.storeSession(new Session("1001", "1234"));
            JsonObject bill = OpenTableAndBill.open(server.getState(), "A01", "2", "王经理", null, null, null, null, null);
            String billNo = bill.get("BH").getAsString();
            // Gson's lenient parsing accepts the single quotes and unquoted keys.
            bill.add("dishes", JsonParser.parseString(
                    "[{BH:'1', ZDH:'" + billNo + "', ZWCM:'宫保鸡丁', DW:'例', DCS:'1', TCS:'0', SJDJ:'38.00'},"
                            + "{BH:'2', ZDH:'" + billNo + "', ZWCM:'拍黄瓜', DW:'碟', DCS:'2', TCS:'0', SJDJ:'12.00'}]"));
            ParamSettingFragment.print_ticket_setting_list(GsonUtil.gson.toJson(Collections.singletonList(
                    new ParamSettingFragment.PrintTicketTypeSetting(PrintTicketType.BILL).local(true))));
            LocalPrintTicketUtil.clearCache();
            PrinterStore.saveUpdate(PrinterStore.createStore(TCPPrinterNormal.get("127.0.0.1")));

            // transferTo reads to end of stream, so the future completes only once the app closes
            // its connection, not when the first bytes arrive.
            Future<byte[]> received = paper.submit(() -> {
                try (Socket s = listener.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            });

            // As the bill screen's 预结 does: pre-settle, then the local BILL ticket.
            assertTrue(XMLHead.parse(HttpAccess.printYjd(billNo).getData()).isSuccess());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            assertTrue(LocalPrintTicketUtil.print(activity, PrintTicketType.BILL, billNo));
            byte[] ticket = null;
            // This waits up to 200 rounds. Each round idles the main looper so work posted there
            // runs, then sleeps 50 ms if nothing has arrived, about ten seconds of sleeping in
            // all. On timeout ticket stays null and the check below reports it.
            for (int i = 0; i < 200 && ticket == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (received.isDone()) {
                    ticket = received.get();
                } else {
                    Thread.sleep(50);
                }
            }

            assertEquals("1", bill.get("SFYJ").getAsString());
            assertEquals("1", server.getState().find("tables", "BH", "A01").get("SFYJ").getAsString());
            // DisablePrint: the server leaves the ticket to the device.
            assertEquals(null, server.getState().data.get("serverPrints"));

            assertTrue("no ticket reached the printer", ticket != null);
            // Two feeds, centre (ESC a 1), the raster: bytes across, 0, rows low, rows high, then
            // four feeds.
            assertArrayEquals(new byte[]{'\n', '\n', 0x1b, 0x61, 1}, Arrays.copyOf(ticket, 5));
            // Byte 5 is the width in bytes of eight dots each, so the limit of 96 is 768 dots.
            // Rows are little-endian: bytes 0x2C and 0x01 give 44 + 256 = 300.
            int across = ticket[5] & 0xFF;
            int rows = (ticket[7] & 0xFF) + 256 * (ticket[8] & 0xFF);
            assertTrue(across > 0 && across <= 96 && rows > 0);
            // The length is five leading bytes, the four-byte raster header, across bytes per row
            // and four trailing feeds. With 72 across and 300 rows that is 9 + 21600 + 4 = 21613.
            assertEquals(5 + 4 + across * rows + 4, ticket.length);
            assertArrayEquals("\n\n\n\n".getBytes(), Arrays.copyOfRange(ticket, ticket.length - 4, ticket.length));
            int black = 0;
            // Bytes from index 9 up to the trailing feeds are the raster, and each set bit is a
            // dot, so an all-zero raster would mean a blank ticket.
            for (int i = 9; i < ticket.length - 4; i++) {
                black += Integer.bitCount(ticket[i] & 0xFF);
            }
            assertTrue("the ticket has printed dots", black > 0);
        } finally {
            paper.shutdownNow();
            server.stop();
            // The app keeps a copy of the last ticket picture at /sdcard/iorder/t1.bmp.
            if (!hadSdcard) {
                // File.delete removes a directory only when it is empty, so the file goes first
                // and then the directories, innermost first.
                new File("/sdcard/iorder/t1.bmp").delete();
                new File("/sdcard/iorder").delete();
                sdcard.delete();
            }
        }
    }
}
