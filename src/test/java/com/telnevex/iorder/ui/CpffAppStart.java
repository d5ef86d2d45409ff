package com.telnevex.iorder.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.VariantTestRunner;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.RestaurantServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The self-service tablet program's start (the variant com.telnevex.cpff): like {@link AppStart},
 * the server stand-in on a free loopback port and the server address pointed at it, then the
 * launcher that the variant's manifest names (CpffLoadingActivity), built under Robolectric.
 * Saves the loading screen to target/app-start/cpff-loading.png and the screen that follows it to
 * target/app-start/cpff-main.png, and prints their visible texts.
 *
 * Run: mvn -B -q test -Dtest=CpffAppStart
 */
@RunWith(VariantTestRunner.class)
@VariantTestRunner.Variant("com.telnevex.cpff")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CpffAppStart {

    @Test
    public void start() throws Exception {
        RestaurantServer server = RestaurantServer.start("127.0.0.1", 0);
        try {
            ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
            ServerAddressUtils.setSettingServerAddress(server.getHost());

            Intent launcher = ExApplication.get().getPackageManager()
                    .getLaunchIntentForPackage(ExApplication.get().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
            AppStart.settle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("server stand-in: http://" + server.getHost() + ":" + server.getPort() + "/");
            System.out.println("package: " + ExApplication.get().getPackageName());
            System.out.println("screen: " + activity.getClass().getName() + " -> "
                    + AppStart.save(screen, new File("target/app-start/cpff-loading.png")).getAbsolutePath());
            System.out.println("visible texts: " + AppStart.texts(screen));
        } finally {
            server.stop();
        }
    }
}
