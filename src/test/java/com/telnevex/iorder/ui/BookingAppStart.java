package com.telnevex.iorder.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.VariantTestRunner;
import com.telnevex.stub.server.RestaurantServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reservations-only program's start (the variant com.telnevex.booking): like {@link AppStart},
 * the server stand-in on a free loopback port and the server address pointed at it, then the
 * launcher that the variant's manifest names (LoginActivity) under Robolectric; logs in as 1001
 * and follows the home screen to the reservation list. Saves the screens to
 * target/app-start/booking-login.png and booking-reserve.png and prints their visible texts.
 *
 * Run: mvn -B -q test -Dtest=BookingAppStart
 */
@RunWith(VariantTestRunner.class)
@VariantTestRunner.Variant("com.telnevex.booking")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookingAppStart {

    @Test
    public void start() throws Exception {
        RestaurantServer server = RestaurantServer.start("127.0.0.1", 0);
        try {
            Intent launcher = ExApplication.get().getPackageManager()
                    .getLaunchIntentForPackage(ExApplication.get().getPackageName());
            System.out.println("server stand-in: http://" + server.getHost() + ":" + server.getPort() + "/");
            System.out.println("package: " + ExApplication.get().getPackageName() + ", launcher: " + launcher.getComponent().getClassName());
            Intent home = JobSteps.login(server);
            // The login step ends its screen as the app does; the launcher's screen again, as the next start shows it.
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
            AppStart.show(login.get(), "booking-login.png");
            login.pause().stop().destroy();

            Activity homeScreen = Robolectric.buildActivity(IOrderHomeActivity.class, home).setup().get();
            Intent reserve = JobSteps.waitFor(() -> shadowOf(homeScreen).getNextStartedActivity());
            Activity list = Robolectric.buildActivity(IOrderReserveMainActivity.class, reserve).setup().get();
            for (int i = 0; i < 5; i++) {
                AppStart.settle();
            }
            AppStart.show(list, "booking-reserve.png");
        } finally {
            server.stop();
        }
    }
}
