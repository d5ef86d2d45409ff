package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.find;
import static com.telnevex.iorder.ui.JobSteps.loginToHome;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.OrderingAndSending;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;
import com.telnevex.stub.server.SoldOutDishes;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ordering on a new bill (SelectBillDishActivity): a dish found by its group, one found by its
 * pinyin initials and taken in another unit with a cook way, and a set meal whose dishes are
 * confirmed one by one; the selected lines are kept in TakeDishInfo with their quantities and
 * prices. A sold-out dish is refused while the server's SoldoutDishNotAllowOrder is on, a limited
 * one no further than what is left; the table's promotion price (GET_PROMOTION_PRICE) wins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OrderDishesJobTest {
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
    public void orderByGroupByPinyinWithUnitCookWayAndSetMeal() throws Exception {
        RestaurantState state = server.getState();
        SoldOutDishes.soldOut(state).add(soldOut("0102", "0", "1"));
        SoldOutDishes.soldOut(state).add(soldOut("0301", "1", "0"));
        JsonObject promotion = new JsonObject();
        promotion.addProperty("TableNumber", "A01");
        promotion.addProperty("PromotionName", "啤酒特价");
        promotion.addProperty("DishNumber", "0301");
        promotion.addProperty("DishUnit", "瓶");
        promotion.addProperty("OriginPrice", "10.00");
        promotion.addProperty("Price", "8.00");
        OrderingAndSending.promotions(state).add(promotion);
        // The set meal group holds 12 set meals: 双人套餐 (T01) first, then 11 copies under other numbers and names.
        for (int i = 21; i <= 31; i++) {
            JsonObject copy = state.find("packages", "BH", "T01").deepCopy();
            copy.addProperty("BH", "T" + i);
            copy.addProperty("MC", "套餐" + i);
            state.list("packages").add(copy);
        }
        SelectBillDishActivity select = openOrdering(server, "A01");
        String billNo = select.mOpenBillInfo.getBillNO();
        View screen = select.getWindow().getDecorView();

        // 凉菜 from the group list, added with + (one unit, no cook way: no dialog).
        tap(select.findViewById(R.id.dish_category_list), "凉菜");
        // Its row shows the name, unit price and + (find: with a size on the screen), then - once taken;
        // the dish list has most of the height (the empty set meal box takes none).
        View cucumber = row(screen, "拍黄瓜");
        for (String text : new String[] {" 拍黄瓜", "12", "/碟", "+"}) {
            assertNotNull(text, find(cucumber, text));
        }
        assertTrue(select.findViewById(R.id.dish_list).getHeight() > screen.getHeight() / 2);
        cucumber.findViewById(R.id.add_btn_zero).performClick();
        waitFor(() -> find(row(screen, "拍黄瓜"), "-"));

        // 宫保鸡丁 by its initials, in the unit 大份 with the cook way 微辣.
        select.findViewById(R.id.top_bar_right_more_btn).performClick();
        ((EditText) select.findViewById(R.id.search_text)).setText("gbjd");
        waitFor(() -> find(select.findViewById(R.id.search_bar_container), " 宫保鸡丁"));
        row(select.findViewById(R.id.search_bar_container), "宫保鸡丁").findViewById(R.id.add_btn_zero).performClick();
        View detail = waitFor(() -> texts(ShadowDialog.getLatestDialog()).startsWith("[点菜") ? ShadowDialog.getLatestDialog() : null)
                .getWindow().getDecorView();
        tap(detail, "大份");
        tap(detail, "微辣");
        assertTrue(texts(detail).contains("￥58"));
        click(detail, "确定");
        select.findViewById(R.id.search_done_btn).performClick();

        // The set meal group (the packages' TCLB), then 双人套餐: its dish with cook ways is confirmed.
        ExpandableListView groups = select.findViewById(R.id.dish_category_list);
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 3));
        groups.performItemClick(groups.getChildAt(flat - groups.getFirstVisiblePosition()), flat, flat);
        View setMeal = row(screen, "双人套餐");
        // The group list and the set meal list share the height and scroll; 套餐 and the bottom bar stay on the screen.
        ListView setMeals = select.findViewById(R.id.tc_list);
        assertTrue(groups.getHeight() > 0 && setMeals.getHeight() > 0 && setMeals.getLastVisiblePosition() < 11);
        for (int id : new int[] {R.id.tc_btn, R.id.bottom_bar_container}) {
            View bar = select.findViewById(id);
            int[] at = new int[2];
            bar.getLocationInWindow(at);
            assertTrue(bar.getHeight() > 0 && at[1] + bar.getHeight() <= screen.getHeight());
        }
        setMeal.performClick();
        View confirm = waitFor(() -> texts(ShadowDialog.getLatestDialog()).startsWith("[确认宫保鸡丁菜品") ? ShadowDialog.getLatestDialog() : null)
                .getWindow().getDecorView();
        click(confirm, "确定");

        waitFor(() -> texts(screen).contains("共：124元，6种菜"));
        assertEquals("[拍黄瓜 碟 1 12,"
                        + " 宫保鸡丁 大份 1 58 001,"
                        + " 双人套餐 套 1 0 T01, 拍黄瓜 碟 1 12 T01, 米饭 碗 2 2 T01, 宫保鸡丁 例 1 38 T01]",
                lines(billNo).toString());

        // Sold out on the server (SoldoutDishNotAllowOrder is on): refused.
        tap(groups, "热菜");
        waitFor(() -> find(screen, "[已售完] 清蒸鲈鱼"));
        ShadowDialog.reset();
        row(screen, "清蒸鲈鱼").findViewById(R.id.add_btn_zero).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("菜品已售完"));

        // Limited to 1, at the table's promotion price: one is taken, a second is refused.
        tap(groups, "酒水");
        waitFor(() -> find(screen, "[剩1瓶] 青岛啤酒"));
        row(screen, "青岛啤酒").findViewById(R.id.add_btn_zero).performClick();
        View beer = waitFor(() -> texts(ShadowDialog.getLatestDialog()).startsWith("[点菜") ? ShadowDialog.getLatestDialog() : null)
                .getWindow().getDecorView();
        assertTrue(texts(beer), texts(beer).contains("￥8"));
        click(beer, "确定");
        waitFor(() -> texts(screen).contains("共：132元，7种菜"));
        ShadowDialog.reset();
        row(screen, "青岛啤酒").findViewById(R.id.add_btn).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("菜品已售完"));
        assertEquals("青岛啤酒 瓶 1 8", lines(billNo).get(6));
        assertEquals(7, lines(billNo).size());
    }

    private static JsonObject soldOut(String dishNo, String left, String soldOut) {
        JsonObject record = new JsonObject();
        record.addProperty("BH", dishNo);
        record.addProperty("SL", left);
        record.addProperty("SGGQ", soldOut);
        return record;
    }

    /** Logs in, opens a bill for 2 on the table in the server stand-in and goes to ordering on it. */
    static SelectBillDishActivity openOrdering(RestaurantServer server, String tableNo) throws Exception {
        IOrderHomeActivity home = loginToHome(server);
        JsonObject bill = OpenTableAndBill.open(server.getState(), tableNo, "2", "王经理", null, null, null, null, null);
        SelectBillDishActivity.into(home, OpenBillInfo.create(tableNo, RestaurantState.str(bill, "TMC"),
                RestaurantState.str(bill, "BH"), "2", null, null, ""), false);
        Intent intent = waitFor(() -> shadowOf(home).getNextStartedActivity());
        return Robolectric.buildActivity(SelectBillDishActivity.class, intent).setup().get();
    }

    /** The dish row (or set meal row) whose name ends with the text, once it is shown. */
    static View row(View root, String name) throws Exception {
        View view = waitFor(() -> named(root, name));
        while (view.getId() != R.id.select_dish_list_entity && view.getId() != R.id.list_entity) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View named(View view, String name) {
        return JobSteps.first(view, v -> v instanceof TextView && v.isShown() && (((TextView) v).getText().toString().endsWith(" " + name)
                || ((TextView) v).getText().toString().equals(name)));
    }

    /** The bill's selected lines as "name unit count price cookWay PackagesID", in the order added. */
    static List<String> lines(String billNo) {
        List<String> lines = new ArrayList<>();
        for (TakeDishInfo t : DBInterface.readByWhere(TakeDishInfo.class, "billNO=? ORDER BY id", billNo)) {
            lines.add((t.name + " " + t.unitStr + " " + t.count.stripTrailingZeros().toPlainString() + " "
                    + t.price.stripTrailingZeros().toPlainString() + " " + t.cookWay + " " + t.PackagesID).trim().replaceAll(" +", " "));
        }
        return lines;
    }
}
