package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.offerUpdate;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.telnevex.app.ConfigShopManager;
import com.telnevex.cloud.CloudClient;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.activity.SendErrorActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.handler.CheckAndSelectIOrderModelHandler;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.view.LabelEditText;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;
import com.telnevex.stub.server.SettingsAndLogs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Phone settings and the app's upkeep: the password changed from the home screen is the one the
 * next login takes; the settings screen stores its switches and the restaurant type sets the
 * quick-dish flags; the logs reach the server and leave the phone; a newer apk/v.xml offers the
 * download, which is fetched and handed to the installer; a second shop keeps its own address
 * and data; a crash is reported to the maker's cloud, and the app then exits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsJobTest {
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
    public void passwordSettingsLogsAndUpdate() throws Exception {
        IOrderHomeActivity home = JobSteps.loginToHome(server);

        // The password, from the home screen's more menu: two different entries are refused.
        Dialog dialog = changePasswordDialog(home);
        ((EditText) dialog.findViewById(R.id.edit)).setText("4321");
        ((EditText) dialog.findViewById(R.id.edit1)).setText("4312");
        click(dialog.getWindow().getDecorView(), "确定");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("两次输入密码不一致"));
        dialog = changePasswordDialog(home);
        ((EditText) dialog.findViewById(R.id.edit)).setText("4321");
        ((EditText) dialog.findViewById(R.id.edit1)).setText("4321");
        click(dialog.getWindow().getDecorView(), "确定");
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("修改成功"));
        assertEquals("4321", RestaurantState.str(server.getState().operator("1001"), "password"));
        assertEquals("4321", SessionHandler.readSession().pwd);
        // The next login takes the new password.
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = again.get();
        JobSteps.submitLogin(login, "4321");
        again.pause().stop().destroy();

        // The restaurant type sets the three quick-dish flags; the settings screen shows and
        // changes them one by one.
        CheckAndSelectIOrderModelHandler.show(home);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "快餐(先点餐后结账)");
        assertTrue(ParamSettingFragment.quickDishIsAutoOpenTable());
        assertFalse(ParamSettingFragment.quickDishSendAndPayBill());
        assertTrue(ParamSettingFragment.quickDishPayBillInBillInfo());
        ParamSettingActivity settings = Robolectric.buildActivity(ParamSettingActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        tap(screen, "快餐送单后结账");
        assertTrue(ParamSettingFragment.quickDishSendAndPayBill());
        tap(screen, "付款完成后结账");
        assertFalse(ParamSettingFragment.isSettleOnPayDone());

        // The log files go to the server (their deletion is checked below, where nothing else logs).
        tap(screen, "发送日志");
        waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject log = SettingsAndLogs.receivedLogs(server.getState()).get(0).getAsJsonObject();
        assertTrue(RestaurantState.str(log, "FileName").startsWith("iorder_log_"));
        assertTrue(RestaurantState.str(log, "Content").contains("send log files"));

        // A newer version on the server offers the download; the installer is fetched and handed on.
        server.getState().object("apkVersions").getAsJsonObject("v").addProperty("versionCode", "210090");
        // Without external storage there is nowhere to put it.
        offerUpdate(home);
        waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("没有SDCard，不能安装下载应用"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The downloader knows the UI thread by the name it has on a device.
        Thread.currentThread().setName("main");
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        offerUpdate(home);
        Intent install = waitFor(() -> shadowOf(home).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(home.getFilesDir(), "download/i.apk");
        assertEquals("placeholder installer of com.telnevex.iorder", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    private static Dialog changePasswordDialog(IOrderHomeActivity home) {
        home.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_change_password));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void secondShopKeepsItsOwnAddressAndData() throws Exception {
        JobSteps.loginToHome(server);
        assertEquals(5, DBInterface.getRowCount(Dish.class));
        RestaurantServer second = RestaurantServer.start("127.0.0.2", 0);
        try {
            second.getState().object("systemParam").addProperty("HotelName", "二号店");
            second.getState().list("dishes").remove(0);
            second.getState().object("logo").addProperty("width", 64);

            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity login = controller.get();
            login.findViewById(R.id.top_bar_right_more_btn).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_0));
            View address = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((LabelEditText) address.findViewById(R.id.edit)).setText("127.0.0.2");
            // A refused try stores the typed address in the current shop; the dialog stays open.
            ((LabelEditText) address.findViewById(R.id.edit_port)).setText("1");
            click(address, "确定");
            waitFor(() -> "127.0.0.2".equals(ServerAddressUtils.getSettingServerAddress()));
            ((LabelEditText) address.findViewById(R.id.edit_port)).setText(String.valueOf(second.getPort()));
            click(address, "确定");
            waitFor(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
            // The login screen shows the new server's logo.
            ImageView logo = login.findViewById(R.id.img_logo);
            waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64);
            assertEquals("二号店", ConfigShopManager.currentShop().getShopName());
            assertEquals(2, ConfigShopManager.getShops().size());

            Intent homeIntent = JobSteps.submitLogin(login, "1234");
            IOrderHomeActivity home = Robolectric.buildActivity(IOrderHomeActivity.class, homeIntent).setup().get();
            waitFor(() -> DBInterface.getRowCount(Dish.class) == 4);

            // Back to the first shop from the login screen's shop list.
            login.findViewById(R.id.tv_shop_name).performClick();
            PopupWindow shops = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            tap(shops.getContentView(), "小桥家常菜馆");
            assertEquals("小桥家常菜馆", ConfigShopManager.currentShop().getShopName());
            assertEquals("127.0.0.1", ServerAddressUtils.getSettingServerAddress());
            assertEquals(String.valueOf(server.getPort()), ServerAddressUtils.getServerPort());
            assertEquals(5, DBInterface.getRowCount(Dish.class));
            // and logs in on its own server
            JobSteps.submitLogin(login, "1234");
            controller.pause().stop().destroy();
        } finally {
            second.stop();
        }
    }

    @Test
    public void logsStayWhenTheServerRefusesThem() throws Exception {
        File dir = new File(ExApplication.get().getFilesDir(), "logs-to-send");
        dir.mkdirs();
        Files.write(new File(dir, "iorder_log_a.log").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "iorder_log_b.log").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        ServerAddressUtils.setSettingServerAddress("127.0.0.1");
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
        Session session = new Session();
        session.operatorID = "1001";
        session.usrName = "王经理";
        session.pwd = "0000";
        SessionHandler.storeSession(session);

        HttpAccess.sendLogs(dir);
        assertEquals(2, dir.list().length);
        assertEquals(0, SettingsAndLogs.receivedLogs(server.getState()).size());

        session.pwd = "1234";
        SessionHandler.storeSession(session);
        HttpAccess.sendLogs(dir);
        assertEquals(0, dir.list().length);
        assertEquals(2, SettingsAndLogs.receivedLogs(server.getState()).size());
    }

    @Test
    public void crashIsReportedToTheCloud() throws Exception {
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        Intent report = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(SendErrorActivity.class.getName(), report.getComponent().getClassName());
        SendErrorActivity activity = Robolectric.buildActivity(SendErrorActivity.class, report).setup().get();
        // the send ends in the exit screen (a crash of an earlier test's thread may start another report first)
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && ExitActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Map<String, String> kept = CloudClient.RECEIVED_ERRORS.get(CloudClient.RECEIVED_ERRORS.size() - 1);
        assertTrue(kept.get("content").contains("java.lang.IllegalStateException: boom"));
    }
}
