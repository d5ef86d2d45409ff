package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.find;
import static com.telnevex.iorder.ui.JobSteps.loginToHome;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.Reservations;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reservations: from the home screen's 预订 tile, a tap on a free table reserves it; the detail
 * adds a second table, the guest and sends the booking SMS; the list of the day and section shows
 * both tables booked (the next day none); the reservation is updated, given reserved dishes and a
 * cash deposit; at the table list the booked table shows its booking and arrival opens it with the
 * reserved dish; another reservation is cancelled with a reason. A reservation without a table or
 * a telephone is refused, and a deposit by card waits on the outside payment link until it is
 * cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobTest {
    private RestaurantServer server;
    private RestaurantState state;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
        state = server.getState();
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void reserveTwoTablesUpdateDishesDepositArriveAndCancel() throws Exception {
        IOrderReserveMainActivity main = openReservations();
        View list = main.getWindow().getDecorView();

        // A free table: the app holds it at once (a locked table, no guest yet) and opens the detail.
        IOrderReserveDetailActivity detail = openDetail(main, "A01");
        JsonObject reserve = Reservations.reserve(state, "1");
        assertEquals("0", RestaurantState.str(reserve, "customer_num"));
        pickTables(detail, "A02");
        waitFor(() -> reserve.getAsJsonArray("tables").size() == 2);
        fill(detail, "13712345678", "赵六", "6");
        // The guest's gender, scrolled to as a user would.
        View gender = detail.findViewById(R.id.radio_gender);
        gender.requestRectangleOnScreen(new Rect(0, 0, gender.getWidth(), gender.getHeight()), true);
        waitFor(() -> find(detail.getWindow().getDecorView(), "女")).performClick();
        tap(detail.getWindow().getDecorView(), "确认并发短信");
        waitFor(detail::isFinishing);
        assertEquals("[\"A01\",\"A02\"]", reserve.get("tables").toString());
        assertEquals("赵六", RestaurantState.str(reserve, "customer_name"));
        assertEquals("女", RestaurantState.str(reserve, "customer_sex"));
        assertEquals("13712345678", RestaurantState.str(Reservations.sms(state).get(0).getAsJsonObject(), "telephone"));

        // Back on the list of today's section: both tables show the booking.
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK,
                shadowOf(detail).getResultIntent());
        waitFor(() -> later(600) && texts(list).contains("已预订 6人"));
        // The next day has no booking; the arrow back shows today's again.
        main.findViewById(R.id.btn_date_arrow_right).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        waitFor(() -> later(600) && texts(list).contains(day) && !texts(list).contains("已预订"));
        main.findViewById(R.id.btn_date_arrow_left).performClick();
        waitFor(() -> later(600) && texts(list).contains("已预订 6人"));

        // Updated: two more guests; reserved dishes picked on the ordering screen.
        IOrderReserveDetailActivity again = openDetail(main, "A01");
        ((EditText) again.findViewById(R.id.edt_customer_count)).setText("8");
        again.findViewById(R.id.ll_pick_dishes).performClick();
        Intent ordering = waitFor(() -> shadowOf(again).getNextStartedActivity());
        SelectBillDishActivity select = Robolectric.buildActivity(SelectBillDishActivity.class, ordering).setup().get();
        // Two plates of the dish, as the ordering screen records a pick.
        TakeDishInfo pick = TakeDishInfo.convertFromDish(DishListDataHandler.findDishByBH("0201"), "1");
        pick.setCount(new BigDecimal("2"));
        TakeDishManager.addDish(pick);
        tap(select.getWindow().getDecorView(), "保存");
        waitFor(select::isFinishing);
        JsonObject dish = reserve.getAsJsonArray("dishes").get(0).getAsJsonObject();
        assertEquals("拍黄瓜", RestaurantState.str(dish, "DishName"));
        assertEquals("2", RestaurantState.str(dish, "Quantity"));
        shadowOf(again).receiveResult(ordering, Activity.RESULT_OK, null);
        waitFor(() -> texts(again.getWindow().getDecorView()).contains("拍黄瓜"));

        // A cash deposit is paid at once.
        again.findViewById(R.id.fl_deposit_amount).performClick();
        Dialog deposit = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("现金") ? ShadowDialog.getLatestDialog() : null);
        GridView payments = deposit.findViewById(R.id.gv_payments);
        payments.performItemClick(payments.getChildAt(0), 0, 0);
        ((EditText) deposit.findViewById(R.id.et_amount)).setText("200");
        deposit.findViewById(R.id.btn_pay_btn).performClick();
        waitFor(() -> !deposit.isShowing());
        waitFor(() -> texts(again.getWindow().getDecorView()).contains("￥200"));
        assertEquals("200.00", RestaurantState.str(reserve, "deposit_amount"));
        tap(again.getWindow().getDecorView(), "保存预订信息");
        waitFor(again::isFinishing);
        assertEquals("8", RestaurantState.str(reserve, "customer_num"));

        // At the table list the booked table shows its booking; arrival opens it with the reserved dish.
        MainActivity tables = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(tables.getWindow().getDecorView(), "A01");
        Intent booking = waitFor(() -> shadowOf(tables).getNextStartedActivity());
        PrebookInfoActivity prebook = Robolectric.buildActivity(PrebookInfoActivity.class, booking).setup().get();
        View card = prebook.getWindow().getDecorView();
        assertTrue(texts(card), AppStart.texts(card).containsAll(Arrays.asList("赵六", "13712345678", "8人，共2席", "A01/A02", "总计：24元")));
        prebook.findViewById(R.id.dd_yd_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm).contains("确定为预订人：赵六"));
        click(confirm.getWindow().getDecorView(), "确定");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("已到店开台"));
        assertEquals("3", RestaurantState.str(state.find("tables", "BH", "A01"), "ZT"));
        JsonObject bill = OpenTableAndBill.bills(state).get(0).getAsJsonObject();
        assertEquals("A01", RestaurantState.str(bill, "TH"));
        assertEquals("8", RestaurantState.str(bill, "RS"));
        assertEquals("2", RestaurantState.str(bill.getAsJsonArray("dishes").get(0).getAsJsonObject(), "DCS"));
        assertEquals("arrived", RestaurantState.str(reserve, "status"));

        // Another reservation, cancelled with a reason.
        ((RecyclerView) main.findViewById(R.id.recycler_table_group)).scrollToPosition(1);
        IOrderReserveDetailActivity other = openDetail(main, "牡丹厅");
        fill(other, "13900000001", "张三", "10");
        tap(other.getWindow().getDecorView(), "取消预订");
        Dialog reasons = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("客人取消") ? ShadowDialog.getLatestDialog() : null);
        tap(reasons.getWindow().getDecorView(), "客人取消");
        reasons.findViewById(R.id.btn_confirm).performClick();
        waitFor(other::isFinishing);
        JsonObject cancelled = Reservations.reserve(state, "2");
        assertEquals("cancelled", RestaurantState.str(cancelled, "status"));
        assertEquals("客人取消 ", RestaurantState.str(cancelled, "cancel_reason"));
    }

    @Test
    public void reservationWithoutTableOrTelephoneIsRefusedAndCardDepositWaitsForPayment() throws Exception {
        IOrderReserveMainActivity main = openReservations();
        IOrderReserveDetailActivity detail = openDetail(main, "A01");
        JsonObject reserve = Reservations.reserve(state, "1");

        // The table taken off: the server keeps the reservation on A01, and locking needs a table.
        pickTables(detail, "A01");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("请选择预订桌台"));
        assertEquals("[\"A01\"]", reserve.get("tables").toString());
        detail.findViewById(R.id.btn_lock_table).performClick();
        assertEquals("未选择桌台", ShadowToast.getTextOfLatestToast());

        // A guest with no telephone is not booked.
        pickTables(detail, "A02");
        waitFor(() -> reserve.getAsJsonArray("tables").size() == 1 && "A02".equals(reserve.getAsJsonArray("tables").get(0).getAsString()));
        fill(detail, "", "赵六", "6");
        tap(detail.getWindow().getDecorView(), "预订");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("请输入客户联系电话"));
        assertEquals("0", RestaurantState.str(reserve, "customer_num"));
        assertTrue(!detail.isFinishing());

        // A deposit by card goes through the outside payment link, which stays unpaid here: the
        // dialog shows the link's code until the payment is cancelled.
        fill(detail, "13712345678", "赵六", "6");
        detail.findViewById(R.id.fl_deposit_amount).performClick();
        Dialog deposit = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("银行卡") ? ShadowDialog.getLatestDialog() : null);
        GridView payments = deposit.findViewById(R.id.gv_payments);
        payments.performItemClick(payments.getChildAt(1), 1, 1);
        ((EditText) deposit.findViewById(R.id.et_amount)).setText("100");
        deposit.findViewById(R.id.btn_pay_btn).performClick();
        waitFor(() -> deposit.findViewById(R.id.ll_btn_paying).getVisibility() == View.VISIBLE);
        assertEquals("5", RestaurantState.str(reserve.getAsJsonObject("deposit"), "status"));
        assertEquals("0", RestaurantState.str(reserve, "deposit_amount"));
        deposit.findViewById(R.id.btn_query_btn).performClick();
        waitFor(() -> "用户支付中".equals(ShadowToast.getTextOfLatestToast()));
        deposit.findViewById(R.id.btn_cancel_btn).performClick();
        waitFor(() -> !deposit.isShowing());
        assertEquals("", RestaurantState.str(reserve, "deposit_no"));
    }

    /** Lets the main looper's clock run on (the list reloads 500 ms after it is asked to). */
    private static boolean later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    private IOrderReserveMainActivity openReservations() throws Exception {
        IOrderHomeActivity home = loginToHome(server);
        home.findViewById(R.id.ll_reserve_info).performClick();
        Intent intent = waitFor(() -> shadowOf(home).getNextStartedActivity());
        IOrderReserveMainActivity main = Robolectric.buildActivity(IOrderReserveMainActivity.class, intent).setup().get();
        // The first visit sends the user to the permission screen once.
        waitFor(() -> shadowOf(main).getNextStartedActivity());
        // The list loads 500 ms later (a load asked for again meanwhile is dropped).
        later(600);
        waitFor(() -> !(ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog()).contains("正在获取预订信息")));
        return main;
    }

    private IOrderReserveDetailActivity openDetail(IOrderReserveMainActivity main, String table) throws Exception {
        tap(main.getWindow().getDecorView(), table);
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        IOrderReserveDetailActivity detail = Robolectric.buildActivity(IOrderReserveDetailActivity.class, intent).setup().get();
        // Loaded: the reservation's number is shown.
        waitFor(() -> ((TextView) detail.findViewById(R.id.tv_reserve_no)).getText().length() > 0);
        return detail;
    }

    /** Adds the tables in the table chooser to those already chosen. */
    private static void pickTables(IOrderReserveDetailActivity detail, String... tables) throws Exception {
        detail.findViewById(R.id.ll_pick_tables).performClick();
        Dialog chooser = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("全选") ? ShadowDialog.getLatestDialog() : null);
        for (String table : tables) {
            find(chooser.getWindow().getDecorView(), table).performClick();
        }
        chooser.findViewById(R.id.fav_check).performClick();
    }

    private static void fill(IOrderReserveDetailActivity detail, String telephone, String name, String people) {
        ((EditText) detail.findViewById(R.id.edt_phone_number)).setText(telephone);
        ((EditText) detail.findViewById(R.id.edt_customer_name)).setText(name);
        ((EditText) detail.findViewById(R.id.edt_customer_count)).setText(people);
    }
}
