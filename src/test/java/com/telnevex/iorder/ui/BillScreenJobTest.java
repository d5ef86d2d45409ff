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

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.stub.server.BillOperations;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The bill screen on a bill with sent dishes: a dish's menu returns one with a reason (returning more
 * than was ordered is refused), gifts one, discounts one and hastens one; 换台 moves the bill to
 * another table and 并台 merges another table's bill into it. Each change shows on the screen and in
 * the server's bill; a 美团 coupon then pays part of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BillScreenJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void returnGiftDiscountHastenThenChangeTableAndMerge() throws Exception {
        MainActivity main = loginToTableList(server);
        chooseNormalRestaurant();
        RestaurantState state = server.getState();
        JsonObject bill = OpenTableAndBill.open(state, "V01", "4", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, bill, "0101", 0, "2", "王经理");
        OpenTableAndBill.addDish(state, bill, "0201", 0, "1", "王经理");
        OpenTableAndBill.addDish(state, bill, "0301", 0, "2", "王经理");
        JsonObject other = OpenTableAndBill.open(state, "V02", "2", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, other, "0901", 0, "2", "王经理");
        String billNo = RestaurantState.str(bill, "BH");

        tap(main.getWindow().getDecorView(), "牡丹厅");
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        BillInfoActivity screen = Robolectric.buildActivity(BillInfoActivity.class, intent).setup().get();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> texts(root).contains("青岛啤酒"));

        // Return: three of two ordered is refused by the server, one with a reason goes through.
        dishMenu(screen, "宫保鸡丁", "退菜");
        Dialog back = ShadowDialog.getLatestDialog();
        ((EditText) back.findViewById(R.id.edit_count)).setText("3");
        tap(back.getWindow().getDecorView(), "点错菜");
        click(back.getWindow().getDecorView(), "确定");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("宫保鸡丁退菜数量不能大于点菜数量"));
        assertEquals("2", RestaurantState.str(BillOperations.dish(bill, "1"), "DCS"));
        ((EditText) back.findViewById(R.id.edit_count)).setText("1");
        click(back.getWindow().getDecorView(), "确定");
        waitFor(() -> texts(root).contains("[退1例]"));
        JsonObject returned = BillOperations.dish(bill, "1");
        assertEquals("1", RestaurantState.str(returned, "TCS"));
        assertEquals("点错菜", RestaurantState.str(returned, "returnReason"));

        // Gift one beer with a reason from the server's list.
        dishMenu(screen, "青岛啤酒", "赠菜");
        Dialog gift = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("老顾客") ? ShadowDialog.getLatestDialog() : null);
        ((EditText) gift.findViewById(R.id.edit)).setText("1");
        tap(gift.getWindow().getDecorView(), "老顾客");
        click(gift.getWindow().getDecorView(), "确定");
        waitFor(() -> texts(root).contains("[赠1瓶]"));
        assertEquals("1", RestaurantState.str(BillOperations.dish(bill, "3"), "SCS"));

        // 80% off the cucumber (12.00): its price shows 9.6.
        dishMenu(screen, "拍黄瓜", "打折");
        Dialog rate = ShadowDialog.getLatestDialog();
        ((EditText) find(rate.getWindow().getDecorView(), EditText.class)).setText("80");
        click(rate.getWindow().getDecorView(), "确定");
        waitFor(() -> texts(root).contains("拍黄瓜, 1碟, 9.6,"));
        assertEquals("9.60", RestaurantState.str(BillOperations.dish(bill, "2"), "SJDJ"));
        assertEquals("57.60", RestaurantState.str(bill, "YSJE"));

        dishMenu(screen, "宫保鸡丁", "催菜");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("宫保鸡丁催菜成功"));
        assertEquals("1", RestaurantState.str(BillOperations.dish(bill, "1"), "hastenCount"));

        // 换台: the whole bill moves to A01, whose table turns open while V01 is idle again.
        screen.findViewById(R.id.change_table_btn).performClick();
        pickTable(screen, "A01");
        waitFor(() -> "换台成功，账单已转到A01".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("A01", RestaurantState.str(bill, "TH"));
        assertEquals("3", RestaurantState.str(state.find("tables", "BH", "A01"), "ZT"));
        assertEquals("1", RestaurantState.str(state.find("tables", "BH", "V01"), "ZT"));

        // 并台: the bill on 芙蓉厅 merges into this one, whose list then shows its rice.
        screen.findViewById(R.id.union_table_btn).performClick();
        pickTable(screen, "芙蓉厅");
        waitFor(() -> texts(root).contains("米饭, 2碗"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d).contains("并台成功")));
        assertEquals("3", RestaurantState.str(other, "ZT"));
        assertEquals(billNo, RestaurantState.str(other, "mergedInto"));
        assertEquals("[\"V02\"]", bill.get("unionTables").toString());
        assertEquals("61.60", RestaurantState.str(bill, "YSJE"));

        // 更多 > 使用优惠券: a 美团 coupon, three left, two used; they show among the bill's payments.
        screen.findViewById(R.id.other_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.use_coupon).performClick();
        Dialog coupon = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edt_coupon_number) != null ? ShadowDialog.getLatestDialog() : null);
        ViewGroup kinds = coupon.findViewById(R.id.radio_group);
        kinds.getChildAt(1).performClick();
        ((LabelEditText) coupon.findViewById(R.id.edt_coupon_number)).setText("MT8801");
        coupon.findViewById(R.id.btn_query).performClick();
        waitFor(() -> "查询成功，可用：3".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ((LabelEditText) coupon.findViewById(R.id.edt_coupon_count)).setText("2");
        coupon.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> texts(root).contains("美团优惠券付款, 20.00元"));
        synchronized (state) {
            assertEquals("41.60", RestaurantState.str(bill, "YSJE"));
        }
    }

    /** Taps the bill list's row of that dish, then the entry of its menu. */
    private static void dishMenu(BillInfoActivity screen, String dish, String entry) throws Exception {
        ListView list = screen.findViewById(R.id.bill_dish_list);
        int row = waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(dish)) {
                    return i;
                }
            }
            return null;
        });
        int position = list.getFirstVisiblePosition() + row;
        list.performItemClick(list.getChildAt(row), position, list.getItemIdAtPosition(position));
        tap(waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains(entry) ? ShadowDialog.getLatestDialog() : null)
                .getWindow().getDecorView(), entry);
    }

    /** Picks the table in the table chooser that the screen started, and hands the result back. */
    private static void pickTable(BillInfoActivity screen, String name) throws Exception {
        Intent chooserIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectATableActivity chooser = Robolectric.buildActivity(SelectATableActivity.class, chooserIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        tap(chooser.getWindow().getDecorView(), name);
        shadowOf(screen).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
