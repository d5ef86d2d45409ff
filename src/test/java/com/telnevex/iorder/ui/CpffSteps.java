package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.os.AsyncTask;
import com.telnevex.stub.server.RestaurantServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The steps of the self-service tablet program (cpff variant) that its job tests share. */
final class CpffSteps {
    private CpffSteps() {
    }

    /**
     * The first start from the launcher: the permissions are allowed, the loading screen opens the
     * main screen, whose server-address dialog is pointed at the server stand-in, and the catalogue
     * syncs.
     */
    static CpffMainActivity start(RestaurantServer server) throws Exception {
        // a tablet that guests use by touch (lists select no row of their own)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The tablet's server is on this host: the host and port that the address dialog offers
        // (no address was ever set, so the main screen asks for it)
        SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get()).edit()
                .putString("iorder_server_host", server.getHost()).apply();
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
        Intent launcher = ExApplication.get().getPackageManager()
                .getLaunchIntentForPackage(ExApplication.get().getPackageName());
        CpffLoadingActivity loading = Robolectric.buildActivity(CpffLoadingActivity.class, launcher).setup().get();
        allowPermissions(loading);
        // the splash (cpff_loading) stays up for 2 s
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ViewGroup) loading.findViewById(android.R.id.content)).getChildCount() > 0);
        assertNull(shadowOf(loading).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent main = waitFor(() -> shadowOf(loading).getNextStartedActivity());
        CpffMainActivity activity = Robolectric.buildActivity(CpffMainActivity.class, main).setup().get();
        Dialog address = waitFor(() -> dialog("请输入服务器地址"));
        // The resume's check syncs from the address that the dialog offers and the screen loads
        // the catalogue. The guest confirms the address once that is done: the answer's shop then
        // becomes the current one, which closes the database under any load still reading it.
        settle();
        click(address.getWindow().getDecorView(), "确定");
        waitFor(() -> ServerAddressUtils.isSetAddressBefore(activity));
        waitFor(() -> server.getState().dbIdentifier().equals(DbIdentifierUtils.getCurrentVersion(activity)));
        return activity;
    }

    /**
     * Waits until the app's serial task queue has nothing running or waiting and no result waits
     * on the main looper.
     */
    private static void settle() throws Exception {
        Field queue = AsyncTask.class.getDeclaredField("sSerialExecutor");
        queue.setAccessible(true);
        Object executor = queue.get(null);
        Field active = executor.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        waitFor(() -> {
            synchronized (executor) {
                if (active.get(executor) != null) {
                    return false;
                }
            }
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Allows the permissions that the activity last asked for, and answers it as the system would. */
    static void allowPermissions(android.app.Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(ExApplication.get()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    /** The shown dialog whose texts hold the text, or null. */
    static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && texts(d).contains(text)) {
                return d;
            }
        }
        return null;
    }
}
