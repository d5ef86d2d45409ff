package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.LoginJobTest.click;
import static com.telnevex.iorder.ui.LoginJobTest.texts;
import static com.telnevex.iorder.ui.LoginJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.OpenTableAndBill;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tapping a table in the table list: an idle table opens OpenTableDialog, OPEN_TABLE makes a bill
 * on the server and the empty bill goes to ordering; an open table with one bill goes to that bill.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenTableJobTest {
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
    public void openIdleTableThenTapOpenTable() throws Exception {
        MainActivity main = loginToTableList();
        RestaurantState state = server.getState();

        main.onDishTableSelected(DishTable.findByBH("A01"), tableState("A01", "1"));
        Dialog open = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("A01开台") ? ShadowDialog.getLatestDialog() : null);
        EditText people = open.findViewById(R.id.people_number);
        people.setText("0");
        open.findViewById(R.id.open_table_btn).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("请输入大于零的人数"));
        people.setText("2");
        open.findViewById(R.id.open_table_btn).performClick();

        Intent ordering = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(SelectBillDishActivity.class.getName(), ordering.getComponent().getClassName());
        JsonObject bill = OpenTableAndBill.bills(state).get(0).getAsJsonObject();
        assertEquals("2", RestaurantState.str(bill, "RS"));
        assertEquals("3", RestaurantState.str(state.find("tables", "BH", "A01"), "ZT"));
        OpenBillInfo info = ordering.getParcelableExtra("open_bill_info");
        assertEquals(RestaurantState.str(bill, "BH"), info.billNO);

        // A bill with a dish on V01: tapping the open table goes to the bill screen.
        JsonObject other = OpenTableAndBill.open(state, "V01", "6", "王经理", null, null, null, null, null);
        JsonObject dish = new JsonObject();
        dish.addProperty("BH", "1");
        dish.addProperty("ZT", "0");
        dish.addProperty("ZWCM", "宫保鸡丁");
        dish.addProperty("CPH", "0101");
        dish.addProperty("DW", "例");
        dish.addProperty("SJDJ", "38.00");
        dish.addProperty("DCS", "1");
        dish.addProperty("TCS", "0");
        dish.addProperty("SCS", "0");
        other.getAsJsonArray("dishes").add(dish);
        main.onDishTableSelected(DishTable.findByBH("V01"), tableState("V01", "3"));
        Intent billScreen = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(BillInfoActivity.class.getName(), billScreen.getComponent().getClassName());
        assertEquals(RestaurantState.str(other, "BH"), ((OpenBillInfo) billScreen.getParcelableExtra("open_bill_info")).billNO);
    }

    /** Logs in as 1001 through the login screen and syncs the catalogue, then opens the table list. */
    private MainActivity loginToTableList() throws Exception {
        ExApplication.get().onServiceAgreementPrivacyPolicyAuth();
        SystemParam shop = new SystemParam();
        shop.HotelName = "小桥家常菜馆";
        ConfigShopManager.onConfigChanged(shop);
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
        ServerAddressUtils.setSettingServerAddress("127.0.0.1");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        ((EditText) login.findViewById(R.id.operator_id)).setText("1001");
        ((EditText) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.login_btn).performClick();
        Intent home = waitFor(() -> shadowOf(login).getNextStartedActivity());
        IOrderHomeActivity homeActivity = Robolectric.buildActivity(IOrderHomeActivity.class, home).setup().get();
        waitFor(() -> server.getState().dbIdentifier().equals(DbIdentifierUtils.getCurrentVersion(homeActivity)));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static TableState tableState(String tableNo, String zt) {
        TableState state = new TableState();
        state.TH = tableNo;
        state.ZT = zt;
        return state;
    }
}
