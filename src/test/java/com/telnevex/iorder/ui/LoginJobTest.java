/*
 * Runs the first login job against a stub restaurant server on a free loopback port, started
 * before and stopped after the test. The shop is configured and pointed at a port with no
 * listener, then on the login screen: consent, a local refusal of an empty id, a network error,
 * the address set through the gear menu, a wrong password, and a remembered correct login. The
 * home screen then counts as synced once its stored database version equals the server's
 * identifier, and the local tables and home fields are checked against the server's data. A fresh
 * login screen last shows the remembered id and password.
 */
package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.Payment;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.stub.server.RestaurantServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The first job, from the launcher: consent, the server address through the gear menu (the shop's
 * logo shows), a refused and an accepted login, then the home screen with the catalogue synced into
 * the local tables.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private RestaurantServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the test reads it back through getPort().
        server = RestaurantServer.start("127.0.0.1", 0);
    }

    @After
    public void stopServer() throws Exception {
        // The stop first waits for an empty task to finish on the app's serial queue, so work
        // queued by this test is done before the server goes.
        JobSteps.stop(server);
    }

    @Test
    public void consentServerAddressLoginAndSync() throws Exception {
        // A shop configured before, as the address dialog registers it (by the HotelName that the
        // server answers), first pointed at a loopback port where nothing listens. Its stores are
        // named through the app-id provider, which the app registers on consent.
        ExApplication.get().onServiceAgreementPrivacyPolicyAuth();
        SystemParam shop = new SystemParam();
        shop.HotelName = "小桥家常菜馆";
        ConfigShopManager.onConfigChanged(shop);
        // Binding port 0 and closing the socket at once leaves a port that was free a moment ago
        // and now has no listener, so the login at 421 fails with a connection error.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        ServerAddressUtils.setSettingServerAddress("127.0.0.1");
        ServerAddressUtils.saveServerPort(String.valueOf(closedPort));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");

        // The empty id is refused before any request: the dialog is read at once, not through
        // waitFor.
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("员工编号格式错误"));
        ((EditText) login.findViewById(R.id.operator_id)).setText("1001");
        ((EditText) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.login_btn).performClick();
        // waitFor idles the main looper every 20 ms, up to 500 times, until the dialog shows the
        // text.
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("网络错误"));

        login.findViewById(R.id.top_bar_right_more_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not tapped; its listener is called with item_0, the way a tap on that entry
        // would be.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_0));
        View address = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((LabelEditText) address.findViewById(R.id.edit)).setText("127.0.0.1");
        ((LabelEditText) address.findViewById(R.id.edit_port)).setText(String.valueOf(server.getPort()));
        click(address, "确定");
        waitFor(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        // The logo loads after the shop change, so its drawable is polled rather than read once.
        waitFor(() -> ((ImageView) login.findViewById(R.id.img_logo)).getDrawable() != null);

        // The shop's change refreshed the form.
        ((EditText) login.findViewById(R.id.operator_id)).setText("1001");
        ((EditText) login.findViewById(R.id.password)).setText("9999");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("密码错误"));

        ((EditText) login.findViewById(R.id.password)).setText("1234");
        ((CheckBox) login.findViewById(R.id.cb_remember_password)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        Intent home = waitFor(() -> shadowOf(login).getNextStartedActivity());
        // The started intent is only recorded; the home screen is built here from it.
        IOrderHomeActivity homeActivity = Robolectric.buildActivity(IOrderHomeActivity.class, home).setup().get();
        // Sync is done once the app's stored version matches the server's identifier.
        waitFor(() -> server.getState().dbIdentifier().equals(DbIdentifierUtils.getCurrentVersion(homeActivity)));
        // Each count comes from the stub server's catalogue; get(0) at 449 throws if payment 102
        // was not synced.
        assertEquals(5, DBInterface.getRowCount(Dish.class));
        assertEquals(5, DBInterface.getRowCount(DishTable.class));
        assertEquals(2, Dish.findByBH("0101").getDishUnits().size());
        assertEquals(2, DBInterface.readByWhere(Payment.class, "BH=?", "102").get(0).getChildPayments().size());

        // Polled, because the idle count fills in after the screen's own load.
        waitFor(() -> "4".equals(((TextView) homeActivity.findViewById(R.id.tv_idle_count)).getText().toString()));
        assertEquals("小桥家常菜馆", ((TextView) homeActivity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2026-12-17", ((TextView) homeActivity.findViewById(R.id.tv_date)).getText().toString());

        // The next start brings back the remembered id and password.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Polled for the id; the password is read once the id has been filled in.
        waitFor(() -> "1001".equals(((EditText) again.findViewById(R.id.operator_id)).getText().toString()));
        assertEquals("1234", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }
}
