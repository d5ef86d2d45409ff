/*
 * Before each test, the stub server's payment list gets a method with code 104, which a system
 * parameter marks as the terminal's subject. The terminal's device service is also registered with
 * Robolectric's package manager so the app can resolve it. payByCard seeds an 80.00 bill, opens
 * its pay dialog and taps the terminal's card payment. It then catches the request sent to the
 * terminal's payment app, runs that app as an activity and hands its result back to the bill
 * screen. The two tests differ only in whether that activity approves or declines, and each then
 * checks the local trade journal and the server's bill.
 */
package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.trade.PayState;
import com.telnevex.iorder.db.trade.PayTrade;
import com.telnevex.iorder.db.trade.PayType;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;
import com.velrorio.cloudpos.payment.activity.MainMenuActivity;
import com.velrorio.cloudpos.service.MidService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * On a Lakala card terminal (its device service installed), the pay dialog offers the terminal's
 * card and QR payments; a card payment goes to the terminal's payment app and, approved, is kept in
 * the PayTrade journal and posted to the bill with the terminal's trade number (the bill then
 * checks out); declined, the bill stays due.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PosDeviceJobTest {
    /**
     * The newline puts the method name and the payment kind on separate lines of one button label.
     */
    private static final String CARD = "拉卡拉\n刷卡支付";

    private RestaurantServer server;
    /**
     * Set by payByCard so each test can look up the bill and its trade afterwards.
     */
    private String billNo;

    /** The terminal's payment app when the card holder's bank approves. */
    public static class ApprovingTerminal extends MainMenuActivity {
        @Override
        protected boolean approves(Bundle request) {
            return true;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
        RestaurantState state = server.getState();
        JsonObject lakala = new JsonObject();
        // 104 is the subject code that the posted payment later carries as KMDM. The empty Childs
        // array makes it a single method with no sub-methods.
        lakala.addProperty("BH", "104");
        lakala.addProperty("MC", "拉卡拉");
        lakala.add("Childs", new JsonArray());
        state.list("payments").add(lakala);
        // This parameter links code 104 to the terminal. That is why the pay dialog shows the
        // terminal's card and QR buttons instead of the plain server entry.
        state.object("systemParam").addProperty("LakalaSubjectCode", "104");
        // The terminal's device service is installed on this phone.
        ComponentName mid = new ComponentName("com.velrorio.cloudpos.service", MidService.class.getName());
        // Both the service and an intent filter for MidService.ACTION are registered, so an intent
        // for that action resolves to the service.
        shadowOf(ExApplication.get().getPackageManager()).addServiceIfNotPresent(mid);
        shadowOf(ExApplication.get().getPackageManager()).addIntentFilterForService(mid, new IntentFilter(MidService.ACTION));
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void approvedCardPaymentPaysTheBill() throws Exception {
        // payByCard has already delivered the approval. From here the test waits for the app to
        // post the payment and check out.
        BillInfoActivity screen = payByCard(ApprovingTerminal.class);
        waitFor(() -> "结账成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        JsonObject bill = OpenTableAndBill.bill(server.getState(), billNo);
        // PayTrade.read looks up by operator, payment type and bill. An approved trade is still
        // found and is marked SUCCESS.
        PayTrade trade = PayTrade.read(SessionHandler.readOperatorID(), PayType.LAKALA, billNo);
        assertEquals(PayState.SUCCESS, trade.state);
        synchronized (server.getState()) {
            JsonArray payments = bill.getAsJsonArray("DCSYLB");
            assertEquals(1, payments.size());
            JsonObject paid = payments.get(0).getAsJsonObject();
            assertEquals("104", RestaurantState.str(paid, "KMDM"));
            assertEquals("80.00", RestaurantState.str(paid, "JFJE"));
            // WBJYBH on the server's payment equals the journal's outTradeNo, which ties the bill
            // payment to the terminal trade.
            assertEquals(trade.outTradeNo, RestaurantState.str(paid, "WBJYBH"));
            assertEquals("1", RestaurantState.str(bill, "ZT"));
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declinedCardPaymentLeavesTheBillDue() throws Exception {
        // The base terminal activity declines the payment.
        payByCard(MainMenuActivity.class);
        waitFor(() -> "交易被拒绝".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The journal keeps the declined trade; it no longer counts as one under way.
        assertEquals(null, PayTrade.read(SessionHandler.readOperatorID(), PayType.LAKALA, billNo));
        // readByWhere queries the table directly by bill number, so it also finds the row that
        // PayTrade.read no longer returns. That first row holds FAILURE and the decline message as
        // its remark.
        PayTrade declined = DBInterface.readByWhere(PayTrade.class, "billNo = ?", billNo).get(0);
        assertEquals(PayState.FAILURE, declined.state);
        assertEquals("交易被拒绝", declined.remark);
        synchronized (server.getState()) {
            JsonObject bill = OpenTableAndBill.bill(server.getState(), billNo);
            // No payment was posted: the full 80.00 is still due and ZT is not the checked-out
            // "1".
            assertEquals(0, bill.getAsJsonArray("DCSYLB").size());
            assertEquals("80.00", RestaurantState.str(bill, "YSJE"));
            assertFalse("1".equals(RestaurantState.str(bill, "ZT")));
        }
    }

    /**
     * Opens the pay dialog of an 80.00 bill, taps the terminal's card payment and lets the
     * terminal's payment app answer.
     */
    private BillInfoActivity payByCard(Class<? extends MainMenuActivity> terminal) throws Exception {
        loginToTableList(server);
        ActivityController<MainActivity> tables = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = tables.get();
        RestaurantState state = server.getState();
        // The bill setup matches the cash test: two dishes of quantity 2 on V01 for 80.00 in all.
        JsonObject bill = OpenTableAndBill.open(state, "V01", "4", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, bill, "0101", 0, "2", "王经理");
        OpenTableAndBill.addDish(state, bill, "0901", 0, "2", "王经理");
        billNo = RestaurantState.str(bill, "BH");

        tap(main.getWindow().getDecorView(), "牡丹厅");
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        BillInfoActivity screen = Robolectric.buildActivity(BillInfoActivity.class, intent).setup().get();
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("米饭"));
        screen.findViewById(R.id.pay_bill_btn).performClick();
        Dialog pay = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("应收金额：80.00元") ? ShadowDialog.getLatestDialog() : null);
        // The terminal's card and QR payments are offered in place of the server's 拉卡拉.
        waitFor(() -> texts(pay).contains("拉卡拉\n扫码支付"));
        // The plain server entry would appear in the collected texts followed by a comma, so its
        // absence shows it was replaced.
        assertFalse(texts(pay).contains("拉卡拉,"));

        tap(pay.getWindow().getDecorView(), CARD);
        // Started screens are listed for the whole app: the ones before the terminal's are passed over.
        ShadowActivity.IntentForResult request = waitFor(() -> {
            // Each call removes the oldest recorded start-for-result, so the loop drains the
            // earlier starts until it reaches the payment app's request.
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            while (next != null && !"com.velrorio.cloudpos.payment".equals(next.intent.getComponent().getPackageName())) {
                next = shadowOf(screen).getNextStartedActivityForResult();
            }
            return next;
        });
        // The request carries proc_cd 000000 and the whole amount due as a two-decimal string.
        assertEquals("000000", request.intent.getStringExtra("proc_cd"));
        assertEquals("80.00", request.intent.getStringExtra("amt"));
        // Building the terminal activity from the request runs its setup, which sets its result.
        // That code and intent are then passed to the bill screen as the returned result.
        MainMenuActivity app = Robolectric.buildActivity(terminal, request.intent).setup().get();
        shadowOf(screen).receiveResult(request.intent, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        return screen;
    }
}
