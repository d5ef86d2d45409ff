/*
 * Runs the queue TV screen under Robolectric against a RestaurantServer on a free local port, with
 * one fresh server and one QueueMainActivity per test. start() saves the server's address and port
 * before building the activity, so the screen's own setup already finds them. The main looper's
 * clock is moved on with idleFor to bring on polls and ad slides, and waitFor retries each check
 * until the background loading lands. Helpers read rows of the waiting list, send the server's
 * admin queue requests as the desk would, and look through view trees for a label to click.
 */
package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.findList;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.stub.server.RestaurantServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The queue TV screen against the server stand-in: its queues, logo and ad images, a number called
 * at the queue desk showing at the next poll, the simple mode and the video folder chosen from the
 * settings, and a lost server.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueDisplayJobTest {
    private RestaurantServer server;
    private QueueMainActivity queue;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; getPort then gives the real one, used both for
        // the saved setting and by desk().
        server = RestaurantServer.start("127.0.0.1", 0);
        // as the server-address dialog stores them
        ServerAddressUtils.setSettingServerAddress(server.getHost());
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
        // Built only after the address and port are saved, so the screen's first requests go to
        // this test's server.
        queue = Robolectric.buildActivity(QueueMainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, also a failed one, so no server outlives its test.
        JobSteps.stop(server);
    }

    @Test
    public void showsTheQueuesAndFollowsTheCalls() throws Exception {
        // One row per queue (A, B, C); waitFor keeps checking until the first poll has filled the
        // list.
        waitFor(() -> rows().getChildCount() == 3);
        assertRow(0, "A005", "小桌(1-2人)", "当前有3桌客人在等待");
        assertRow(1, "B012", "中桌(3-6人)", "当前有1桌客人在等待");
        View notCalled = rows().getChildAt(2);
        // Queue C has no called number yet, so its number block is hidden and the placeholder text
        // is shown instead.
        assertEquals(View.GONE, notCalled.findViewById(R.id.ll_queue_info).getVisibility());
        assertEquals(View.VISIBLE, notCalled.findViewById(R.id.tv_no_queue).getVisibility());
        assertEquals("暂未叫号", text(notCalled, R.id.tv_no_queue));

        waitFor(() -> ((ImageView) queue.findViewById(R.id.iv_logo)).getDrawable() instanceof BitmapDrawable);
        // The logo counts as loaded only once the ImageView holds a bitmap, and a width of 96
        // shows it is the server's picture.
        assertEquals(96, ((BitmapDrawable) ((ImageView) queue.findViewById(R.id.iv_logo)).getDrawable()).getBitmap().getWidth());
        // the first ad of AdImage/Files.xml slides in
        waitFor(() -> {
            // Each retry moves the clock on 900 ms so the ad timer can fire; with a paused looper
            // the slide would never start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            return ((ImageView) queue.findViewById(R.id.iv_ad_2)).getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(160, ((BitmapDrawable) ((ImageView) queue.findViewById(R.id.iv_ad_2)).getDrawable()).getBitmap().getWidth());

        // The desk calls A's next number and a guest takes C's first: both show at the next poll (7 s).
        desk("A/call");
        // C first needs a number taken (C001) before calling it can show anything; with its only
        // guest called, 0 tables wait.
        desk("C/take");
        desk("C/call");
        // Seven seconds covers one poll interval, so the next poll picks up all three desk
        // requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(() -> "A006".equals(text(rows().getChildAt(0), R.id.tv_prefix_current_num)));
        assertRow(0, "A006", "小桌(1-2人)", "当前有2桌客人在等待");
        assertRow(2, "C001", "大桌(7人以上)", "当前有0桌客人在等待");
        // Now that C has a called number, its placeholder is hidden.
        assertEquals(View.GONE, rows().getChildAt(2).findViewById(R.id.tv_no_queue).getVisibility());
    }

    @Test
    public void simpleModeFromTheSettingsListsTheQueues() throws Exception {
        waitFor(() -> rows().getChildCount() == 3);
        // The settings button opens a list dialog; the label of item 3 is checked before clicking
        // so a reordered menu fails here and not later.
        queue.findViewById(R.id.rl_setting_btn).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = findList(menu.getWindow().getDecorView());
        assertEquals("进入简易排队", items.getAdapter().getItem(3).toString());
        shadowOf(items).performItemClick(3);

        assertEquals(View.VISIBLE, queue.findViewById(R.id.rl_simple_mode).getVisibility());
        ListView list = queue.findViewById(R.id.lv_simple_mode_list);
        // The simple-mode list fills from the server in the background, hence the wait for three
        // entries.
        waitFor(() -> list.getAdapter().getCount() == 3);
        // A null convertView makes the adapter build a fresh row to read.
        View a = list.getAdapter().getView(0, null, list);
        assertEquals("A", text(a, R.id.tv_table_name));
        assertEquals("(小桌(1-2人))", text(a, R.id.tv_people_count));
        assertEquals("A005", text(a, R.id.tv_cur_call_number));
        assertEquals("3桌", text(a, R.id.tv_cur_wait_count));
        // nobody waits for C: no count
        assertEquals("", text(list.getAdapter().getView(2, null, list), R.id.tv_cur_wait_count));

        // the next screen opens in the simple mode
        QueueMainActivity again = Robolectric.buildActivity(QueueMainActivity.class).setup().get();
        // The choice is kept, so a second screen built in the same test starts in the simple mode.
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_simple_mode).getVisibility());
    }

    @Test
    public void aLostServerIsToldOnceInThreePolls() throws Exception {
        waitFor(() -> rows().getChildCount() == 3);
        server.stop();
        // With the server stopped, one poll interval passes and the poll is refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // This screen's first failed poll: the tests before it stop their servers with JobSteps.stop, so
        // no screen of theirs tells a refused poll here.
        String told = waitFor(ShadowToast::getTextOfLatestToast);
        // Clearing the toast record makes shownToastCount below count only the toasts of the next
        // two polls.
        ShadowToast.reset();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            // Two more failed polls must add no toast, so the loss is told once in three polls.
            AppStart.settle();
        }
        assertEquals(0, ShadowToast.shownToastCount());
        // the queues last shown stay
        assertRow(0, "A005", "小桌(1-2人)", "当前有3桌客人在等待");
        // Only the first toast's existence matters here, not its wording.
        assertTrue(told.length() > 0);
    }

    @Test
    public void aVideoFolderPickedInTheSettingsPlaysInsteadOfTheAds() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "queue_videos");
        // Both steps must succeed; an empty a.mp4 is enough because ShadowVideoView only records
        // the path it is given.
        assertTrue(folder.mkdirs() && new File(folder, "a.mp4").createNewFile());
        LFilePickerActivity picker = openVideoFolderPicker();
        ListView files = findList(picker.getWindow().getDecorView());
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // The picker's entries are compared as File objects, so only the entry whose path
            // equals the folder is clicked.
            if (folder.equals(files.getAdapter().getItem(i))) {
                shadowOf(files).performItemClick(i);
            }
        }
        // click searches the picker's whole view tree for the button with this label.
        click(picker.getWindow().getDecorView(), "选择当前目录");

        assertEquals(View.VISIBLE, queue.findViewById(R.id.video_layout).getVisibility());
        VideoView video = queue.findViewById(R.id.videoView);
        assertEquals(new File(folder, "a.mp4").getAbsolutePath(), shadowOf(video).getVideoPath());
        // START means the screen has called start() on the video, not just set its path.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // the picker's cancel button goes back to the ad images
        click(openVideoFolderPicker().getWindow().getDecorView(), "使用轮播广告图片");
        assertEquals(View.GONE, queue.findViewById(R.id.video_layout).getVisibility());
    }

    private LFilePickerActivity openVideoFolderPicker() {
        queue.findViewById(R.id.rl_setting_btn).performClick();
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("设置视频目录", items.getAdapter().getItem(0).toString());
        shadowOf(items).performItemClick(0);
        // Robolectric only records the intent of startActivity, so the picker is built here from
        // that recorded intent.
        Intent intent = shadowOf(queue).getNextStartedActivity();
        return Robolectric.buildActivity(LFilePickerActivity.class, intent).setup().get();
    }

    @Test
    public void theMenuScreenOpensTheQueueInQueueModeAndTheSettingsGoBack() throws Exception {
        // Sets the static flag that makes the loading screen open the queue screen.
        QueueMainActivity.into_queue_application(true);
        CpffLoadingActivity loading = Robolectric.buildActivity(CpffLoadingActivity.class).setup().get();
        Intent opened = waitFor(() -> shadowOf(loading).getNextStartedActivity());
        assertEquals(QueueMainActivity.class.getName(), opened.getComponent().getClassName());

        queue.findViewById(R.id.rl_setting_btn).performClick();
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("进入菜谱翻翻", items.getAdapter().getItem(2).toString());
        shadowOf(items).performItemClick(2);
        assertEquals(CpffLoadingActivity.class.getName(), shadowOf(queue).getNextStartedActivity().getComponent().getClassName());
        // Choosing the menu app clears the flag again, so the next start goes to the menu.
        assertFalse(QueueMainActivity.into_queue_application());
        // The screen finishes after a delay; one second of clock covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(queue.isFinishing());
    }

    @Test
    public void aThemeOrAPictureChosenInTheSettingsIsTheBackground() throws Exception {
        queue.findViewById(R.id.rl_setting_btn).performClick();
        // Item 1 opens a second list dialog of backgrounds: item 1 there is a named theme and item
        // 3 a custom picture.
        shadowOf(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(1);
        ListView themes = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("蓝调简约", themes.getAdapter().getItem(1).toString());
        shadowOf(themes).performItemClick(1);
        // A theme is stored by its drawable name; a custom picture is stored as its file path, as
        // checked further down.
        assertEquals("queue_bg_2", CpffSettingFragment.cpff_queue_tv_bg());
        assertEquals(R.drawable.queue_bg_2, shadowOf(queue.findViewById(R.id.root_view).getBackground()).getCreatedFromResId());

        // "custom": a picture picked in the file picker
        File picture = new File(Environment.getExternalStorageDirectory(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 64×40 PNG, so the background's width of 64 proves the picked file is what is
            // shown.
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        queue.findViewById(R.id.rl_setting_btn).performClick();
        shadowOf(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(1);
        shadowOf(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(3);
        LFilePickerActivity picker = Robolectric.buildActivity(LFilePickerActivity.class,
                shadowOf(queue).getNextStartedActivity()).setup().get();
        ListView files = findList(picker.getWindow().getDecorView());
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (picture.equals(files.getAdapter().getItem(i))) {
                shadowOf(files).performItemClick(i);
            }
        }
        click(picker.getWindow().getDecorView(), "选择当前图片背景");
        assertEquals(picture.getAbsolutePath(), CpffSettingFragment.cpff_queue_tv_bg());
        assertEquals(64, ((BitmapDrawable) queue.findViewById(R.id.root_view).getBackground()).getBitmap().getWidth());
    }

    private LinearLayout rows() {
        // Holds one child row per queue, in queue order.
        return queue.findViewById(R.id.ll_waiting_list);
    }

    private void assertRow(int i, String number, String describe, String length) {
        View row = rows().getChildAt(i);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(number, text(row, R.id.tv_prefix_current_num));
        assertEquals(describe, text(row, R.id.tv_describe));
        // length is the row's waiting-count text, not a number.
        assertEquals(length, text(row, R.id.tv_queue_length));
    }

    private void desk(String request) throws Exception {
        // The server's admin queue paths take a queue letter and an action, such as "A/call" or
        // "C/take".
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/admin/queue/" + request).openStream()) {
            // Reading the whole body makes sure the server has handled the request before the test
            // moves the clock on.
            in.readAllBytes();
        }
    }

    private static String text(View parent, int id) {
        // Fails with an exception if the id is absent under parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(View view, String text) {
        // Depth-first search that clicks every TextView with this exact text and asserts a
        // listener handled it; if nothing matches, nothing is clicked and nothing fails.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            assertTrue(view.performClick());
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
