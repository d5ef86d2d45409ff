package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.login;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.R;
import com.telnevex.iorder.VariantTestRunner;
import com.telnevex.iorder.call.CallListenService;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.stub.server.Reservations;
import com.telnevex.stub.server.RestaurantServer;
import com.telnevex.stub.server.RestaurantState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The reservations-only program (the variant com.telnevex.booking): the login screen's login lands
 * on the reservation list (the home screen passes straight through, the list syncs the catalogue);
 * the permission screen lists what the program needs with its reasons and opens each setting; a
 * hang-up after a member's call sends the hang-up SMS when the shop enables it; a newer build on
 * the server is downloaded as booking.apk. The permission screen, asked to check, shows each
 * need's state from the app's own checks.
 */
@RunWith(VariantTestRunner.class)
@VariantTestRunner.Variant("com.telnevex.booking")
public class BookingJobTest {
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
    public void bookingStartLandsOnTheReservationListAndAsksForPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.telnevex.booking", app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        server.getState().object("systemParam").addProperty("EnableHangUpSms", "1");
        // The list opens on the meal period of the hour: here 午市 spans the day, whatever the clock says.
        server.getState().list("mealSections").get(0).getAsJsonObject().addProperty("start_time", "00:00");
        server.getState().list("mealSections").get(0).getAsJsonObject().addProperty("end_time", "23:59");

        IOrderHomeActivity home = Robolectric.buildActivity(IOrderHomeActivity.class, login(server)).setup().get();
        Intent forward = waitFor(() -> shadowOf(home).getNextStartedActivity());
        assertEquals(IOrderReserveMainActivity.class.getName(), forward.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(home.isFinishing());
        IOrderReserveMainActivity main = Robolectric.buildActivity(IOrderReserveMainActivity.class, forward).setup().get();
        View list = main.getWindow().getDecorView();
        waitFor(() -> server.getState().dbIdentifier().equals(DbIdentifierUtils.getCurrentVersion(main)));
        waitFor(() -> texts(list).contains("A01") && texts(list).contains("午市"));

        // The first visit opens the permission screen: each need, its reason, and a way to its setting.
        AppPermissionActivity permissions = Robolectric.buildActivity(AppPermissionActivity.class,
                waitFor(() -> shadowOf(main).getNextStartedActivity())).setup().get();
        View screen = permissions.getWindow().getDecorView();
        assertTrue(texts(screen), AppStart.texts(screen).containsAll(Arrays.asList("设置iOrder权限",
                "读取通话记录", "允许通知栏", "允许显示悬浮窗", "允许自启动", "1、", "5、",
                "将读取通话记录权限改成始终允许，客户来电时才能获取手机号来提取资料展示。")));
        scrollTo(permissions, "读取通话记录");
        tap(screen, "读取通话记录");
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        scrollTo(permissions, "读取通话记录");
        tap(screen, "读取通话记录");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(permissions).getNextStartedActivity().getAction());
        scrollTo(permissions, "允许通知栏");
        tap(screen, "允许通知栏");
        Intent notifications = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.telnevex.booking", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        scrollTo(permissions, "允许自启动");
        tap(screen, "允许自启动");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(permissions).getNextStartedActivity().getAction());

        // The call service runs; a member calls and hangs up: the hang-up SMS goes to the caller.
        Intent start = waitFor(() -> shadowOf(app).getNextStartedService());
        Robolectric.buildService(CallListenService.class, start).create();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000001");
        // The phone gives the number with the end of the call too (the app may read the call log);
        // the shadow's setCallState passes it only while ringing, so the listener is told directly.
        shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "13900000001");
        waitFor(() -> Reservations.sms(server.getState()).size() == 1);
        JsonObject sms = Reservations.sms(server.getState()).get(0).getAsJsonObject();
        assertEquals("13900000001", RestaurantState.str(sms, "telephone"));
        assertEquals("hangup", RestaurantState.str(sms, "kind"));

        // A newer booking build on the server: 下载安装 fetches the booking installer, booking.apk
        // (the stand-in serves the phone's and the cookbook's; the booking one is added here).
        server.getState().object("apkVersions").getAsJsonObject("booking_v").addProperty("versionCode", "210090");
        server.files.put("apk/booking.apk", state -> "placeholder installer of com.telnevex.booking".getBytes(StandardCharsets.UTF_8));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The downloader knows the UI thread by the name it has on a device.
        Thread.currentThread().setName("main");
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // (the permission requests above are still on the list of started screens)
        shadowOf(main).clearNextStartedActivities();
        JobSteps.offerUpdate(main);
        Intent install = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(main.getFilesDir(), "download/booking.apk");
        assertEquals("placeholder installer of com.telnevex.booking", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void permissionScreenShowsEachStateFromTheAppsChecks() throws Exception {
        ExActivity from = Robolectric.buildActivity(ExActivity.class).setup().get();
        List<PermissionItem> needs = Arrays.asList(
                new PermissionItem().setPermission(Manifest.permission.READ_CALL_LOG).setTitle("读取通话记录"),
                new PermissionItem().setPermission("android.permission.SYSTEM_OVERLAY_WINDOW").setTitle("允许显示悬浮窗"),
                new PermissionItem().setTitle("允许自启动"));
        AppPermissionActivity.into(from, "设置权限", "需要如下权限", true, needs);
        AppPermissionActivity screen = Robolectric.buildActivity(AppPermissionActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("去设置", status(screen, "读取通话记录"));
        // The overlay is checked by laying a trial window over the screen, which this host allows.
        assertEquals("已授权", status(screen, "允许显示悬浮窗"));
        // A need with no permission to check is never shown as granted.
        assertEquals("去设置", status(screen, "允许自启动"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        AppPermissionActivity.into(from, "设置权限", "需要如下权限", true, needs);
        screen = Robolectric.buildActivity(AppPermissionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("已授权", status(screen, "读取通话记录"));
    }

    /** The state shown on the permission screen's row of that title. */
    private static String status(AppPermissionActivity screen, String title) {
        return ((TextView) row(screen, title).findViewById(R.id.tv_status)).getText().toString();
    }

    /** Scrolls the permission screen, as a user would, until its row of that title is on the screen. */
    private static void scrollTo(AppPermissionActivity screen, String title) {
        View row = row(screen, title);
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
    }

    /** The permission screen's row of that title. */
    private static View row(AppPermissionActivity screen, String title) {
        ViewGroup rows = screen.findViewById(R.id.ll_app_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_app_item_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
