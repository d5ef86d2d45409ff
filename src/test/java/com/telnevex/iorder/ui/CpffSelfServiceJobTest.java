package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.R;
import com.telnevex.iorder.VariantTestRunner;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The self-service modes of the tablet. Normal mode on its fixed table: the guest starts ordering,
 * the operator's login authorises opening the table (a wrong password is refused), the guest picks
 * two dishes in the sale grid and sends them, then asks for the bill, which is pre-settled and
 * shows the amount to pay. Balance mode: the guest gives the people count and swipes a member
 * card; an unknown card is refused, the member's card opens the table on it (OPEN_TABLE with
 * VipCardNO); then the guest calls for service, which the server keeps. Hotpot mode: a tap on a
 * dish puts it on my dishes, the next tap's count dialog raises it.
 */
@RunWith(VariantTestRunner.class)
@VariantTestRunner.Variant("com.telnevex.cpff")
@Config(qualifiers = "w1280dp-h800dp-land")
public class CpffSelfServiceJobTest {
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
    public void normalModeOpenOrderSendAndAskForTheBill() throws Exception {
        // the staff's settings: self-service on table A02, opened with operator 1001's authority
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit()
                .putString("cpff_main_show_mode", "self_service_normal")
                .putString("cpff_self_service_table_no", "A02")
                .putString("cpff_self_service_operator", "1001")
                .putString("cpff_self_service_operator_pwd", "1234").apply();
        CpffMainActivity main = CpffSteps.start(server);
        View normal = main.findViewById(R.id.cpff_self_service_mode_normal);
        waitFor(() -> normal.findViewById(R.id.ss_start_dish_btn).isShown());
        normal.findViewById(R.id.ss_start_dish_btn).performClick();
        Dialog auth = waitFor(() -> CpffSteps.dialog("开台"));
        ((LabelEditText) auth.findViewById(R.id.password)).setText("9999");
        auth.findViewById(R.id.login_btn).performClick();
        click(waitFor(() -> CpffSteps.dialog("密码错误")).getWindow().getDecorView(), "确定");
        assertTrue(auth.isShowing());
        ((LabelEditText) auth.findViewById(R.id.password)).setText("1234");
        auth.findViewById(R.id.login_btn).performClick();
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        ActivityController<CpffSelfServiceActivity> orderController = Robolectric.buildActivity(CpffSelfServiceActivity.class, intent).setup();
        CpffSelfServiceActivity order = orderController.get();
        View orderScreen = order.getWindow().getDecorView();
        GridView groups = order.findViewById(R.id.ctg_gridview);
        tap(groups, "凉菜");
        // the picked group's tab reads on a colour of its own
        waitFor(() -> contrast(JobSteps.find(groups, "凉菜")) >= 3 && tabColor(groups, "凉菜") != tabColor(groups, "热菜"));
        press(orderScreen, "拍黄瓜");
        tap(groups, "酒水");
        press(orderScreen, "米饭");
        waitFor(() -> texts(orderScreen).contains("共2项"));
        // the list's footer offers to clear the picks
        waitFor(() -> JobSteps.find(orderScreen, "清空"));
        // the staff hides the prices in the settings meanwhile: back on the screen, the sale
        // grid's page shows its dishes without them
        View dishes = order.findViewById(R.id.scroll_page_view);
        waitFor(() -> JobSteps.find(dishes, "￥2/碗"));
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit()
                .putBoolean("cpff_self_service_hide_product_price", true).apply();
        orderController.pause().resume();
        waitFor(() -> JobSteps.find(dishes, "米饭"));
        assertNull(JobSteps.find(dishes, "￥2/碗"));
        order.findViewById(R.id.confirm_bill_btn).performClick();
        click(waitFor(() -> CpffSteps.dialog("确认下单吗？下单后所选菜品将不能修改。")).getWindow().getDecorView(), "确定");
        click(waitFor(() -> CpffSteps.dialog("点菜成功！")).getWindow().getDecorView(), "确定");
        JsonObject bill = OpenTableAndBill.bill(server.getState(), billNo(server, "A02"));
        assertEquals(2, bill.getAsJsonArray("dishes").size());
        assertEquals("2", RestaurantState.str(bill, "RS"));

        // the guest asks for the bill: pre-settled (PRINT_YJD), then the notify-checkout screen
        order.findViewById(R.id.notify_check_out_btn).performClick();
        click(waitFor(() -> CpffSteps.dialog("确定要通知结帐吗？")).getWindow().getDecorView(), "确定");
        Intent checkout = waitFor(() -> shadowOf(order).getNextStartedActivity());
        assertEquals(CpffSelfServiceNotifyCheckOutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("1", RestaurantState.str(bill, "SFYJ"));
        CpffSelfServiceNotifyCheckOutActivity notify = Robolectric.buildActivity(CpffSelfServiceNotifyCheckOutActivity.class, checkout).setup().get();
        waitFor(() -> texts(notify.getWindow().getDecorView()).contains("请准备好您消费的应付金额14.00元"));
    }

    @Test
    public void balanceModeOpensTheTableByMemberCard() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit()
                .putString("cpff_main_show_mode", "self_service_balance")
                .putString("cpff_self_service_table_no", "A01")
                .putString("cpff_self_service_operator", "1001")
                .putString("cpff_self_service_operator_pwd", "1234").apply();
        CpffMainActivity main = CpffSteps.start(server);
        View balance = main.findViewById(R.id.cpff_self_service_mode_balance);
        waitFor(() -> balance.findViewById(R.id.ss_start_dish_btn).isShown());
        balance.findViewById(R.id.ss_start_dish_btn).performClick();

        Intent count = waitFor(() -> shadowOf(main).getNextStartedActivity());
        CpffSelfServicePeopleCountActivity people = Robolectric.buildActivity(CpffSelfServicePeopleCountActivity.class, count).setup().get();
        people.findViewById(R.id.count_4).performClick();
        Intent card = waitFor(() -> shadowOf(people).getNextStartedActivity());
        CpffSelfServiceCustomerCardActivity reader = Robolectric.buildActivity(CpffSelfServiceCustomerCardActivity.class, card).setup().get();

        // an unknown card is refused; the member's card opens the table on it
        swipe(reader, "9999");
        click(waitFor(() -> CpffSteps.dialog("会员卡不存在")).getWindow().getDecorView(), "确定");
        assertNull(billNo(server, "A01"));
        swipe(reader, "8001");
        Intent order = waitFor(() -> shadowOf(reader).getNextStartedActivity());
        assertEquals(CpffSelfServiceActivity.class.getName(), order.getComponent().getClassName());
        JsonObject bill = OpenTableAndBill.bill(server.getState(), billNo(server, "A01"));
        assertEquals("8001", RestaurantState.str(bill, "CZKH"));
        assertEquals("4", RestaurantState.str(bill, "RS"));

        // on the main screen the guest calls for service (REALTIME_CUSTOMER_REQUEST): the server
        // keeps the call
        waitFor(() -> balance.findViewById(R.id.ss_customer_request_btn).isShown());
        balance.findViewById(R.id.ss_customer_request_btn).performClick();
        tap(waitFor(() -> CpffSteps.dialog("请选择")).getWindow().getDecorView(), "加水");
        click(waitFor(() -> CpffSteps.dialog("A01：加水，已通知服务员")).getWindow().getDecorView(), "确定");
        JsonObject call = server.getState().list("customerRequests").get(0).getAsJsonObject();
        assertEquals("A01 加水", RestaurantState.str(call, "TableNo") + " " + RestaurantState.str(call, "Request"));
    }

