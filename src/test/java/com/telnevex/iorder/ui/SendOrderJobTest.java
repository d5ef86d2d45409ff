package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.find;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static com.telnevex.iorder.ui.OrderDishesJobTest.lines;
import static com.telnevex.iorder.ui.OrderDishesJobTest.openOrdering;
import static com.telnevex.iorder.ui.OrderDishesJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;
import com.telnevex.stub.server.SoldOutDishes;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sending the order (SendTakeDishListActivity, UtilSendDishList: ADD_DISHS): the chosen dishes are
 * listed with their cook ways and wait marks, 送单 puts them on the server's bill, clears the
 * local list and goes to the bill screen, which lists them. A refused send keeps the list and
 * shows the server's message; an empty list is refused; a send that gets no reply is sent again
 * with the same Sign, and until then the list can't be changed, also with the cache emptied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SendOrderJobTest {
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
    public void chosenDishesAreSentAndShownOnTheBillRefusedSendsKeepTheList() throws Exception {
        SelectBillDishActivity select = openOrdering(server, "A01");
        String billNo = select.mOpenBillInfo.getBillNO();
        View screen = select.getWindow().getDecorView();
        row(screen, "宫保鸡丁").performClick();
        View detail = waitFor(() -> texts(ShadowDialog.getLatestDialog()).startsWith("[点菜") ? ShadowDialog.getLatestDialog() : null)
                .getWindow().getDecorView();
        tap(detail, "大份");
        tap(detail, "微辣");
        tap(detail, "等叫");
        click(detail, "确定");
        tap(select.findViewById(R.id.dish_category_list), "凉菜");
        row(screen, "拍黄瓜").findViewById(R.id.add_btn_zero).performClick();
        row(screen, "拍黄瓜").findViewById(R.id.add_btn).performClick();

        SendTakeDishListActivity send = chosenList(select);
        View list = send.getWindow().getDecorView();
        waitFor(() -> texts(list).contains("拍黄瓜"));
        // The cook way shows as its code drawn over by its name (TakeDishRemark's image spans).
        assertTrue(texts(list), texts(list).contains("宫保鸡丁, 001, 58, /大份, ￥55, 等叫, 58"));
        assertTrue(texts(list), texts(list).contains("拍黄瓜, 12, /碟, ￥10, 24, -, 2"));
        send.findViewById(R.id.send_dish_list_btn).performClick();

        Intent billScreen = waitFor(() -> shadowOf(send).getNextStartedActivity());
        assertEquals(BillInfoActivity.class.getName(), billScreen.getComponent().getClassName());
        assertEquals("[]", lines(billNo).toString());
        JsonObject bill = OpenTableAndBill.bill(server.getState(), billNo);
        assertEquals("82.00", RestaurantState.str(bill, "XFJE"));
        JsonObject gongbao = bill.getAsJsonArray("dishes").get(0).getAsJsonObject();
        assertEquals("宫保鸡丁 大份 58 1 微辣 1", String.join(" ", RestaurantState.str(gongbao, "ZWCM"), RestaurantState.str(gongbao, "DW"),
                RestaurantState.str(gongbao, "SJDJ").replace(".00", ""), RestaurantState.str(gongbao, "DCS"),
                RestaurantState.str(gongbao, "YQ"), RestaurantState.str(gongbao, "ZZBJ")));
        BillInfoActivity billActivity = Robolectric.buildActivity(BillInfoActivity.class, billScreen).setup().get();
        waitFor(() -> texts(billActivity.getWindow().getDecorView()).contains("拍黄瓜"));
        assertTrue(texts(billActivity.getWindow().getDecorView()).contains("宫保鸡丁"));

        // Nothing chosen now: the server refuses the empty order.
        SendTakeDishListActivity empty = chosenList(select);
        empty.findViewById(R.id.send_dish_list_btn).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("没有要送的菜品"));

        // Sold out on the server after it was chosen: refused with the server's message, kept.
        row(screen, "拍黄瓜").findViewById(R.id.add_btn_zero).performClick();
        JsonObject soldOut = new JsonObject();
        soldOut.addProperty("BH", "0201");
        soldOut.addProperty("SL", "0");
        soldOut.addProperty("SGGQ", "1");
        SoldOutDishes.soldOut(server.getState()).add(soldOut);
        SendTakeDishListActivity again = chosenList(select);
        waitFor(() -> texts(again.getWindow().getDecorView()).contains("拍黄瓜"));
        again.findViewById(R.id.send_dish_list_btn).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("拍黄瓜已沽清"));
        assertEquals("[拍黄瓜 碟 1 12]", lines(billNo).toString());
        assertEquals(2, bill.getAsJsonArray("dishes").size());

        // No reply (the server is down): the list stays and the resend carries the same Sign.
        SoldOutDishes.soldOut(server.getState()).remove(soldOut);
        int port = server.getPort();
        server.stop();
        ShadowDialog.reset();
        again.findViewById(R.id.send_dish_list_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !texts(ShadowDialog.getLatestDialog()).contains("送单中"));
        // The Sign is kept, and until it is answered the bill's chosen dishes can't be changed.
        assertTrue(TakeDishManager.checkAndAlertLastSendSign(billNo));
        String sign = TakeDishManager.getReqId(billNo);
        assertEquals("[拍黄瓜 碟 1 12]", lines(billNo).toString());
        // Also with the cache emptied as on a restart: taking one off is refused, the row and the Sign stay.
        TakeDishManager.clearAllCache();
        TakeDishManager.modLastDishByDishNO(billNo, "0201", BigDecimal.ONE);
        assertEquals("[拍黄瓜 碟 1 12]", lines(billNo).toString());
        assertEquals(sign, TakeDishManager.getReqId(billNo));
        RestaurantState state = server.getState();
        server = new RestaurantServer(state);
        server.listen("127.0.0.1", port);
        again.findViewById(R.id.send_dish_list_btn).performClick();
        waitFor(() -> bill.getAsJsonArray("dishes").size() == 3);
        JsonArray signs = state.data.getAsJsonArray("addDishSigns");
        assertEquals(sign, signs.get(signs.size() - 1).getAsString());
    }

    /** 已选 on the ordering screen: the list of chosen dishes to send. */
    private static SendTakeDishListActivity chosenList(SelectBillDishActivity select) throws Exception {
        select.findViewById(R.id.send_dish_list_btn).performClick();
        Intent intent = waitFor(() -> shadowOf(select).getNextStartedActivity());
        return Robolectric.buildActivity(SendTakeDishListActivity.class, intent).setup().get();
    }
}
