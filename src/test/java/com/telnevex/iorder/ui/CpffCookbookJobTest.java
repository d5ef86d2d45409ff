package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.find;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.VariantTestRunner;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.iorder.ui.handler.CpffBillDishListHandlerPageGrid;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The self-service tablet's electronic cookbook: from the launcher (permissions, splash, server
 * address, catalogue), a guest browses a dish group, puts two dishes on "my dishes", picks a table
 * and sends them (a wrong password in the send dialog is refused); the server's bill holds them. On
 * the next start a tap on a dish's picture shows it in the picture dialog.
 */
@RunWith(VariantTestRunner.class)
@VariantTestRunner.Variant("com.telnevex.cpff")
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CpffCookbookJobTest {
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
    public void browseAddTwoDishesPickATableAndSend() throws Exception {
        CpffMainActivity main = CpffSteps.start(server);
        View screen = main.getWindow().getDecorView();
        tap(screen, "凉菜");
        waitFor(() -> "凉菜".equals(((TextView) main.findViewById(R.id.title)).getText().toString()));
        // the cell shows the dish's price and member price; the page's cells without a dish show nothing
        CpffBillDishListHandlerPageGrid.EntityHolder cell = cell(screen, "拍黄瓜");
        waitFor(() -> cell.tv_price.getGlobalVisibleRect(new Rect()) && cell.tv_price_vip.getGlobalVisibleRect(new Rect()));
        View page = (View) ((View) cell.container.getParent()).getParent().getParent();
        assertFalse(((CpffBillDishListHandlerPageGrid.PageHolder) page.getTag()).entities.get(1).image.isShown());
        // its box shows at a size to see and tap
        assertTrue(cell.check_box.getWidth() >= 24 * main.getResources().getDisplayMetrics().density);
        check(screen, "拍黄瓜");
        // a dish with cook ways opens the detail dialog first
        tap(screen, "热菜");
        check(screen, "宫保鸡丁");
        waitFor(() -> CpffSteps.dialog("点菜")).findViewById(R.id.ok_btn).performClick();
        waitFor(() -> "2".equals(((TextView) main.findViewById(R.id.mine_dish_count_tip)).getText().toString()));
        main.findViewById(R.id.mine_dish_list_btn).performClick();
        Intent mine = waitFor(() -> shadowOf(main).getNextStartedActivity());
        CpffMineDishListActivity list = Robolectric.buildActivity(CpffMineDishListActivity.class, mine).setup().get();
        View mineScreen = list.getWindow().getDecorView();
        waitFor(() -> texts(mineScreen).contains("合计：共50元，2种菜。"));
        // the order's total price is the 50 yuan shown (12 + 38), not its count of 2 dishes
        assertEquals("50", CpffMineDishListHandler.getTotalPrice().stripTrailingZeros().toPlainString());
        // each row reads as one line: name, count, amount and its buttons
        assertEquals(find(mineScreen, "宫保鸡丁").getTop(), find(mineScreen, "38元").getTop());
        list.findViewById(R.id.send_dish_list_btn).performClick();
        Intent select = waitFor(() -> shadowOf(list).getNextStartedActivity());
        ActivityController<CpffSelectATableActivity> c = Robolectric.buildActivity(CpffSelectATableActivity.class, select).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> texts(c.get().getWindow().getDecorView()).contains("A01"));
        tap(c.get().getWindow().getDecorView(), "A01");
        shadowOf(list).receiveResult(select, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        Dialog people = waitFor(() -> CpffSteps.dialog("请输入就餐人数"));
        people.findViewById(R.id.key_confirm).performClick();
        // the send dialog takes any password; the server refuses a wrong one and opens no table
        confirmAndLogIn("9999");
        click(waitFor(() -> CpffSteps.dialog("密码错误")).getWindow().getDecorView(), "确定");
        assertNull(openBill(server.getState(), "A01"));
        // the table and people count given are kept, so the next send asks only the login
        list.findViewById(R.id.send_dish_list_btn).performClick();
        confirmAndLogIn("1234");
        // the table is opened for the guest (OPEN_TABLE), then the dishes go to its bill
        click(waitFor(() -> CpffSteps.dialog("点菜成功！")).getWindow().getDecorView(), "确定");
        JsonObject bill = openBill(server.getState(), "A01");
        assertEquals("1", RestaurantState.str(bill, "RS"));
        List<String> sent = new ArrayList<>();
        for (JsonElement e : bill.getAsJsonArray("dishes")) {
            sent.add(RestaurantState.str(e.getAsJsonObject(), "ZWCM") + " " + RestaurantState.str(e.getAsJsonObject(), "DCS"));
        }
        Collections.sort(sent);
        assertEquals("[宫保鸡丁 1, 拍黄瓜 1]", sent.toString());
        // my dishes are empty again
        waitFor(() -> list.isFinishing());
        assertFalse(CpffMineDishListHandler.hasDish());
        // on the next start a tap on a dish's picture shows it large beside its details
        View next = Robolectric.buildActivity(CpffMainActivity.class).setup().get().getWindow().getDecorView();
        ((View) cell(next, "宫保鸡丁").image.getParent()).performClick();
        Dialog picture = waitFor(() -> CpffSteps.dialog("上一个"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // (the picture loader hands its pictures over after a delay on the clock)
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shownPicture(picture.getWindow().getDecorView());
        });
    }

    /** Confirms the send and gives operator 1001 with that password in the send dialog. */
    private static void confirmAndLogIn(String password) throws Exception {
        click(waitFor(() -> CpffSteps.dialog("您确定要发送下单吗？")).getWindow().getDecorView(), "确定");
        Dialog login = waitFor(() -> CpffSteps.dialog("确定送单"));
        ((LabelEditText) login.findViewById(R.id.operator_id)).setText("1001");
        ((LabelEditText) login.findViewById(R.id.password)).setText(password);
        click(login.getWindow().getDecorView(), "确定送单");
    }

    private static JsonObject openBill(RestaurantState state, String table) {
        for (JsonElement e : OpenTableAndBill.bills(state)) {
            if (table.equals(RestaurantState.str(e.getAsJsonObject(), "TH"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The cookbook page's cell that shows the dish. */
    private static CpffBillDishListHandlerPageGrid.EntityHolder cell(View screen, String dish) throws Exception {
        View view = waitFor(() -> find(screen, dish));
        while (!(view.getTag() instanceof CpffBillDishListHandlerPageGrid.EntityHolder)) {
            view = (View) view.getParent();
        }
        return (CpffBillDishListHandlerPageGrid.EntityHolder) view.getTag();
    }

    /** Whether a picture of the picture dialog's slider is on the screen. */
    private static boolean shownPicture(View view) {
        return JobSteps.first(view, v -> v.getId() == R.id.daimajia_slider_image
                && ((ImageView) v).getDrawable() != null && v.isShown() && v.getGlobalVisibleRect(new Rect())) != null;
    }

    /** Ticks the dish's box in the cookbook page. */
    private static void check(View screen, String dish) throws Exception {
        assertTrue(cell(screen, dish).ll_check_box.performClick());
    }
}
