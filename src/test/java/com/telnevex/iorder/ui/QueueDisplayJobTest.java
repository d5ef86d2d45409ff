package com.telnevex.iorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.iorder.R;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.RestaurantServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The queue TV screen against the server stand-in: its queues, logo and ad images, a number called
 * at the queue desk showing at the next poll, the simple mode chosen from the settings, and a lost
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueDisplayJobTest {
    private RestaurantServer server;
    private QueueMainActivity queue;

    @Before
    public void start() throws Exception {
        server = RestaurantServer.start("127.0.0.1", 0);
        // as the server-address dialog stores them
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
        ServerAddressUtils.setSettingServerAddress(server.getHost());
        queue = Robolectric.buildActivity(QueueMainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showsTheQueuesAndFollowsTheCalls() throws Exception {
        waitFor(() -> rows().getChildCount() == 3);
        assertRow(0, "A005", "小桌(1-2人)", "当前有3桌客人在等待");
        assertRow(1, "B012", "中桌(3-6人)", "当前有1桌客人在等待");
        View notCalled = rows().getChildAt(2);
        assertEquals(View.GONE, notCalled.findViewById(R.id.ll_queue_info).getVisibility());
        assertEquals(View.VISIBLE, notCalled.findViewById(R.id.tv_no_queue).getVisibility());
        assertEquals("暂未叫号", text(notCalled, R.id.tv_no_queue));

        waitFor(() -> ((ImageView) queue.findViewById(R.id.iv_logo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(96, ((BitmapDrawable) ((ImageView) queue.findViewById(R.id.iv_logo)).getDrawable()).getBitmap().getWidth());
        // the first ad of AdImage/Files.xml slides in
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            return ((ImageView) queue.findViewById(R.id.iv_ad_2)).getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(160, ((BitmapDrawable) ((ImageView) queue.findViewById(R.id.iv_ad_2)).getDrawable()).getBitmap().getWidth());

        // The desk calls A's next number and a guest takes C's first: both show at the next poll (7 s).
        desk("A/call");
        desk("C/take");
        desk("C/call");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(() -> "A006".equals(text(rows().getChildAt(0), R.id.tv_prefix_current_num)));
        assertRow(0, "A006", "小桌(1-2人)", "当前有2桌客人在等待");
        assertRow(2, "C001", "大桌(7人以上)", "当前有0桌客人在等待");
        assertEquals(View.GONE, rows().getChildAt(2).findViewById(R.id.tv_no_queue).getVisibility());
    }

    @Test
    public void simpleModeFromTheSettingsListsTheQueues() throws Exception {
        waitFor(() -> rows().getChildCount() == 3);
        queue.findViewById(R.id.rl_setting_btn).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = findListView(menu.getWindow().getDecorView());
        assertEquals("进入简易排队", items.getAdapter().getItem(3).toString());
        shadowOf(items).performItemClick(3);

        assertEquals(View.VISIBLE, queue.findViewById(R.id.rl_simple_mode).getVisibility());
        ListView list = queue.findViewById(R.id.lv_simple_mode_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        View a = list.getAdapter().getView(0, null, list);
        assertEquals("A", text(a, R.id.tv_table_name));
        assertEquals("(小桌(1-2人))", text(a, R.id.tv_people_count));
        assertEquals("A005", text(a, R.id.tv_cur_call_number));
        assertEquals("3桌", text(a, R.id.tv_cur_wait_count));
        // nobody waits for C: no count
        assertEquals("", text(list.getAdapter().getView(2, null, list), R.id.tv_cur_wait_count));

        // the next screen opens in the simple mode
        QueueMainActivity again = Robolectric.buildActivity(QueueMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_simple_mode).getVisibility());
    }

    @Test
    public void aLostServerIsToldOnceInThreePolls() throws Exception {
        waitFor(() -> rows().getChildCount() == 3);
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        String told = waitFor(ShadowToast::getTextOfLatestToast);
        ShadowToast.reset();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            settle();
        }
        assertEquals(0, ShadowToast.shownToastCount());
        // the queues last shown stay
        assertRow(0, "A005", "小桌(1-2人)", "当前有3桌客人在等待");
        assertTrue(told.length() > 0);
    }

    private LinearLayout rows() {
        return queue.findViewById(R.id.ll_waiting_list);
    }

    private void assertRow(int i, String number, String describe, String length) {
        View row = rows().getChildAt(i);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(number, text(row, R.id.tv_prefix_current_num));
        assertEquals(describe, text(row, R.id.tv_describe));
        assertEquals(length, text(row, R.id.tv_queue_length));
    }

    private void desk(String request) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/admin/queue/" + request).openStream()) {
            in.readAllBytes();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the call gives a value (true or non-null), for at most 10 s. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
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
}
