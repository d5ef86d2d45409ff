package com.telnevex.iorder.ui;

import static com.telnevex.iorder.ui.JobSteps.click;
import static com.telnevex.iorder.ui.JobSteps.tap;
import static com.telnevex.iorder.ui.JobSteps.texts;
import static com.telnevex.iorder.ui.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.app.FullScreenOffOnDialog;
import com.telnevex.iorder.R;
import com.telnevex.iorder.VariantTestRunner;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.ui.fragment.CpffDishSalePlusFragment;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.stub.server.RestaurantServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tablet's settings, behind the password 8888 on the main screen: a wrong password is refused;
 * a new show mode is the main screen's after the restart it asks for; a screen-off time puts the
 * black overlay up when the minute's time tick comes, and an on time earlier in the day (the next
 * morning) keeps it up after that minute; a sync reads the server's catalogue again.
 */
@RunWith(VariantTestRunner.class)
@VariantTestRunner.Variant("com.telnevex.cpff")
@Config(qualifiers = "w1280dp-h800dp-land")
public class CpffSettingJobTest {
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
    public void passwordShowModeScreenOffAndSync() throws Exception {
        CpffMainActivity main = CpffSteps.start(server);

        main.findViewById(R.id.cpff_setting_btn).performClick();
        Dialog password = waitFor(() -> CpffSteps.dialog("请输入密码"));
        ((TextView) password.findViewById(R.id.text)).setText("1234");
        password.findViewById(R.id.key_confirm).performClick();
        waitFor(() -> CpffSteps.dialog("密码错误！"));
        assertNull(shadowOf(main).getNextStartedActivity());
        ((TextView) password.findViewById(R.id.text)).setText("8888");
        password.findViewById(R.id.key_confirm).performClick();
        Intent intent = waitFor(() -> shadowOf(main).getNextStartedActivity());
        CpffSettingActivity setting = Robolectric.buildActivity(CpffSettingActivity.class, intent).setup().get();
        CpffSettingFragment fragment = (CpffSettingFragment) setting.getFragmentManager()
                .findFragmentById(R.id.cpff_setting_fragment);

        // show mode: hotpot, which the main screen shows after the restart
        clickPreference(fragment, "cpff_main_show_mode");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "火锅");
        waitFor(() -> CpffSteps.dialog("修改显示模式后，需要重启应用生效,点击确定重启"));
        assertEquals("当前值：火锅菜单模式", fragment.findPreference("cpff_main_show_mode").getSummary().toString());
        CpffMainActivity restarted = Robolectric.buildActivity(CpffMainActivity.class).setup().get();
        waitFor(() -> restarted.findViewById(R.id.hot_pot_list).isShown());
        assertTrue(texts(restarted.getWindow().getDecorView()).contains("宫保鸡丁"));

        // screen off at this minute, on again two hours later; the minute's tick turns it off
        Calendar now = Calendar.getInstance();
        while (now.get(Calendar.SECOND) > 50) {
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        clickPreference(fragment, "cpff_auto_screen_off_on");
        pickTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        pickTime((now.get(Calendar.HOUR_OF_DAY) + 2) % 24, now.get(Calendar.MINUTE));
        ExApplication.get().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Dialog off = waitFor(() -> ShadowDialog.getLatestDialog() instanceof FullScreenOffOnDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);

        // a later minute's tick (the off time now a minute back) with the on time earlier in the
        // day, the next morning, leaves the screen off
        now.add(Calendar.MINUTE, -1);
        clickPreference(fragment, "cpff_auto_screen_off_on");
        pickTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        pickTime((now.get(Calendar.HOUR_OF_DAY) + 22) % 24, now.get(Calendar.MINUTE));
        ExApplication.get().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(off.isShowing());

        // a dish added on the server comes with a sync
        JsonObject dish = server.getState().find("dishes", "ID", "0201").deepCopy();
        dish.addProperty("ID", "0202");
        dish.addProperty("NAME", "凉拌木耳");
        server.getState().list("dishes").add(dish);
        assertNull(Dish.findByBH("0202"));
        clickPreference(fragment, "cpff_syn_db");
        click(waitFor(() -> CpffSteps.dialog("确定要同步吗？")).getWindow().getDecorView(), "确定");
        waitFor(() -> CpffSteps.dialog("同步完成"));
        assertEquals("凉拌木耳", Dish.findByBH("0202").NAME);

        // an on time of midnight is a time like any other
        clickPreference(fragment, "cpff_auto_screen_off_on");
        pickTime(22, 0);
        pickTime(0, 0);
        assertEquals("当前设置：关屏：22:00；开屏：00:00", fragment.findPreference("cpff_auto_screen_off_on").getSummary().toString());

        // dishes 4 a row, then categories 8 a row: the category pick leaves the dish grid's count
        // (which the sale pages read) at 4
        clickPreference(fragment, "cpff_self_service_gird_count");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每行显示4个菜品");
        clickPreference(fragment, "cpff_self_service_cate_gird_count");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每行显示8个类别");
        assertEquals(4, CpffDishSalePlusFragment.showDishCountOnRow);
        assertEquals(8, CpffDishSalePlusFragment.showCateCountOnRow);
    }

    /** Clicks the preference in the settings list, as a tap on its row does. */
    private static void clickPreference(CpffSettingFragment fragment, String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Sets the shown time picker to the time and confirms it. */
    private static void pickTime(int hour, int minute) throws Exception {
        TimePickerDialog picker = waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (TimePickerDialog) ShadowDialog.getLatestDialog() : null);
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
    }
}
