package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.chooseNormalRestaurant;
import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.handler.QRCodeScanHandler;
import com.telnevex.qrcode.MipcaActivityCapture;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 结账 by WeChat QR with the customer's pay code, against the stand-in of the outside pay provider. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePayJobTest {
    private RestaurantServer server;
    private BillInfoActivity screen;
    private Intent scan;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    /**
     * WeChat QR pay by the customer's code: the pay provider (the server's stand-in of it) says
     * unpaid, so the order waits and the waiting dialog keeps asking; once the provider says paid the
     * payment is recorded and the bill checks out.
     */
    @Test
    public void onlinePayWaitsForTheProvider() throws Exception {
        RestaurantState state = server.getState();
        JsonObject bill = payByWeChatQr();
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "134567890123456789"));

        Dialog waiting = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("等待用户支付中...") ? ShadowDialog.getLatestDialog() : null);
        synchronized (state) {
            assertEquals(0, bill.getAsJsonArray("DCSYLB").size());
            state.data.add("paidAuthCodes", JsonParser.parseString("[\"134567890123456789\"]"));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> "结账成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(!waiting.isShowing());
        synchronized (state) {
            JsonObject paid = bill.getAsJsonArray("DCSYLB").get(0).getAsJsonObject();
            assertEquals("10208", RestaurantState.str(paid, "KMDM"));
            assertEquals("76.00", RestaurantState.str(paid, "JFJE"));
            assertEquals(RestaurantState.str(bill, "BH") + "001", RestaurantState.str(paid, "WBJYBH"));
            assertEquals("1", RestaurantState.str(bill, "ZT"));
        }
    }

    /**
     * The merchant's pay QR code (the scanner's 支付二维码 button) cannot be made because the server
     * fails the request: the progress dialog goes away instead of blocking the screen.
     */
    @Test
    public void failedPayQrCodeClosesTheProgress() throws Exception {
        server.v2.put("get_pay_qr_code", (request, restaurant) -> {
            throw new IllegalStateException("pay provider down");
        });
        payByWeChatQr();
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", QRCodeScanHandler.ON_RIGHT_BTN_CLICK));

        Dialog progress = waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> texts(d).contains("正在创建支付二维码...")).findFirst().orElse(null));
        waitFor(() -> !progress.isShowing());
    }

    /**
     * Logs in, opens 牡丹厅's bill (two 宫保鸡丁, 76.00) on the server and picks WeChat QR pay on
     * its bill screen, which starts the scanner. Sets screen and scan (the scanner's intent) and
     * returns the bill.
     */
    private JsonObject payByWeChatQr() throws Exception {
        MainActivity main = loginToTableList(server);
        chooseNormalRestaurant();
        RestaurantState state = server.getState();
        JsonObject bill = OpenTableAndBill.open(state, "V01", "4", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, bill, "0101", 0, "2", "王经理");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        tap(main.getWindow().getDecorView(), "牡丹厅");
        screen = Robolectric.buildActivity(BillInfoActivity.class,
                waitFor(() -> shadowOf(main).getNextStartedActivity())).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("宫保鸡丁"));
        screen.findViewById(R.id.pay_bill_btn).performClick();
        Dialog pay = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("应收金额：76.00元") ? ShadowDialog.getLatestDialog() : null);
        tap(pay.getWindow().getDecorView(), "扫码支付");
        tap(waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("微信二维码") ? ShadowDialog.getLatestDialog() : null)
                .getWindow().getDecorView(), "微信二维码");
        scan = waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(MipcaActivityCapture.class.getName()) ? started.intent : null;
        });
        return bill;
    }
}
