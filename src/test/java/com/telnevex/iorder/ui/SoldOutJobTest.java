package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.loginToTableList;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.SoldOutDishes;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Sold-out dishes from the table list's more-menu: the empty list goes on to the add screen, a dish
 * marked 沽清 there (SOLDOUT_DISH) shows as sold out in the list and on the ordering screen, where
 * ordering it is refused; releasing it in the list (CANCEL_SOLDOUT_DISH) lets it be ordered again.
 */
@RunWith(RobolectricTestRunner.class)
public class SoldOutJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
        // The app's sold-out cache is static: start each test as a new process does, with none.
        SoldOutDishListHandler.clearAllCache();
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void markSoldOutOrderRefusedReleaseOrders() throws Exception {
        MainActivity main = loginToTableList(server);

        // More-menu 沽清菜式; the list is empty, so the add screen opens at once.
        main.findViewById(R.id.top_bar_right_more_btn).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("沽清菜式", more.getMenu().findItem(R.id.item_0).getTitle().toString());
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.item_0));
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        SoldOutDishListActivity list = Robolectric.buildActivity(SoldOutDishListActivity.class, listIntent).setup().get();
        Intent addIntent = waitFor(() -> shadowOf(list).getNextStartedActivity());
        SoldOutAddActivity add = Robolectric.buildActivity(SoldOutAddActivity.class, addIntent).setup().get();
        ListView addList = add.findViewById(R.id.dish_list);
        View row = waitFor(() -> rowShowing(addList, "宫保鸡丁"));
        row.findViewById(R.id.sold_out_btn).performClick();
        waitFor(() -> SoldOutDishes.find(server.getState(), "0101") != null);
        waitFor(() -> rowShowing(addList, "宫保鸡丁").findViewById(R.id.cancel_sold_out_btn).getVisibility() == View.VISIBLE);
        add.finish();

        ListView soldOutList = list.findViewById(R.id.list);
        waitFor(() -> rowShowing(soldOutList, "[已售完]宫保鸡丁"));
        // The ordering screen marks what the app's sold-out cache holds.
        waitFor(() -> SoldOutDishListHandler.isSoldOut("0101"));

        // The table's empty bill goes to the ordering screen.
        String billNo = OpenTableAndBill.open(server.getState(), "A01", "2", "王经理", null, null, null, null, null).get("BH").getAsString();
        main.onDishTableSelected(DishTable.findByBH("A01"), tableState("A01", "3"));
        Intent ordering = waitFor(() -> shadowOf(main).getNextStartedActivity());
        SelectBillDishActivity order = Robolectric.buildActivity(SelectBillDishActivity.class, ordering).setup().get();
        ListView dishList = order.findViewById(R.id.dish_list);
        View soldOut = waitFor(() -> rowShowing(dishList, "[已售完]宫保鸡丁"));
        soldOut.findViewById(R.id.add_btn_zero).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("菜品已售完"));
        assertEquals(0, TakeDishManager.getTakeDishInfoList(billNo).size());

        // Released in the list, the dish can be ordered again.
        rowShowing(soldOutList, "[已售完]宫保鸡丁").findViewById(R.id.cancel_sold_out_btn).performClick();
        waitFor(() -> SoldOutDishes.find(server.getState(), "0101") == null);
        waitFor(() -> soldOutList.getAdapter().getCount() == 0);
        View released = waitFor(() -> rowShowing(dishList, "宫保鸡丁"));
        released.findViewById(R.id.add_btn_zero).performClick();
        // Two units and cook ways: the dish's detail dialog comes first.
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("最多选1种做法"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitFor(() -> TakeDishManager.getTakeDishInfoList(billNo).size() == 1);
        assertEquals("0101", TakeDishManager.getTakeDishInfoList(billNo).get(0).getDishNO());
    }

    @Test
    public void limitedDishOrdersUpToItsQuantity() throws Exception {
        MainActivity main = loginToTableList(server);
        SoldOutAddActivity add = Robolectric.buildActivity(SoldOutAddActivity.class).setup().get();
        ListView addList = add.findViewById(R.id.dish_list);
        waitFor(() -> rowShowing(addList, "宫保鸡丁")).findViewById(R.id.sold_out_btn_cnt).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // Left empty or a lone ".", 确定 keeps the input open and sends nothing.
        click(input.getWindow().getDecorView(), "确定");
        assertTrue(input.isShowing());
        editText(input.getWindow().getDecorView()).setText(".");
        click(input.getWindow().getDecorView(), "确定");
        assertTrue(input.isShowing());
        assertEquals(null, SoldOutDishes.find(server.getState(), "0101"));
        editText(input.getWindow().getDecorView()).setText("2");
        click(input.getWindow().getDecorView(), "确定");
        waitFor(() -> SoldOutDishes.find(server.getState(), "0101") != null);
        assertFalse(input.isShowing());
        assertEquals("{\"BH\":\"0101\",\"SL\":\"2\",\"SGGQ\":\"0\"}", SoldOutDishes.find(server.getState(), "0101").toString());
        // The row offers 恢复 (release) with the count left.
        View row = waitFor(() -> "恢复".equals(((TextView) rowShowing(addList, "宫保鸡丁").findViewById(R.id.sold_out_btn)).getText().toString())
                ? rowShowing(addList, "宫保鸡丁") : null);
        assertEquals("2", ((TextView) row.findViewById(R.id.sold_out_btn_cnt_et)).getText().toString());

        String billNo = OpenTableAndBill.open(server.getState(), "A01", "2", "王经理", null, null, null, null, null).get("BH").getAsString();
        main.onDishTableSelected(DishTable.findByBH("A01"), tableState("A01", "3"));
        SelectBillDishActivity order = Robolectric.buildActivity(SelectBillDishActivity.class,
                waitFor(() -> shadowOf(main).getNextStartedActivity())).setup().get();
        ListView dishList = order.findViewById(R.id.dish_list);
        for (int i = 1; i <= 2; i++) {
            waitFor(() -> rowShowing(dishList, "[剩2例]宫保鸡丁")).findViewById(R.id.add_btn).performClick();
            waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("最多选1种做法"));
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
            BigDecimal count = new BigDecimal(i);
            waitFor(() -> count.compareTo(ordered(billNo)) == 0);
        }
        // A third would exceed the 2 left.
        rowShowing(dishList, "[剩2例]宫保鸡丁").findViewById(R.id.add_btn).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("菜品已售完"));
        assertEquals(new BigDecimal(2), ordered(billNo));
    }

    /** How much of the bill's not yet sent dishes is ordered. */
    private static BigDecimal ordered(String billNo) {
        BigDecimal sum = BigDecimal.ZERO;
        for (TakeDishInfo info : TakeDishManager.getTakeDishInfoList(billNo)) {
            sum = sum.add(info.getCount());
        }
        return sum;
    }

    private static EditText editText(View view) {
        return (EditText) JobSteps.first(view, v -> v instanceof EditText);
    }

    /** The list's row whose name reads that (spaces aside), or null. */
    static View rowShowing(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.name);
            if (text != null && name.equals(text.getText().toString().replace(" ", ""))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static TableState tableState(String tableNo, String zt) {
        TableState state = new TableState();
        state.TH = tableNo;
        state.ZT = zt;
        return state;
    }
}
