package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.find;
import static com.telnevex.iorder.ui.JobSteps.findList;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnevex.core.app.ExApplication;
import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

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
 * The table list, from the launcher: login, home, 点菜结算, then the tables of every group drawn
 * with the states that the server holds; a table being cleared is cleared through 清台.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TableListJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh process: no check of an earlier test's app left running, no cached catalogue.
        DbIdentifierUtils.clearAllCache();
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        JobSteps.stop(server);
    }

    @Test
    public void tablesShowServerStatesAndClearingClears() throws Exception {
        // A02 is open for 3 diners, V02 is waiting to be cleared; A03 is out of use in the seed.
        live("A02", "ZT", "3", "RS", "3", "XFJE", "128.00", "KTSJ", "12:05");
        live("V02", "ZT", "4");

        // The shop as the address dialog registers it (LoginJobTest goes through that dialog), its
        // database opened before the launcher runs: opened for the first time by the start's version
        // check while ConfigShopManager.upgrade holds its lock, the two lock each other (see report).
        ExApplication.get().onServiceAgreementPrivacyPolicyAuth();
        SystemParam shop = new SystemParam();
        shop.HotelName = "小桥家常菜馆";
        ConfigShopManager.onConfigChanged(shop);
        DBInterface.getRowCount(DishTable.class);
        ServerAddressUtils.setSettingServerAddress(server.getHost());
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        Intent homeIntent = JobSteps.submitLogin(login, "1234");
        IOrderHomeActivity home = Robolectric.buildActivity(IOrderHomeActivity.class, homeIntent).setup().get();
        // The home screen syncs the catalogue first (its progress dialog holds the screen).
        waitFor(() -> server.getState().dbIdentifier().equals(DbIdentifierUtils.getCurrentVersion(home)));
        home.on_ll_order_and_settlement_click();
        Intent mainIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();

        waitFor(() -> tableCell(main, "芙蓉厅") != null && texts(tableCell(main, "A02")).contains("3人"));
        // Each line of the cell has a size on the screen (h1000dp: the host's stand-in text metrics make every line about 40 px high).
        for (String text : new String[] {"A02", "3人", "￥128.00", "12:05"}) {
            assertNotNull(text, find(tableCell(main, "A02"), text));
        }
        assertNotNull(find(tableCell(main, "A01"), "4座"));
        assertNotNull(tableCell(main, "牡丹厅"));
        assertTrue(texts(main.findViewById(R.id.status_1)).contains("空闲(2)"));
        assertTrue(texts(main.findViewById(R.id.status_2)).contains("开台(1)"));

        // Out of use: refused.
        tableCell(main, "A03").performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("餐台已损坏"));

        // Being cleared: 清台 clears it on the server and on the screen.
        tableCell(main, "芙蓉厅").performClick();
        clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清台");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("清台成功"));
        synchronized (server.getState()) {
            assertEquals("1", RestaurantState.str(server.getState().find("tables", "BH", "V02"), "ZT"));
        }
        waitFor(() -> texts(main.findViewById(R.id.status_1)).contains("空闲(3)"));
    }

    @Test
    public void tablesThatFillThePageExactlyMakeOnePage() throws Exception {
        // 先点菜 and the 5 tables, 3 columns by 2 rows: one full page, and no blank page after it
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putString("table_layout_list", "3x2").apply();
        MainActivity main = JobSteps.loginToTableList(server);
        waitFor(() -> tableCell(main, "A02") != null);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pagers)).getAdapter().getCount());
    }

    /** Sets live fields of a table in the server's state, as the server's own calls change them. */
    private void live(String table, String... fieldsAndValues) {
        synchronized (server.getState()) {
            JsonObject record = server.getState().find("tables", "BH", table);
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                record.addProperty(fieldsAndValues[i], fieldsAndValues[i + 1]);
            }
        }
    }

    /** The clickable table cell whose name shows that text, or null. */
    private static View tableCell(MainActivity main, String name) {
        List<View> cells = new ArrayList<>();
        collectCells(main.getWindow().getDecorView(), cells);
        for (View cell : cells) {
            TextView nameView = cell.findViewById(R.id.name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return cell;
            }
        }
        return null;
    }

    private static void collectCells(View view, List<View> cells) {
        if (view.getTag() instanceof com.telnevex.iorder.ui.fragment.TableGroupFragment.EntityHolder) {
            cells.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectCells(group.getChildAt(i), cells);
            }
        }
    }

    /** Picks the item that shows that text in the dialog's list. */
    private static void clickItem(View root, String text) {
        ListView list = findList(root);
        assertNotNull("no list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                assertTrue(list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i)));
                return;
            }
        }
        throw new AssertionError("no item shows " + text);
    }
}
