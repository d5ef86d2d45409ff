package com.telnevex.iorder.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.VariantTestRunner;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.RestaurantServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The self-service tablet program's start (the variant com.telnevex.cpff): like {@link AppStart},
 * the server stand-in on a free loopback port and the server address pointed at it, then the
 * launcher that the variant's manifest names (CpffLoadingActivity), built under Robolectric on a
 * landscape tablet screen, its permissions allowed. Saves the loading screen to
 * target/app-start/cpff-loading.png and the screen that follows it (the electronic cookbook) to
 * target/app-start/cpff-main.png, and prints their visible texts.
 *
 * Run: mvn -B -q test -Dtest=CpffAppStart
 */
@RunWith(VariantTestRunner.class)
@VariantTestRunner.Variant("com.telnevex.cpff")
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CpffAppStart {

    @Test
    public void start() throws Exception {
        RestaurantServer server = RestaurantServer.start("127.0.0.1", 0);
        try {
            ServerAddressUtils.setSettingServerAddress(server.getHost());
            ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));

            Activity loading = AppStart.launch();
            // the permissions that the launcher asks for are allowed
            CpffSteps.allowPermissions(loading);
            AppStart.settle();
            System.out.println("server stand-in: http://" + server.getHost() + ":" + server.getPort() + "/");
            System.out.println("package: " + ExApplication.get().getPackageName());
            AppStart.show(loading, "cpff-loading.png");

            // the splash stays up for 2 s, then the main screen follows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            Intent next = null;
            for (int i = 0; i < 10 && next == null; i++) {
                AppStart.settle();
                next = shadowOf(loading).getNextStartedActivity();
            }
            if (next != null) {
                Activity main = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                AppStart.settle();
                AppStart.settle();
                AppStart.show(main, "cpff-main.png");
            }
        } finally {
            server.stop();
        }
    }
}
