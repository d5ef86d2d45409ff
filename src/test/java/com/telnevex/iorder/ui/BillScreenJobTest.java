package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.chooseNormalRestaurant;
import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.stub.server.BillOperations;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.PaymentAndCheckout;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The bill screen on a bill with sent dishes: a dish's menu returns one with a reason (returning more
 * than was ordered is refused), gifts one, discounts one and hastens one; 换台 moves the bill to
 * another table and 并台 merges another table's bill into it. Each change shows on the screen and in
 * the server's bill; a 美团 coupon then pays part of it. Under 更多 the whole bill is hastened, takes a
 * discount card, gets its consumers and its desk ticket; 预结 is then taken off again by 取消预结;
 * 绑定会员 on a bill checked out elsewhere shows the server's refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillScreenJobTest {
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
    public void returnGiftDiscountHastenThenChangeTableAndMerge() throws Exception {
        MainActivity main = loginToTableList(server);
        chooseNormalRestaurant();
        RestaurantState state = server.getState();
        JsonObject bill = openV01(state);
        JsonObject other = OpenTableAndBill.open(state, "V02", "2", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, other, "0901", 0, "2", "王经理");
        String billNo = RestaurantState.str(bill, "BH");

        BillInfoActivity screen = billScreen(main);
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

    @Test
    public void wholeBillHastenDiscountConsumersDeskTicketThenPreSettleAndCancel() throws Exception {
        MainActivity main = loginToTableList(server);
        chooseNormalRestaurant();
        RestaurantState state = server.getState();
        JsonObject bill = openV01(state);

        BillInfoActivity screen = billScreen(main);
        View root = screen.getWindow().getDecorView();
        // The member price is the dishes' VipPrice: 2 x 35.00 + 10.00 + 2 x 9.00 (the bill is 108.00); 应收 reads on one line.
        waitFor(() -> texts(root).contains("参考会员价: 98.00元"));
        assertEquals(1, ((TextView) screen.findViewById(R.id.bill_should_pay_amount)).getLineCount());

        // 整单催菜 names no dish: every dish on the bill is hastened.
        Dialog urge = more(screen, R.id.urge_bill, "整单催菜");
        click(urge.getWindow().getDecorView(), "整单催菜");
        waitFor(() -> "操作成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        for (String bh : new String[]{"1", "2", "3"}) {
            assertEquals("1", RestaurantState.str(BillOperations.dish(bill, bh), "hastenCount"));
        }

        // The 九折卡, from a chooser of a readable width, takes the bill to 90%.
        Dialog cards = more(screen, R.id.discount_bill, "九折卡");
        assertTrue(cards.getWindow().getDecorView().getWidth() > root.getWidth() / 2);
        tap(cards.getWindow().getDecorView(), "九折卡");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("打折成功"));
        assertTrue(texts(root).contains("应收: 97.20元"));
        assertEquals("97.20", RestaurantState.str(bill, "YSJE"));

        // 客户档案, a dialog of a readable width: three adults and a child are kept, and the dialog reopens with them.
        Dialog consumers = more(screen, R.id.customer_record, "儿童");
        assertTrue(consumers.getWindow().getDecorView().getWidth() > root.getWidth() / 2);
        for (String type : new String[]{"成人", "成人", "成人", "儿童"}) {
            tap(consumers.getWindow().getDecorView(), type);
        }
        click(consumers.getWindow().getDecorView(), "确定");
        waitFor(() -> !consumers.isShowing());
        Dialog again = more(screen, R.id.customer_record, "儿童");
        assertTrue(again != consumers);
        assertEquals("人数：4 人", ((TextView) again.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(texts(again).contains("成人, 3, 儿童, 1"));
        again.cancel();

        // 打印台单: the server's message for the ticket it printed.
        more(screen, R.id.print_bill_desk, null);
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("牡丹厅台面单已打印，第1次"));

        // 预结 (the header shows 已预结), then the same button as 取消预结 takes it off the bill and its table.
        TextView preSettle = screen.findViewById(R.id.pre_settle_btn);
        preSettle.performClick();
        waitFor(() -> "取消预结".equals(preSettle.getText().toString()));
        waitFor(() -> JobSteps.find(root, "已预结"));
        assertEquals("1", RestaurantState.str(bill, "SFYJ"));
        preSettle.performClick();
        waitFor(() -> "预结".equals(preSettle.getText().toString()));
        assertEquals("0", RestaurantState.str(bill, "SFYJ"));
        assertEquals("0", RestaurantState.str(state.find("tables", "BH", "V01"), "SFYJ"));

        // 绑定会员 after another terminal checked the bill out (its notice may show too): the server's refusal shows, not 添加会员成功.
        synchronized (state) {
            assertEquals(null, PaymentAndCheckout.pay(state, bill, "101", new BigDecimal(RestaurantState.str(bill, "YSJE")), null, null, "1001"));
            assertEquals(null, PaymentAndCheckout.checkOut(state, bill, "1001"));
        }
        more(screen, R.id.bind_member, null);
        Dialog member = waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.et_keyword) != null).findFirst().orElse(null));
        ((EditText) member.findViewById(R.id.et_keyword)).setText("8001");
        member.findViewById(R.id.btn_search).performClick();
        waitFor(() -> texts(member).contains("会员名字：张三"));
        member.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && texts(d).contains("账单不存在或已结账")));
        assertNotEquals("添加会员成功", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens 更多 and taps its entry; with a text, waits for the dialog that shows it. */
    /** The bill of V01 (牡丹厅) for 4, opened on the server with 0101 x 2, 0201 x 1 and 0301 x 2. */
    private static JsonObject openV01(RestaurantState state) {
        JsonObject bill = OpenTableAndBill.open(state, "V01", "4", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, bill, "0101", 0, "2", "王经理");
        OpenTableAndBill.addDish(state, bill, "0201", 0, "1", "王经理");
        OpenTableAndBill.addDish(state, bill, "0301", 0, "2", "王经理");
        return bill;
    }

    /** Taps 牡丹厅 on the table list and builds the bill screen that it starts. */
    private static BillInfoActivity billScreen(MainActivity main) throws Exception {
        tap(main.getWindow().getDecorView(), "牡丹厅");
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        return Robolectric.buildActivity(BillInfoActivity.class, intent).setup().get();
    }

    private static Dialog more(BillInfoActivity screen, int entry, String text) throws Exception {
        screen.findViewById(R.id.other_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        return text == null ? null : waitFor(() -> JobSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null
                ? ShadowDialog.getLatestDialog() : null);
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
        return JobSteps.first(view, type::isInstance);
    }
}
