package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.loginToHome;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.telnevex.iorder.R;
import com.telnevex.iorder.call.CallListenService;
import com.telnevex.stub.server.RestaurantServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Incoming calls: the reservation screen starts the call-listening service in the foreground; a
 * ringing call from a member's number shows the member's card over the screen (v3 GetCustomer), an
 * unknown number shows the code's text; removed from the recent apps, the service is started
 * again by its keeper.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {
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
    public void ringingCallShowsTheCallersCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        IOrderHomeActivity home = loginToHome(server);
        home.findViewById(R.id.ll_reserve_info).performClick();
        Robolectric.buildActivity(IOrderReserveMainActivity.class, waitFor(() -> shadowOf(home).getNextStartedActivity())).setup();
        Intent start = waitFor(() -> shadowOf(app).getNextStartedService());
        CallListenService service = Robolectric.buildService(CallListenService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000001");
        View card = waitFor(() -> callerCard(app));
        waitFor(() -> texts(card).contains("张三"));
        assertTrue(texts(card), AppStart.texts(card).containsAll(Arrays.asList("13900000001", "张三", "先生", "常客", "金卡", "370元")));

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "13900000001");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13688886666");
        waitFor(() -> texts(callerCard(app)).contains("13688886666"));
        assertTrue(texts(callerCard(app)), AppStart.texts(callerCard(app)).contains("来电号码未注册"));

        // Swiped away from the recent apps, the service asks its keeper to start it again.
        service.onTaskRemoved(null);
        assertEquals(CallListenService.class.getName(), waitFor(() -> shadowOf(app).getNextStartedService()).getComponent().getClassName());
    }

    /** The caller's card that the app laid over the screen, or null. */
    private static View callerCard(Application app) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        for (View view : views) {
            if (view.findViewById(R.id.tv_phone_number) != null) {
                return view;
            }
        }
        return null;
    }
}