    @Test
    public void hotpotModePicksADish() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit()
                .putString("cpff_main_show_mode", "hotpot").apply();
        CpffMainActivity main = CpffSteps.start(server);
        View list = main.findViewById(R.id.hot_pot_list);
        waitFor(() -> list.isShown());
        // a tap puts the dish on my dishes; the next asks for its count: 1 + 1 = 2
        pressHotpot(list, "拍黄瓜");
        waitFor(() -> CpffMineDishListHandler.findTakeDishInfo("0201", "02") != null);
        pressHotpot(list, "拍黄瓜");
        Dialog count = waitFor(() -> CpffSteps.dialog("请输入(拍黄瓜)的数量"));
        // a mistyped 3 is deleted, still in the same dialog
        count.findViewById(R.id.key_3).performClick();
        count.findViewById(R.id.key_del).performClick();
        assertTrue(count.isShowing());
        count.findViewById(R.id.key_add).performClick();
        click(count.getWindow().getDecorView(), "确定");
        waitFor(() -> new BigDecimal("2").compareTo(
                CpffMineDishListHandler.findTakeDishInfo("0201", "02").getCount()) == 0);
        waitFor(() -> ((CheckBox) itemOf(list, "拍黄瓜").findViewById(R.id.check_box)).isChecked());
        // picked and unpicked dishes read on their cells, in colours of their own
        assertTrue(contrast(JobSteps.find(list, "拍黄瓜")) >= 3 && contrast(JobSteps.find(list, "米饭")) >= 3);
        assertNotEquals(((TextView) JobSteps.find(list, "拍黄瓜")).getCurrentTextColor(), ((TextView) JobSteps.find(list, "米饭")).getCurrentTextColor());
    }

    /** The contrast of the text view's text on the colour of the nearest background below it. */
    private static double contrast(View text) {
        View view = text;
        while (!(view.getBackground() instanceof ColorDrawable)) {
            view = (View) view.getParent();
        }
        return ColorUtils.calculateContrast(((TextView) text).getCurrentTextColor(), ((ColorDrawable) view.getBackground()).getColor());
    }

    /** The colour of the group tab that shows the text. */
    private static int tabColor(View groups, String text) {
        return ((ColorDrawable) ((View) JobSteps.find(groups, text).getParent()).getBackground()).getColor();
    }

    private static View itemOf(View root, String dish) throws Exception {
        View view = waitFor(() -> JobSteps.find(root, dish));
        while (view.getId() != R.id.item_entity_view) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void pressHotpot(View root, String dish) throws Exception {
        assertTrue(itemOf(root, dish).performClick());
    }

    /** The card reader types the card number and Enter, as a keyboard does. */
    private static void swipe(CpffSelfServiceCustomerCardActivity reader, String number) {
        View input = reader.findViewById(R.id.title);
        for (char c : (number + "\n").toCharArray()) {
            int code = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (c - '0');
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private static String billNo(RestaurantServer server, String table) {
        for (JsonElement e : OpenTableAndBill.bills(server.getState())) {
            if (table.equals(RestaurantState.str(e.getAsJsonObject(), "TH"))) {
                return RestaurantState.str(e.getAsJsonObject(), "BH");
            }
        }
        return null;
    }

    /** Presses the dish's cell in the sale grid (the cell takes the click itself). */
    private static void press(View root, String text) throws Exception {
        View view = waitFor(() -> JobSteps.find(root, text));
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }
}
