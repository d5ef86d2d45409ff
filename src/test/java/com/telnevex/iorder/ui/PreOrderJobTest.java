/*
 * Three pre-orders are seeded in the stub server's state, and the source filter is set to two of
 * their three sources before login, so the table list polls and marks only those two. The mark
 * helper finds a table cell's pre-order badge by walking up from the table's name. The test
 * accepts the first pre-order through its detail and open-table dialogs and checks the created
 * bill and the pre-order's fields. It then rejects the second with a reason and advances the main
 * looper 31 seconds, checking that the badge goes away. The lines helper turns the bill's dishes
 * into one comparable string.
 */
package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.find;
import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.PreOrders;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pre-orders placed outside the app (PreOrderChecker, PreBookTicketHandler): the server stand-in's
 * new pre-orders are polled (get_preorder) and marked on their tables, as far as the source filter
 * (preorder_filter) lets them; accepting one opens its table and sends its dishes (OPEN_TABLE,
 * ADD_DISHS with the PreOrder ids), rejecting another with a reason cancels it (DELETE_PREORDER)
 * and the next poll takes its mark away.
 */
@RunWith(RobolectricTestRunner.class)
public class PreOrderJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void acceptOneRejectAnother() throws Exception {
        RestaurantState state = server.getState();
        // Dish 0101 has quantity 1 and a third field 001, which the bill later shows as 微辣. Dish
        // 0201 has quantity 2.
        JsonObject accepted = PreOrders.add(state, "A01", "LocalWifi", "张先生", "13900000000",
                new String[]{"0101", "1", "001"}, new String[]{"0201", "2"});
        JsonObject rejected = PreOrders.add(state, "A02", "jrpy", "李女士", "13900000001", new String[]{"0301", "6"});
        // The source WZP is not in the filter set below, so V01, shown as 牡丹厅, gets no mark.
        PreOrders.add(state, "V01", "WZP", "王先生", "13900000002", new String[]{"0901", "6"});
        // The filter is set before login, so it already applies to the first poll.
        ParamSettingFragment.preorder_filter("LocalWifi,jrpy");
        MainActivity main = loginToTableList(server);
        View screen = main.getWindow().getDecorView();
        // Waiting for A01's mark covers the first poll; A02 is then checked without waiting.
        waitFor(() -> mark(screen, "A01").isShown());
        assertTrue(mark(screen, "A02").isShown());
        assertFalse(mark(screen, "牡丹厅").isShown());

        // Accepting: the pre-order's dishes, then 下单 opens the table and sends them.
        tap(screen, "A01");
        Dialog detail = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("预点单菜品列表") ? ShadowDialog.getLatestDialog() : null);
        assertTrue(texts(detail), texts(detail).contains("宫保鸡丁, 001, ￥38/例, 1例"));
        // 62 is 38 for one 宫保鸡丁 plus 2 × 12 for the other dish, which makes 3 portions.
        assertTrue(texts(detail), texts(detail).contains("共计：62元， 3份菜。"));
        click(detail.getWindow().getDecorView(), "下单");
        Dialog open = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("A01台开台") ? ShadowDialog.getLatestDialog() : null);
        ((EditText) open.findViewById(R.id.people_number)).setText("2");
        open.findViewById(R.id.open_table_btn).performClick();
        Intent billScreen = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(BillInfoActivity.class.getName(), billScreen.getComponent().getClassName());
        // The first bill in the server state is the one this accept has just opened.
        JsonObject bill = OpenTableAndBill.bills(state).get(0).getAsJsonObject();
        assertEquals("A01 62.00", RestaurantState.str(bill, "TH") + " " + RestaurantState.str(bill, "XFJE"));
        assertEquals("[宫保鸡丁 1 微辣, 拍黄瓜 2 ]", lines(bill));
        // Accepting sets the pre-order's status to "2" and records the new bill's number on it.
        assertEquals("2 " + RestaurantState.str(bill, "BH"), RestaurantState.str(accepted, "status") + " " + RestaurantState.str(accepted, "bill_no"));

        // Rejecting with a reason: the server cancels it, and the next poll takes it off the table.
        tap(screen, "A02");
        // A02's detail dialog is recognised by the text P2.
        Dialog other = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("P2") ? ShadowDialog.getLatestDialog() : null);
        click(other.getWindow().getDecorView(), "作废");
        Dialog reasons = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("请选择作废原因") ? ShadowDialog.getLatestDialog() : null);
        tap(reasons.getWindow().getDecorView(), "客人取消");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("作废成功"));
        // Rejecting sets status "3" on the server's pre-order and stores the chosen reason.
        assertEquals("3 客人取消", RestaurantState.str(rejected, "status") + " " + RestaurantState.str(rejected, "cancel_reason"));
        // Advances the main looper's clock by 31 seconds so that a later poll runs and drops the
        // cancelled pre-order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> !mark(screen, "A02").isShown());
        // The first pre-order mark found anywhere in the activity is hidden as well.
        assertFalse(main.findViewById(R.id.pre_order_tip_mark).isShown());
    }

    /** The bill's dishes as "name quantity cookWays". */
    private static String lines(JsonObject bill) {
        List<String> lines = new ArrayList<>();
        for (JsonElement e : bill.getAsJsonArray("dishes")) {
            JsonObject dish = e.getAsJsonObject();
            // YQ is appended after a space even when it is empty, which gives entries such as "拍黄瓜
            // 2 ".
            lines.add(RestaurantState.str(dish, "ZWCM") + " " + RestaurantState.str(dish, "DCS") + " " + RestaurantState.str(dish, "YQ"));
        }
        return lines.toString();
    }

    /** The pre-order mark of the table cell showing that name. */
    private static View mark(View screen, String table) throws Exception {
        // The search waits for the name to be on screen, then climbs to the nearest ancestor that
        // contains a mark, which is the table's cell.
        View view = waitFor(() -> find(screen, table));
        while (view.findViewById(R.id.pre_order_tip_mark) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.pre_order_tip_mark);
    }
}
