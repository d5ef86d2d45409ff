/*
 * Seeds a stub restaurant server with two checked-out bills, then drives the table list's
 * more-menu and checks both the screens and the server state they change. A fresh server on a free
 * port is started before each test and stopped after it. Test-side reads and writes of the
 * server's RestaurantState hold its monitor. Order matters: the second bill is reopened before the
 * consumer query, so only the first bill counts in the pie, and the handover runs last because it
 * leaves for the login screen.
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
import android.os.Looper;
import android.widget.PopupMenu;

import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnevex.iorder.R;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.PaymentAndCheckout;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The table list's more-menu after two bills were checked out by 1001: 结算情况 shows their totals
 * by payment method and, under 查看账单明细, the bills, one of which is reopened (取消结账); 客户画像
 * shows the consumer types of the checked-out bill as a pie; 交班 hands over and returns to login.
 */
@RunWith(RobolectricTestRunner.class)
public class SettlementJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read later through the server.
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void summaryReopenConsumersThenShift() throws Exception {
        MainActivity main = loginToTableList(server);
        chooseNormalRestaurant();
        RestaurantState state = server.getState();
        JsonObject first;
        JsonObject second;
        // Both bills are built under the state's lock, so code locking the same object never sees
        // a bill half-made.
        synchronized (state) {
            // The first bill has consumers 商务 2 and 家庭 2; the second has 家庭 3. These reach the pie
            // only while their bill stays checked out.
            first = checkedOut(state, "V01", "0101", "2", "101", "{'consumer_type':'商务','num':'2'},{'consumer_type':'家庭','num':'2'}");
            second = checkedOut(state, "A01", "0301", "3", "10201", "{'consumer_type':'家庭','num':'3'}");
        }

        menu(main, R.id.item_01);
        // waitFor keeps polling while the lambda gives null, so it returns the dialog once its
        // text has the title.
        Dialog summary = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("结算情况") ? ShadowDialog.getLatestDialog() : null);
        String totals = texts(summary);
        // The summary shows its markup as HTML: no tags, one payment method a line.
        assertTrue(totals, totals.contains("现金：76.00元\n储蓄卡：30.00元"));
        click(summary.getWindow().getDecorView(), "查看账单明细");
        Dialog bills = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("已结算账单列表") ? ShadowDialog.getLatestDialog() : null);
        assertTrue(texts(bills).contains("单号：" + RestaurantState.str(first, "BH")));
        // Tapping the second bill's number opens that bill's dishes, where its reopen button sits.
        tap(bills.getWindow().getDecorView(), "单号：" + RestaurantState.str(second, "BH"));
        Dialog dishes = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("青岛啤酒") ? ShadowDialog.getLatestDialog() : null);
        click(dishes.getWindow().getDecorView(), "取消结账");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("取消结账成功"));
        synchronized (state) {
            // Reopening puts new status codes on both the bill and its table; the asserted values
            // are the ones the stub writes.
            assertEquals("0", RestaurantState.str(second, "ZT"));
            assertEquals("3", RestaurantState.str(state.find("tables", "BH", "A01"), "ZT"));
        }

        // 客户画像 over the last seven days: the bill still checked out, by consumer type.
        menu(main, R.id.item_30);
        // With the second bill reopened, only the first bill's consumers remain: 商务 2 and 家庭 2,
        // giving "[商务: 2人, 家庭: 2人]".
        Intent consumers = shadowOf(main).getNextStartedActivity();
        ConsumerSummaryActivity pie = Robolectric.buildActivity(ConsumerSummaryActivity.class, consumers).setup().get();
        waitFor(() -> "查询成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        List<String> slices = new ArrayList<>();
        // The slices are read from the activity's pieEntryList field by reflection, in list order.
        for (PieEntry entry : ReflectionHelpers.<List<PieEntry>>getField(pie, "pieEntryList")) {
            slices.add(entry.getLabel());
        }
        assertEquals("[商务: 2人, 家庭: 2人]", slices.toString());

        // 交班: confirmed on the summary, handed over on the server, then back to login.
        menu(main, R.id.item_00);
        Dialog confirm = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("结算情况-交班时确认") ? ShadowDialog.getLatestDialog() : null);
        click(confirm.getWindow().getDecorView(), "确认交班");
        waitFor(() -> "交班成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The login screen is started from delayed work on the main looper, so its clock is moved
        // 400 ms before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        synchronized (state) {
            // The handover marks the checked-out bill on the server as shifted.
            assertTrue(first.get("shifted").getAsBoolean());
        }
    }

    /** A bill on the table with that dish, paid in full by that method and checked out by 1001. */
    private static JsonObject checkedOut(RestaurantState state, String table, String dish, String quantity,
                                         String method, String consumers) {
        JsonObject bill = OpenTableAndBill.open(state, table, "4", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, bill, dish, 0, quantity, "王经理");
        // pay returns null on success; paying the bill's whole XFJE settles it with one method, so
        // checkOut can then succeed.
        assertEquals(null, PaymentAndCheckout.pay(state, bill, method, new BigDecimal(RestaurantState.str(bill, "XFJE")), null, null, "1001"));
        // The consumer objects are wrapped in brackets to parse as one JSON array on the bill.
        bill.add("consumers", JsonParser.parseString("[" + consumers + "]"));
        assertEquals(null, PaymentAndCheckout.checkOut(state, bill, "1001"));
        return bill;
    }

    /**
     * Opens the top bar's more menu and calls its item listener directly with the item found by
     * id.
     */
    private static void menu(MainActivity main, int item) {
        main.findViewById(R.id.top_bar_right_more_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
