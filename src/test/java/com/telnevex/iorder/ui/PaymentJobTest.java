/*
 * Each test starts a stub restaurant server on a free port and stops it afterwards. The test puts
 * a bill straight into the server's state, opens it from the table list, and then works the pay
 * dialog and its child dialogs by tapping visible texts and waiting until each expected dialog or
 * toast appears. After paying, it reads the stored bill while holding the state's lock. It then
 * returns to the table list to check the table's colour and its clearing prompt. The amount helper
 * wraps the tap-then-keypad steps that both cash payments share.
 */
package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.chooseNormalRestaurant;
import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 结账 on a bill of 80.00 with sent dishes: checking out while something is due is refused, paying
 * 100 in cash is refused, then 50 in cash, 10 by debit card (a child of 银行卡) and the rest signed
 * for (签单挂账, refused until the guest signs) pay it; the bill then checks out by itself
 * (settle_on_pay_done is on by default), the server holds the payments and the table is left to be
 * cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PaymentJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so no fixed port has to be open.
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        // JUnit runs @After methods even when the test fails, so the server is stopped either way.
        JobSteps.stop(server);
    }

    @Test
    public void payInTwoPartsThenCheckOut() throws Exception {
        loginToTableList(server);
        ActivityController<MainActivity> tables = Robolectric.buildActivity(MainActivity.class).setup();
        chooseNormalRestaurant();
        MainActivity main = tables.get();
        RestaurantState state = server.getState();
        // The bill is created directly in the server state, not through the app. Its two dishes,
        // each of quantity 2, come to the 80.00 that the pay dialog shows later.
        JsonObject bill = OpenTableAndBill.open(state, "V01", "4", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, bill, "0101", 0, "2", "王经理");
        OpenTableAndBill.addDish(state, bill, "0901", 0, "2", "王经理");
        // BH holds the bill number, which the direct checkout call below needs.
        String billNo = RestaurantState.str(bill, "BH");

        tap(main.getWindow().getDecorView(), "牡丹厅");
        // Robolectric only records the Intent that the table tap starts, so the test builds
        // BillInfoActivity itself from that Intent.
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        BillInfoActivity screen = Robolectric.buildActivity(BillInfoActivity.class, intent).setup().get();
        // A dish name on screen shows that the bill's contents have loaded.
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("米饭"));

        // The checkout utility reports a refusal through a callback, and the AtomicReference holds
        // that value for the polling lambda to read.
        AtomicReference<String> refused = new AtomicReference<>();
        UtilPayBillCheckout.checkout(screen, billNo, false, refused::set);
        // Nothing is paid yet, so the whole 80.00 is still due and appears in the refusal.
        assertEquals("failure:账单还有80.00元未付，不能结账", waitFor(refused::get));

        screen.findViewById(R.id.pay_bill_btn).performClick();
        // The pay dialog is picked out as the newest dialog that shows 80.00 due.
        Dialog pay = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("应收金额：80.00元") ? ShadowDialog.getLatestDialog() : null);
        amount(pay, "现金", "100");
        // 100 is more than the 80.00 due, so it is refused and the full 80.00 is still owed.
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("付款金额不能大于应收金额，还需付80.00元"));
        amount(pay, "现金", "50");
        // 50 in cash leaves 80.00 − 50.00 = 30.00 due, and the 50.00 shows as paid in the same
        // dialog.
        waitFor(() -> texts(pay).contains("应收金额：30.00元") && texts(pay).contains("50.00元"));

        // 银行卡 is a parent method: tapping it opens a list of its child methods, and the debit card
        // (储蓄卡) is chosen from that list.
        tap(pay.getWindow().getDecorView(), "银行卡");
        tap(waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("储蓄卡") ? ShadowDialog.getLatestDialog() : null)
                .getWindow().getDecorView(), "储蓄卡");
        Dialog card = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("请输入储蓄卡支付金额") ? ShadowDialog.getLatestDialog() : null);
        ((TextView) card.findViewById(R.id.text)).setText("10");
        card.findViewById(R.id.key_confirm).performClick();
        // 30.00 − 10.00 leaves 20.00 for the signed payment.
        waitFor(() -> texts(pay).contains("应收金额：20.00元"));

        // 签单挂账 (a 113 subject) takes the rest on the guest's signature: not signed, it is refused.
        tap(pay.getWindow().getDecorView(), "签单挂账");
        Dialog sign = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("签单挂账 请签字") ? ShadowDialog.getLatestDialog() : null);
        // Confirming with an empty signature pad brings up the message asking for the guest's
        // signature.
        sign.findViewById(R.id.btn_sure).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("签单付款需要客人签名"));
        // The message's 确定 closes it before the method is tapped a second time.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        tap(pay.getWindow().getDecorView(), "签单挂账");
        // Comparing with sign makes sure this is a newly opened signing dialog, not the first one
        // still reported as the latest.
        Dialog signAgain = waitFor(() -> ShadowDialog.getLatestDialog() != sign && texts(ShadowDialog.getLatestDialog()).contains("签单挂账 请签字") ? ShadowDialog.getLatestDialog() : null);
        View pad = signAgain.findViewById(R.id.path_view);
        // Down, move and up from (20,20) to (80,60) draw one stroke on the pad before it is
        // confirmed.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80, 60, 0));
        signAgain.findViewById(R.id.btn_sure).performClick();
        // Paying the last 20.00 leaves 0.00 due, so the bill checks out on its own and the success
        // toast appears.
        waitFor(() -> "结账成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(screen.isFinishing());

        // The server state is read while holding its own lock, so these reads do not interleave
        // with the server's handling of requests.
        synchronized (state) {
            // ZT "1" is the checked-out status that the declined-card test checks is absent.
            assertEquals("1", RestaurantState.str(bill, "ZT"));
            JsonArray payments = bill.getAsJsonArray("DCSYLB");
            // The three payments are kept in the order they were made: cash 101 for 50.00, debit
            // card 10201 for 10.00 and signed 11301 for 20.00. Together they make 80.00.
            assertEquals(3, payments.size());
            assertEquals("101", RestaurantState.str(payments.get(0).getAsJsonObject(), "KMDM"));
            assertEquals("50.00", RestaurantState.str(payments.get(0).getAsJsonObject(), "JFJE"));
            assertEquals("10201", RestaurantState.str(payments.get(1).getAsJsonObject(), "KMDM"));
            assertEquals("10.00", RestaurantState.str(payments.get(1).getAsJsonObject(), "JFJE"));
            assertEquals("11301", RestaurantState.str(payments.get(2).getAsJsonObject(), "KMDM"));
            assertEquals("20.00", RestaurantState.str(payments.get(2).getAsJsonObject(), "JFJE"));
            // The signature is stored on the bill under a key formed from the signing subject's
            // code, 11301.
            assertTrue(RestaurantState.str(bill, "signature11301").length() > 0);
            // Table V01 is the one shown as 牡丹厅, and its status is now "4".
            assertEquals("4", RestaurantState.str(state.find("tables", "BH", "V01"), "ZT"));
        }

        // Back on the table list, the table shows in the clearing colour and is offered for clearing.
        tables.pause().resume();
        int clearing = main.getResources().getColor(R.color.ts_clearing);
        waitFor(() -> {
            View cell = JobSteps.find(main.getWindow().getDecorView(), "牡丹厅");
            // The search climbs from the name's text view to its container cell, because the
            // status background is inside the cell and not on the text.
            while (cell != null && cell.getId() != R.id.container) {
                cell = (View) cell.getParent();
            }
            return cell != null && hasBackground(cell, clearing);
        });
        tap(main.getWindow().getDecorView(), "牡丹厅");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("清台"));
    }

    /**
     * Searches with JobSteps.first for a view whose background is a ColorDrawable of exactly this
     * colour. Any other kind of drawable never matches.
     */
    private static boolean hasBackground(View view, int color) {
        return JobSteps.first(view, v -> v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == color) != null;
    }

    /** Taps the payment method in the pay dialog and confirms that amount on the keypad that opens. */
    private static void amount(Dialog pay, String method, String amount) throws Exception {
        tap(pay.getWindow().getDecorView(), method);
        // The keypad's prompt names the method, so this one helper works for any payment label.
        Dialog keypad = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("请输入" + method + "支付金额") ? ShadowDialog.getLatestDialog() : null);
        ((TextView) keypad.findViewById(R.id.text)).setText(amount);
        keypad.findViewById(R.id.key_confirm).performClick();
    }
}
