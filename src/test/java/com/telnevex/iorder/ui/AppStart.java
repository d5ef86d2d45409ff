package com.telnevex.iorder.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.RestaurantServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on this host: the restaurant server stand-in on a free loopback port, the
 * server address pointed at it (the preferences the server-address dialog writes), then the
 * launcher activity that the manifest names, built under Robolectric. Saves the screen to
 * target/app-start/login.png and prints its visible texts.
 *
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        RestaurantServer server = RestaurantServer.start("127.0.0.1", 0);
        try {
            ServerAddressUtils.setSettingServerAddress(server.getHost());
            ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));

            Activity activity = launch();
            settle();

            View screen = activity.getWindow().getDecorView();
            File png = save(screen, new File("target/app-start/login.png"));
            System.out.println("server stand-in: http://" + server.getHost() + ":" + server.getPort() + "/");
            System.out.println("screen: " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
            System.out.println("visible texts: " + texts(screen));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                save(dialogView, new File("target/app-start/login-dialog.png"));
                System.out.println("dialog texts: " + texts(dialogView));
            }
        } finally {
            server.stop();
        }
    }

    /** Builds the launcher activity that the running package's manifest names, from its launch intent. */
    static Activity launch() throws Exception {
        Intent launcher = ExApplication.get().getPackageManager()
                .getLaunchIntentForPackage(ExApplication.get().getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
    }

    /** Saves the activity's screen to target/app-start/NAME and prints where, and its visible texts. */
    static void show(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName() + " -> "
                + save(screen, new File("target/app-start/" + name)).getAbsolutePath());
        System.out.println("visible texts: " + texts(screen));
    }

    /** Lets the screen's background calls come back and their results run on the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File save(View view, File file) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
