package com.telnevex.iorder.ui;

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
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telnevex.iorder.R;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.handler.SelectATableHandler;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Tapping a table in the table list: an idle table opens OpenTableDialog (a people count of 0 is
 * refused; dining type and salesman go with OPEN_TABLE), the server makes a bill and the empty bill
 * goes to ordering; a table with two bills shows the chooser, whose 新建账单 opens another bill with a
 * connected table (BILL_ADD_UNION_TABLE); an open table with one bill goes to that bill.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenTableJobTest {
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
    public void openIdleTableThenTapOpenTable() throws Exception {
        MainActivity main = loginToTableList(server);
        RestaurantState state = server.getState();

        tapTable(main, "A01");
        Dialog open = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("A01开台") ? ShadowDialog.getLatestDialog() : null);
        // The dialog shows at a readable width: the people count's hint fits its field.
        EditText people = open.findViewById(R.id.people_number);
        assertTrue(open.getWindow().getDecorView().getWidth() > main.getWindow().getDecorView().getWidth() / 2);
        assertTrue(people.getPaint().measureText(people.getHint().toString())
                <= people.getWidth() - people.getTotalPaddingLeft() - people.getTotalPaddingRight());
        // Dining type from the local reserve types, salesman from the server's list.
        open.findViewById(R.id.dining_type_box).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "宴会");
        waitFor(() -> open.findViewById(R.id.sales_main_box).isShown());
        open.findViewById(R.id.sales_main_box).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "李服务员");
        people.setText("0");
        open.findViewById(R.id.open_table_btn).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("请输入大于零的人数"));
        people.setText("2");
        open.findViewById(R.id.open_table_btn).performClick();

        Intent ordering = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(SelectBillDishActivity.class.getName(), ordering.getComponent().getClassName());
        JsonObject bill = OpenTableAndBill.bills(state).get(0).getAsJsonObject();
        assertEquals("2", RestaurantState.str(bill, "RS"));
        assertEquals("", RestaurantState.str(bill, "DTH"));
        assertEquals("宴会", RestaurantState.str(bill, "JCLX"));
        assertEquals("1002", RestaurantState.str(bill, "salesman"));
        assertEquals("3", RestaurantState.str(state.find("tables", "BH", "A01"), "ZT"));
        OpenBillInfo info = ordering.getParcelableExtra("open_bill_info");
        assertEquals(RestaurantState.str(bill, "BH"), info.billNO);
        SelectBillDishActivity select = Robolectric.buildActivity(SelectBillDishActivity.class, ordering).setup().get();
        assertTrue(AppStart.texts(select.getWindow().getDecorView()).contains("A01 - 点菜界面"));

        // A second bill on A01: tapping it shows a chooser of both, whose 新建账单 opens the table again.
        JsonObject second = OpenTableAndBill.open(state, "A01", "3", "王经理", null, null, null, null, null);
        tapTable(main, "A01");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("A01A-" + RestaurantState.str(second, "BH")));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("A01  -" + RestaurantState.str(bill, "BH")));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "新建账单");
        Dialog again = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("A01开台") ? ShadowDialog.getLatestDialog() : null);

        // 联台 picks A02 from the table chooser, then opens the bill and connects A02 to it.
        again.findViewById(R.id.connect_table_btn).performClick();
        SelectATableHandler relay = Robolectric.buildActivity(SelectATableHandler.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Intent chooserIntent = shadowOf(relay).getNextStartedActivityForResult().intent;
        shadowOf(relay).getNextStartedActivity();
        SelectATableActivity chooser = Robolectric.buildActivity(SelectATableActivity.class, chooserIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        tap(chooser.getWindow().getDecorView(), "A02");
        chooser.findViewById(R.id.confirm_btn).performClick();
        shadowOf(relay).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Intent third = waitFor(() -> shadowOf(main).getNextStartedActivity());
        String thirdNo = ((OpenBillInfo) third.getParcelableExtra("open_bill_info")).billNO;
        assertEquals("[\"A02\"]", OpenTableAndBill.bill(state, thirdNo).get("unionTables").toString());
        assertEquals("3", RestaurantState.str(state.find("tables", "BH", "A02"), "ZT"));

        // A bill with a dish on V01: tapping the open table goes to the bill screen.
        JsonObject other = OpenTableAndBill.open(state, "V01", "6", "王经理", null, null, null, null, null);
        OpenTableAndBill.addDish(state, other, "0101", 0, "1", "王经理");
        tapTable(main, "牡丹厅");
        Intent billScreen = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(BillInfoActivity.class.getName(), billScreen.getComponent().getClassName());
        assertEquals(RestaurantState.str(other, "BH"), ((OpenBillInfo) billScreen.getParcelableExtra("open_bill_info")).billNO);
        BillInfoActivity billActivity = Robolectric.buildActivity(BillInfoActivity.class, billScreen).setup().get();
        waitFor(() -> AppStart.texts(billActivity.getWindow().getDecorView()).contains("宫保鸡丁"));
        assertTrue(AppStart.texts(billActivity.getWindow().getDecorView()).contains("牡丹厅 - 已点菜品"));
    }

    /** Taps the table showing that name in the table list, once the list shows it. */
    private static void tapTable(MainActivity main, String name) throws Exception {
        tap(main.getWindow().getDecorView(), name);
    }
}
