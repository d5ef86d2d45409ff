package com.telnevex.iorder.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.ui.handler.CachePromotionPrice;
import com.telnevex.iorder.ui.handler.UpdateVersionHandler;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.os.AsyncTask;
import com.telnevex.stub.server.RestaurantServer;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The steps that the job tests share: waiting on the main looper, finding and tapping views, logging in. */
final class JobSteps {
    private JobSteps() {
    }

    /** Runs the main looper until the call gives a value (true or non-null), for at most 10 s. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Stops the server once the app's serial task queue has run all that this test's screens put
     * on it and their results have reached them. The queue and the main looper are static, shared
     * by the tests of a class: a task left on it would be refused by the stopped server and told
     * (a toast, an alert) on the next test's screen, as if that screen had told it.
     */
    /** Runs the version check and taps 下载安装 in the update dialog it shows. */
    static void offerUpdate(Activity activity) throws Exception {
        UpdateVersionHandler.checkAndUpdate(activity);
        Dialog update = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("下载安装") ? ShadowDialog.getLatestDialog() : null);
        click(update.getWindow().getDecorView(), "下载安装");
    }

    static void stop(RestaurantServer server) throws Exception {
        boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
        server.stop();
    }

    /** The visible texts below the view, in order. */
    static String texts(View view) {
        return view == null ? "" : AppStart.texts(view).toString();
    }

    static String texts(Dialog dialog) {
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the clickable text view that shows the text. */
    static void click(View root, String text) {
        View view = find(root, text, true);
        assertNotNull("no view shows " + text, view);
        assertTrue(view.performClick());
    }

    /** Taps the row or view that shows the text: a list's or grid's item, or the nearest view that takes clicks. */
    static void tap(View root, String text) throws Exception {
        View view = waitFor(() -> find(root, text));
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            assertTrue(list.performItemClick(view, position, list.getItemIdAtPosition(position)));
        } else {
            assertTrue(view.performClick());
        }
    }

    /** The shown text view below root whose text is the text and which has a size on the screen, or null. */
    static View find(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View view, String text, boolean clickable) {
        return first(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())
                && (clickable ? v.isClickable() : v.isShown() && v.getGlobalVisibleRect(new Rect())));
    }

    /** The first view below the view, itself included, that passes the test (depth first), or null. */
    static View first(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first list view below the view, or null. */
    static ListView findList(View view) {
        return (ListView) first(view, v -> v instanceof ListView);
    }

    /** Logs in as 1001 through the login screen and syncs the catalogue and system parameters. */
    static IOrderHomeActivity loginToHome(RestaurantServer server) throws Exception {
        Intent home = login(server);
        IOrderHomeActivity homeActivity = Robolectric.buildActivity(IOrderHomeActivity.class, home).setup().get();
        waitFor(() -> server.getState().dbIdentifier().equals(DbIdentifierUtils.getCurrentVersion(homeActivity)));
        return homeActivity;
    }

    /**
     * Points the app at the server, then consent and login as 1001 on the login screen; gives the
     * intent of the home screen that the login starts.
     */
    static Intent login(RestaurantServer server) throws Exception {
        // A test's promotion-price load still under way when it ended never completes (its looper is
        // reset), and its table stays "loading" in this JVM: a later bill would wait on it for ever.
        CachePromotionPrice.clearAllCache();
        ExApplication.get().onServiceAgreementPrivacyPolicyAuth();
        SystemParam shop = new SystemParam();
        shop.HotelName = "小桥家常菜馆";
        ConfigShopManager.onConfigChanged(shop);
        // The host first: a call still under way from an earlier test in this JVM that reads the
        // address in between must not fall back to the code's default host.
        ServerAddressUtils.setSettingServerAddress("127.0.0.1");
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        Intent home = submitLogin(login, "1234");
        // The app finishes the login screen once home is up; it goes, and with it its shop listener,
        // which would otherwise reload its logo from a later test's shop before that has an address.
        controller.pause().stop().destroy();
        return home;
    }

    /** Logs in as 1001 with the password on the login screen; gives the intent of the screen that it starts. */
    static Intent submitLogin(LoginActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.operator_id)).setText("1001");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return waitFor(() -> shadowOf(login).getNextStartedActivity());
    }

    /** Logs in and syncs as loginToHome does, then opens the table list. */
    static MainActivity loginToTableList(RestaurantServer server) throws Exception {
        loginToHome(server);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Answers the restaurant-type picker that the table list shows 2 s after its first start: 传统中餐火锅. */
    static void chooseNormalRestaurant() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog picker = waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("请选择餐厅类型") ? ShadowDialog.getLatestDialog() : null);
        tap(picker.getWindow().getDecorView(), "传统中餐火锅");
    }
}
