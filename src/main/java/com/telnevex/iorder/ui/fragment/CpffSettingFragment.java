/*
 * Backs the settings screen and exposes the settings it edits as static accessors over the default
 * SharedPreferences, so other screens can read modes, grid sizes, timeouts and category filters
 * without holding this fragment. onCreate inflates the preference XML, binds each preference to
 * this fragment's click or change handler, and fills summaries from those same accessors. Handlers
 * open keypad, time-picker or list dialogs, check the input, write the key and then refresh the
 * matching summary. Many changes take effect only after a restart, so those handlers end with a
 * prompt whose confirm button exits the app. Times of day are stored as milliseconds since
 * midnight, and -1 means unset.
 */
package com.telnevex.iorder.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.bean.KeyCharSequence;
import com.telnevex.core.config.Config;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.event.OnSettingBtnShowEvent;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.SDCardUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.Key9Dialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.HttpLog;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.QueueMainActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ExceptionUtils;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.ScreenUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.SynDBUtil;
import com.telnevex.iorder.utils.SynDbLog;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;
import com.qualenix.roottools.RootTools;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the shared listener for most preferences: onPreferenceClick and onPreferenceChange
 * dispatch on the preference key. The screen-timeout switch has its own listener, and a few keys
 * are also watched through a SharedPreferences listener registered in onCreate.
 */
public class CpffSettingFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Formatter for the prefix of the database backup file name; it is used only in
     * on_pf_copy_database_click, where format runs on the calling thread before the copy task
     * starts.
     */
    private static final SimpleDateFormat yyyy_MM_dd_HH_mm = new SimpleDateFormat("yyyy_MM_dd_HH_mm");

    /**
     * Kept as a field because it is removed from its parent screen in onCreate, after which
     * findPreference can no longer reach it, yet set_cpff_hotpot_row_width_value still updates its
     * summary.
     */
    Preference cpff_hotpot_row_width;
    /**
     * Store of this fragment's PreferenceManager; the handlers write through it, while the static
     * accessors read the application's default SharedPreferences.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly, so a
     * listener referenced solely by the registration call could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener;

    /**
     * Narrows the configured category list by each group's isGk flag: ALL returns the whole list,
     * SHOW keeps groups whose isGk is true, and any other option keeps groups whose isGk is false.
     */
    public static List<DishGroup> getCpffCategoryFilterList(DishGroup.GKOption gkOption) {
        List<DishGroup> dishGroupList = getCpffCategoryFilterList();
        if (gkOption == DishGroup.GKOption.ALL) {
            // A new list is returned even for ALL, so callers can modify the result without
            // touching the list built by getCpffCategoryFilterList.
            return new ArrayList<DishGroup>(dishGroupList);
        }

        List<DishGroup> groupList = new ArrayList<DishGroup>();
        for (DishGroup dishGroup : dishGroupList) {
            if (gkOption == DishGroup.GKOption.SHOW) {
                if (dishGroup.isGk()) {
                    groupList.add(dishGroup);
                }
            } else {
                if (!dishGroup.isGk()) {
                    groupList.add(dishGroup);
                }
            }
        }

        return groupList;
    }

    /**
     * Writes the dish grid count and also sets the static showDishCountOnRow of
     * CpffDishSalePlusFragment, so code reading that field sees the new count without going back
     * to preferences.
     */
    public static void cpff_self_service_gird_count(int gridCount) {
        CpffDishSalePlusFragment.showDishCountOnRow = gridCount;
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putInt("cpff_self_service_gird_count", gridCount).apply();
    }

    /**
     * Same pattern as the dish grid setter, but for the category grid, updating
     * showCateCountOnRow.
     */
    public static void cpff_self_service_cate_gird_count(int gridCount) {
        CpffDishSalePlusFragment.showCateCountOnRow = gridCount;
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putInt("cpff_self_service_cate_gird_count", gridCount).apply();
    }

    public static int cpff_self_service_gird_count() {
        // Defaults to 3 per row; the selection dialog offers 3 to 6.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_self_service_gird_count", 3);
    }

    public static int cpff_self_service_cate_gird_count() {
        // Defaults to 6 per row; the selection dialog offers 3 to 10.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_self_service_cate_gird_count", 6);
    }

    /**
     * 设置为 -1的时候，不自动关机
     */
    public static int cpff_auto_shutdown_time() {
        // The value is in milliseconds since midnight, as produced by countTimeForHourMin;
        // cpff_auto_shutdown_time_hour_minute turns the -1 default into {-1, -1}.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_auto_shutdown_time", -1);
    }

    public static int cpff_auto_screen_off_time() {
        // Daily screen-off time in milliseconds since midnight, or -1 when unset; it counts as
        // configured only together with a non-negative on time.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_auto_screen_off_time", -1);
    }

    public static void cpff_auto_screen_off_time(int timeForMillis) {
        // Stored as an int. The largest value the time picker can produce, 23:59, is 86,340,000
        // ms, which fits comfortably in that range.
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putInt("cpff_auto_screen_off_time", timeForMillis).apply();
    }

    public static void cpff_queue_video_dir(String videoPath) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putString("cpff_queue_video_dir", videoPath).apply();
    }

    public static String cpff_queue_video_dir() {
        // Returns an empty string, not null, when the key is missing, so callers should test for
        // emptiness.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_queue_video_dir", "");
    }

    public static void cpff_queue_tv_bg(String bgUrl) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putString("cpff_queue_tv_bg", bgUrl).apply();
    }

    public static String cpff_queue_tv_bg() {
        // Same empty-string default as the video directory.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_queue_tv_bg", "");
    }

    public static int cpff_auto_screen_on_time() {
        // Uses the same milliseconds-since-midnight units and -1 default as the screen-off time.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_auto_screen_on_time", -1);
    }

    public static void cpff_auto_screen_on_time(int time) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putInt("cpff_auto_screen_on_time", time).apply();
    }

    public static int[] cpff_auto_shutdown_time_hour_minute() {
        // Any negative stored value, including the -1 default, yields {-1, -1}; callers look only
        // at index 0 to tell whether a time is set.
        int i = cpff_auto_shutdown_time();
        if (i >= 0) {
            return parseHourMinute(i);
        }

        return new int[]{-1, -1};
    }

    public static int[] cpff_auto_screen_off_on_hour_minute() {
        int cpff_auto_screen_off_time = cpff_auto_screen_off_time();
        int cpff_auto_screen_on_time = cpff_auto_screen_on_time();
        // The pair counts as configured only when both the off time and the on time are at least
        // 0. An on time of exactly 00:00 is stored as 0 and still counts as set.
        if (cpff_auto_screen_off_time >= 0 && cpff_auto_screen_on_time >= 0) {
            int[] screenOFFHourMin = parseHourMinute(cpff_auto_screen_off_time);
            int[] ScreenONHourMin = parseHourMinute(cpff_auto_screen_on_time);

            // Packs off hour, off minute, on hour and on minute in that order;
            // on_cpff_auto_screen_off_on_clicked and the summary read the indices in the same
            // order.
            return new int[]{
                    screenOFFHourMin[0],
                    screenOFFHourMin[1],
                    ScreenONHourMin[0],
                    ScreenONHourMin[1]
            };
        }

        return new int[]{-1, -1, -1, -1};
    }

    private static int[] parseHourMinute(int i) {
        // Splits milliseconds since midnight into whole hours and the remaining whole minutes,
        // dropping seconds. Example: 34,200,000 ms gives hour 34,200,000 / 3,600,000 = 9 and
        // minute (34,200,000 - 32,400,000) / 60,000 = 30.
        int hourTime = 60 * 60 * 1000;
        int minuteTime = 60 * 1000;

        int hour = i / hourTime;
        int minute = (i - (hour * hourTime)) / minuteTime;

        return new int[]{hour, minute};
    }

    /**
     * Turns the stored filter into DishGroup objects. The value ALL yields package groups first,
     * but only when a package exists, followed by all dish groups. Any other value is a
     * comma-separated list of group codes; each code is looked up among dish groups, then among
     * package groups, and unknown codes are skipped. Example: for "01,X9", where 01 is a dish
     * group and X9 matches nothing, the result holds only the group for 01.
     */
    public static List<DishGroup> getCpffCategoryFilterList() {
        String cpff_category_filter = cpff_category_filter();
        List<DishGroup> allDishGroupList = DishListDataHandler.getDishGroupList(DishGroup.GKOption.ALL);
        List<DishGroup> dishGroupList = new ArrayList<>();
        boolean hasPackage = IOrderPackage.hasPackage();
        if ("ALL".equals(cpff_category_filter)) {
            if (hasPackage) {
                dishGroupList.addAll(IOrderPackage.getPackageGroups());
            }
            dishGroupList.addAll(allDishGroupList);
        } else {
            // The result follows the order of codes in the stored string, which
            // on_cpff_category_filter_clicked writes in dialog order.
            String[] split = cpff_category_filter.split(",");
            for (String bh : split) {
                DishGroup dishGroup = DishListDataHandler.findDishGroup(bh);
                if (dishGroup == null) {
                    dishGroup = IOrderPackage.getGroup(bh);
                }
                if (dishGroup != null) {
                    dishGroupList.add(dishGroup);
                }
            }
        }

        return dishGroupList;
    }

    private static String cpff_category_filter() {
        // Defaults to ALL, so every group is shown until the multi-choice dialog replaces the
        // value with explicit codes after the first toggle.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_category_filter", "ALL");
    }

    private static void cpff_category_filter(String s) {
        // Private because, within this class, only the multi-choice dialog in
        // on_cpff_category_filter_clicked writes this key.
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putString("cpff_category_filter", s).apply();
    }

    public static String cpff_show_parent_cate() {
        // Returns dept, print or the default none; set_cpff_show_parent_cate_summary treats any
        // other value the same as none.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_show_parent_cate", "none");
    }

    /**
     * Copies the currently opened database file into the iorder/databases write directory, naming
     * the copy with a timestamp, an underscore and the original file name. A progress dialog stays
     * up until the copy task reports back.
     */
    public static void on_pf_copy_database_click(final ExActivity activity) {
        final File fromFile = new File(DBInterface.openWritableDatabase().getPath());
        final String toDir = SDCardUtil.getWriteDir(activity, "iorder/databases");
        // The timestamp has minute resolution, so two copies made within the same minute get the
        // same target name.
        final String toFileName = yyyy_MM_dd_HH_mm.format(new Date()) + "_" + fromFile.getName();
        activity.showProgressDialog("拷贝中...");
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The returned string carries either the success text after a normal copy or,
                    // when copyFile throws IOException, the message produced by ExceptionUtils.
                    FileUtils.copyFile(fromFile, new File(toDir, toFileName));
                    return "拷贝成功";
                } catch (IOException e) {
                    return ExceptionUtils.getMessage(e);
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // Closes the progress dialog opened before execute, then toasts whichever message
                // doInBackground returned.
                activity.closeProgressDialog();
                AlertUtil.toast(s);
            }
        }.execute();
    }

    public static float cpff_screen_density_setting() {
        // Density override factor with a default of 1; onCpffScreenDensitySettingClicked accepts
        // 0.3 to 3 and stores it as a float.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getFloat("cpff_screen_density_setting", 1f);
    }

    public static int getCpffMainUIRowNumber() {
        // Stored as a string, because the row and column dialogs write it with putString;
        // Integer.valueOf parses it, and 2 is the default.
        return Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                        .getString("cpff_main_ui_row_number", "2")
        );
    }

    /**
     * 是否显示全屏大图
     */
    public static boolean cpff_show_bigImg_full_screen() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_show_bigImg_full_screen", false);
    }

    public static boolean cpff_main_ui_cancel_join_dish() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_main_ui_cancel_join_dish", false);
    }

    public static boolean cpff_alway_show_cate_list() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_alway_show_cate_list", true);
    }

    public static int getCpffMainUIColumnNumber() {
        // Uses the same string storage as the row number, with 3 as the default column count.
        return Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                        .getString("cpff_main_ui_column_number", "3")
        );
    }

    public static int getScreenTimeOut() {
        // Seconds of inactivity before the screen timeout fires. The default 0 means the timeout
        // is off, which matches setCpffScreenTimeOutVal: it shows the switch checked only for
        // values above 0.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_screen_time_out_val", 0);
    }

    public static int getCpffAutoScrollIntervalValue() {
        // In seconds, default 8; the edit dialog accepts 5 to 1000.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_auto_scroll_interval_val", 8);
    }

    public static int getHotpotColumnCount() {
        // Defaults to 0; the edit dialog accepts 5 to 100.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_hotpot_column_count", 0);
    }

    public static String getCpffMainShowMode() {
        // Mode string shared by the is...Mode checks below; the default is electronic_cookbook.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_main_show_mode", "electronic_cookbook");
    }

    public static void setCppffMainShowModeElectronic() {
        // Written with apply; readers in this process see the new mode at once because apply
        // updates the in-memory values before writing to disk.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ExApplication.get());
        shared.edit().putString("cpff_main_show_mode", "electronic_cookbook").apply();
    }

    public static boolean isHotpotMode() {
        // Exact string match, so only the value hotpot counts.
        return "hotpot".equals(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_main_show_mode", "electronic_cookbook"));
    }

    public static boolean isElectronicCookbookMode() {
        String main_show_mode = getCpffMainShowMode();
        return "electronic_cookbook".equals(main_show_mode)
                || "default".equals(main_show_mode); // default 按电子菜谱模式处理
    }

    public static boolean isSelfServiceNormalMode() {
        return "self_service_normal".equals(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_main_show_mode", "electronic_cookbook"));
    }

    public static boolean isSelfServiceTeaMode() {
        // Delegates to isSelfServiceTeaModeInternal. The match there is exact, so
        // self_service_tea_balance does not count as tea mode.
        return isSelfServiceTeaModeInternal();
    }

    public static boolean isSelfServiceTeaModeInternal() {
        return "self_service_tea".equals(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_main_show_mode", "electronic_cookbook"));
    }

    public static boolean isSelfServiceTeaBalanceMode() {
        return "self_service_tea_balance".equals(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_main_show_mode", "electronic_cookbook"));
    }

    public static boolean isSelfServiceBalanceMode() {
        return "self_service_balance".equals(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_main_show_mode", "electronic_cookbook"));
    }

    public static int getHotpotRowWidth() {
        // Divides the screen width into hotpotRowCount equal parts after reserving 25dp per part.
        // Example: with widthPixels 1280, a row count of 3 and a dipPx of 50, the result is (1280
        // - 150) / 3 = 376 pixels, with the integer remainder dropped. The row-count dialog stores
        // only 1 to 10, and the default is 3.
        int hotpotRowCount = getHotpotRowCount();
        Resources resources = ExApplication.get().getResources();
        int dipPx = ViewUtils.getDipPx(resources, 25f);
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels - (dipPx * hotpotRowCount);
        return screenWidth / hotpotRowCount;
    }

    public static int getHotpotRowCount() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("cpff_hotpot_row_count", 3);
    }

    public static float getFontScale() {
        // Stored as a string by the font-scale preference and parsed with Float.valueOf; the
        // default is 1.
        return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("iorder_font_scale", "1"));
    }

    public static String get_cpff_self_service_table_no() {
        // Null when no table has been set; get_cpff_self_service_table_name and the table summary
        // both treat empty as unset.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_self_service_table_no", null);
    }

    public static String get_cpff_self_service_operator() {
        // Null when no operator account has been saved.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_self_service_operator", null);
    }

    public static String get_cpff_self_service_operator_pwd() {
        // Unlike the account, this defaults to an empty string, and the password dialog allows an
        // empty value to be saved.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_self_service_operator_pwd", "");
    }

    public static boolean cpff_self_service_operator_need() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_self_service_operator_need", true);
    }

    public static String get_cpff_self_service_timer_name() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("cpff_self_service_timer_name", "计时器");
    }

    public static boolean cpff_self_service_settle_confirm_dish() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_self_service_settle_confirm_dish", false);
    }

    public static long get_cpff_self_service_screen_time_out() {
        // In milliseconds, default one minute (60,000). The edit dialog stores 1 to 60 minutes
        // with putLong, and getLong needs a long to read it back.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getLong("cpff_self_service_screen_time_out", 1 * 60 * 1000);
    }

    public static long get_cpff_self_service_time_for_out() {
        // In milliseconds, default fifteen minutes (900,000). A stored 0 means the timer is not
        // shown, as refresh_cpff_self_service_time_for_out_summary reports.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getLong("cpff_self_service_time_for_out", 15 * 60 * 1000);
    }

    public static boolean cpff_self_service_hide_product_price() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_self_service_hide_product_price", false);
    }

    public static boolean cpff_self_service_hide_btn_notify_pay_bill() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_self_service_hide_btn_notify_pay_bill", false);
    }

    public static boolean cpff_self_service_hide_btn_self_pay_bill() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_self_service_hide_btn_self_pay_bill", false);
    }

    /**
     * 自助茶点模式隐藏收款码按钮
     */
    public static boolean cpff_self_service_tea_mode_hide_code_bill_btn() {
        // Defaults to true, so the button stays hidden until this flag is turned off.
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_self_service_tea_mode_hide_code_bill_btn", true);
    }

    public static boolean cpff_self_service_show_normal_cookway_in_take_dish_detail_dialog() {
        // Computes a default that depends on the mode, and lets an explicitly stored boolean
        // override it. A mode containing self_service_ or electronic_cookbook gets false; other
        // modes, such as hotpot, get true.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ExApplication.get());
        boolean isSelfServiceMode = getCpffMainShowMode().contains("self_service_");
        String showMode = getCpffMainShowMode();
        boolean isElectronicCookBookMode = showMode.contains("electronic_cookbook");
        boolean canShow = !isSelfServiceMode && !isElectronicCookBookMode;
        boolean canShowDefault;
        if (canShow) {
            canShowDefault = true;
        } else {
            canShowDefault = false;
        }
        // When the mode contains default, this method rewrites the stored mode to
        // electronic_cookbook as a side effect, and the flag's default becomes false, the same as
        // in the electronic cookbook case.
        if (showMode.contains("default")) {
            //default 模式转换为电子菜谱模式
            setCppffMainShowModeElectronic();
            canShowDefault = false;
        }

        // A stored value wins whenever the key exists; the computed default applies only if the
        // key was never written.
        return shared.getBoolean("cpff_self_service_show_normal_cookway_in_take_dish_detail_dialog", canShowDefault);
    }

    public static boolean cpff_show_wait_flag() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("cpff_show_wait_flag", false);
    }

    public static boolean isSelfService() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ExApplication.get());
        // Prefix test, so each of the four self_service_ modes counts, unlike the exact-match
        // checks above.
        return shared.getString("cpff_main_show_mode", "electronic_cookbook").contains("self_service_");
    }

    public static String get_cpff_self_service_table_name() {
        // Looks up the stored table code with DishTable.findByBH and returns that table's name; an
        // unset code, or a code with no matching table, gives an empty string.
        String tableNo = get_cpff_self_service_table_no();
        if (StringUtil.isNotEmpty(tableNo)) {
            DishTable byBH = DishTable.findByBH(tableNo);
            if (byBH != null) {
                return byBH.getMc();
            }
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation must happen before any findPreference below. Each lookup in this method
        // dereferences its result without a null check, so each key must exist in the XML.
        addPreferencesFromResource(R.xml.cpff_setting_preferences);

        // Taken after inflation; the handlers and ScreenTimeOutChangeListener use it for writes
        // and for the timeout value.
        mSharedPreferences = getPreferenceManager().getSharedPreferences();

        Preference cpff_show_parent_cate = findPreference("cpff_show_parent_cate");
        cpff_show_parent_cate.setOnPreferenceChangeListener(this);
        // Each summary helper reads the stored value through the static accessors, so the screen
        // shows the current state when it opens.
        set_cpff_show_parent_cate_summary();

        Preference cpff_main_ui_row_number = findPreference("cpff_main_ui_row_number");
        cpff_main_ui_row_number.setOnPreferenceClickListener(this);
        set_cpff_main_ui_row_number_value();

        Preference cpff_main_ui_column_number = findPreference("cpff_main_ui_column_number");
        cpff_main_ui_column_number.setOnPreferenceClickListener(this);
        set_cpff_main_ui_column_number_value();

        Preference cpff_server_address = findPreference("cpff_server_address");
        cpff_server_address.setSummary(ServerAddressUtils.getSettingServerAddress());
        cpff_server_address.setOnPreferenceClickListener(this);

        // A separate listener, because the timeout switch keeps its own state across change
        // events: the last value and a suppression flag.
        ScreenTimeOutChangeListener mScreenTimeOutChangeListener = new ScreenTimeOutChangeListener();

        SwitchPreference cpff_screen_time_out = (SwitchPreference) findPreference("cpff_screen_time_out");
        cpff_screen_time_out.setOnPreferenceChangeListener(mScreenTimeOutChangeListener);
        // Syncs the switch's checked state and summary with the stored seconds. It runs before the
        // switch may be removed further down, because it finds the switch by key.
        mScreenTimeOutChangeListener.setCpffScreenTimeOutVal();

        Preference cpff_auto_scroll_interval = findPreference("cpff_auto_scroll_interval");
        cpff_auto_scroll_interval.setOnPreferenceClickListener(this);
        setCpffAutoScrollIntervalValue();

        Preference cpff_hotpot_column_count = findPreference("cpff_hotpot_column_count");
        cpff_hotpot_column_count.setOnPreferenceClickListener(this);
        set_cpff_hotpot_column_count_value();

        ListPreference cpff_main_show_mode = (ListPreference) findPreference("cpff_main_show_mode");
        cpff_main_show_mode.setOnPreferenceChangeListener(this);
        set_cpff_main_show_mode_value();

        Preference cpff_hotpot_row_count = findPreference("cpff_hotpot_row_count");
        cpff_hotpot_row_count.setOnPreferenceClickListener(this);
        set_cpff_hotpot_row_count_value();

        // The width preference is detached from the hotpot screen right after lookup, so it is not
        // displayed; the field keeps it reachable for the summary update.
        cpff_hotpot_row_width = findPreference("cpff_hotpot_row_width");
        PreferenceScreen cpff_hotpot_setting_ps = (PreferenceScreen) findPreference("cpff_hotpot_setting_ps");
        cpff_hotpot_setting_ps.removePreference(cpff_hotpot_row_width);
        cpff_hotpot_row_width.setOnPreferenceClickListener(this);
        set_cpff_hotpot_row_width_value();

        Preference cpff_desktop_app = findPreference("cpff_desktop_app");
        cpff_desktop_app.setOnPreferenceClickListener(this);

        Preference cpff_syn_db = findPreference("cpff_syn_db");
        // The summary shows the local database version when DbIdentifierUtils has one, or a prompt
        // to sync manually when the version is empty.
        String currentVersion = DbIdentifierUtils.getCurrentVersion(getActivity());
        if (StringUtil.isEmpty(currentVersion)) {
            cpff_syn_db.setSummary("点击手动同步数据库");
        } else {
            cpff_syn_db.setSummary("当前数据库版本号(" + currentVersion + ")");
        }
        cpff_syn_db.setOnPreferenceClickListener(this);

        Preference iorder_font_scale = findPreference("iorder_font_scale");
        iorder_font_scale.setOnPreferenceChangeListener(this);

        Preference cpff_screen_density_setting = findPreference("cpff_screen_density_setting");
        cpff_screen_density_setting.setOnPreferenceClickListener(this);

        Preference cpff_self_service_table_no = findPreference("cpff_self_service_table_no");
        cpff_self_service_table_no.setOnPreferenceClickListener(this);
        refresh_cpff_self_service_table_no_summary();

        Preference cpff_self_service_operator = findPreference("cpff_self_service_operator");
        cpff_self_service_operator.setOnPreferenceClickListener(this);
        refresh_cpff_self_service_operator_summary();

        Preference cpff_self_service_operator_pwd = findPreference("cpff_self_service_operator_pwd");
        cpff_self_service_operator_pwd.setOnPreferenceClickListener(this);
        refresh_cpff_self_service_operator_pwd_summary();

        Preference cpff_self_service_timer_name = findPreference("cpff_self_service_timer_name");
        cpff_self_service_timer_name.setOnPreferenceClickListener(this);
        refresh_cpff_self_service_timer_name_summary();

        Preference cpff_self_service_screen_time_out = findPreference("cpff_self_service_screen_time_out");
        cpff_self_service_screen_time_out.setOnPreferenceClickListener(this);
        refresh_cpff_self_service_screen_time_out_summary();

        Preference cpff_self_service_time_for_out = findPreference("cpff_self_service_time_for_out");
        cpff_self_service_time_for_out.setOnPreferenceClickListener(this);
        refresh_cpff_self_service_time_for_out_summary();

        Preference cpff_show_system_bar_sp = findPreference("cpff_show_system_bar");
        cpff_show_system_bar_sp.setOnPreferenceClickListener(this);

        Preference cpff_hide_system_bar_sp = findPreference("cpff_hide_system_bar");
        cpff_hide_system_bar_sp.setOnPreferenceClickListener(this);

        Preference send_log_file_sp = findPreference("send_log_file");
        send_log_file_sp.setOnPreferenceClickListener(this);

        Preference exit_app_sp = findPreference("cpff_exit_app");
        exit_app_sp.setOnPreferenceClickListener(this);

        Preference pf_device_no = findPreference("pf_device_no");
        // Built once at creation from Config fields, so the device and version text does not
        // change while the screen is open.
        pf_device_no.setSummary("设备号：" + Config.Device_ID + "\n版本名：" + Config.VERSION_NAME + "，版本号：" + Config.VERSION_CODE + "，Git版本号：" + Config.GIT_VERSION);

        Preference pf_device_info = findPreference("pf_device_info");
        Resources resources = ExApplication.get().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Screen size comes from ScreenUtils; the density figures come from the application's
        // DisplayMetrics.
        String deviceInfo = "屏幕：" + ScreenUtils.getScreenWidth() + "x" + ScreenUtils.getScreenHeight()
                + "；density：" + dm.density
                + "；densityDpi：" + dm.densityDpi
                + "；xdpi：" + dm.xdpi
                + "；ydpi：" + dm.ydpi;
        pf_device_info.setSummary(deviceInfo);

        Preference pf_copy_database = findPreference("pf_copy_database");
        pf_copy_database.setOnPreferenceClickListener(this);

        Preference into_queue_system = findPreference("into_queue_system");
        into_queue_system.setOnPreferenceClickListener(this);

        Preference cpff_category_filter = findPreference("cpff_category_filter");
        cpff_category_filter.setOnPreferenceClickListener(this);
        set_cpff_category_filter_summary();

        Preference cpff_self_service_gird_count = findPreference("cpff_self_service_gird_count");
        cpff_self_service_gird_count.setOnPreferenceClickListener(this);
        set_cpff_self_service_gird_count_summary();

        Preference cpff_self_service_cate_gird_count = findPreference("cpff_self_service_cate_gird_count");
        cpff_self_service_cate_gird_count.setOnPreferenceClickListener(this);
        set_cpff_self_service_cate_gird_count_summary();

        Preference cpff_auto_shutdown_time = findPreference("cpff_auto_shutdown_time");
        cpff_auto_shutdown_time.setOnPreferenceClickListener(this);
        // The summary is filled while the preference is still attached, since
        // set_cpff_auto_shutdown_time_summary finds it by key.
        set_cpff_auto_shutdown_time_summary();
        // 不显示自动关机配置
        getPreferenceScreen().removePreference(cpff_auto_shutdown_time);

        Preference cpff_auto_screen_off_on = findPreference("cpff_auto_screen_off_on");
        cpff_auto_screen_off_on.setOnPreferenceClickListener(this);
        set_cpff_auto_screen_off_on_summary();

        //非电子菜谱模式，不显示屏幕超时的配置
        if (!isElectronicCookbookMode()) {
            getPreferenceScreen().removePreference(cpff_screen_time_out);
        }

        // Toggling this switch only prompts for a restart; returning true lets the platform
        // persist the new value.
        findPreference("cpff_alway_show_cate_list").setOnPreferenceChangeListener((preference, newValue) -> {
            restartOnChangeCpffCategoryFilter();
            return true;
        });

        // Reacts to keys written anywhere in the default SharedPreferences, not only through this
        // screen. A parent-category change prompts a restart, and either pay-bill button flag
        // posts OnSettingBtnShowEvent on the default EventBus, so subscribers learn that the
        // button settings changed.
        mPrefChangeListener = (sharedPreferences, key) -> {
            if ("cpff_show_parent_cate".equals(key)) {
                restartOnChangeCpffCategoryFilter();
            } else if ("cpff_self_service_hide_btn_self_pay_bill".equals(key)) {
                EventBus.getDefault().post(new OnSettingBtnShowEvent());
            } else if ("cpff_self_service_hide_btn_notify_pay_bill".equals(key)) {
                EventBus.getDefault().post(new OnSettingBtnShowEvent());
            }
        };
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    }

    private void set_cpff_self_service_gird_count_summary() {
        Preference cpff_self_service_gird_count = findPreference("cpff_self_service_gird_count");
        // The count is read back from preferences rather than taken from the dialog choice, so the
        // summary shows what was stored.
        cpff_self_service_gird_count.setSummary("当前显示数量：" + cpff_self_service_gird_count());
    }

    private void set_cpff_self_service_cate_gird_count_summary() {
        Preference cpff_self_service_cate_gird_count = findPreference("cpff_self_service_cate_gird_count");
        cpff_self_service_cate_gird_count.setSummary("当前显示数量：" + cpff_self_service_cate_gird_count());
    }

    private void set_cpff_auto_shutdown_time_summary() {
        Preference cpff_auto_shutdown_time = findPreference("cpff_auto_shutdown_time");
        cpff_auto_shutdown_time.setSummary(cpff_auto_shutdown_time_summary());
    }

    final void set_cpff_auto_screen_off_on_summary() {
        Preference cpff_auto_screen_off_on = findPreference("cpff_auto_screen_off_on");
        cpff_auto_screen_off_on.setSummary(cpff_auto_screen_off_on_summary());
    }

    private String cpff_auto_shutdown_time_summary() {
        // Index 0 at or above 0 means a time is set. Minutes are not zero-padded here: hour 9 and
        // minute 5 display as 9:5.
        int[] ints = cpff_auto_shutdown_time_hour_minute();
        String time_str = "不关机";
        if (ints[0] >= 0) {
            time_str = ints[0] + ":" + ints[1];
        }

        return "自动关机设置需要【ROOT权限】\n第一次设置ROOT授权时可能会卡机1分钟左右\n当前自动关机时间为：" + time_str;
    }

    private String cpff_auto_screen_off_on_summary() {
        // cpff_auto_screen_off_on_hour_minute returns four entries on both of its paths; index 0
        // equal to -1 means no times are shown. Example: off 22:30 and on 7:05 display as 22:30
        // for off and 07:05 for on.
        int[] ints = cpff_auto_screen_off_on_hour_minute();
        String time_str = "不关屏";
        if (ints != null && ints.length == 4 && ints[0] != -1) {
            String screenOffHour = getTimeStr(ints[0]);
            String screenOffMinute = getTimeStr(ints[1]);
            String screenOnHour = getTimeStr(ints[2]);
            String screenOnMinute = getTimeStr(ints[3]);
            time_str = "关屏：" + screenOffHour + ":" + screenOffMinute + "；开屏：" + screenOnHour + ":" + screenOnMinute;
        }

        return "当前设置：" + time_str;
    }

    public String getTimeStr(int time) {
        // Pads single digits to two characters: 7 gives 07, while 12 stays 12.
        if (time < 10) {
            return "0" + time;
        }

        return time + "";
    }

    private void set_cpff_category_filter_summary() {
        // Joins the group names in filter order by prefixing each one with a comma and then
        // stripping the first comma. Example: names A and B build ",A,B", which becomes "A,B". An
        // empty filter list leaves the text after the label empty.
        Preference cpff_category_filter = findPreference("cpff_category_filter");
        List<DishGroup> dishGroupList = getCpffCategoryFilterList();
        String str = "";
        for (DishGroup dishGroup : dishGroupList) {
            str += "," + dishGroup.getMc();
        }
        if (str.startsWith(",")) {
            str = str.substring(1);
        }

        cpff_category_filter.setSummary("已选:" + str);
    }

    private void refresh_cpff_self_service_timer_name_summary() {
        Preference cpff_self_service_timer_name = findPreference("cpff_self_service_timer_name");
        String timer_name = get_cpff_self_service_timer_name();
        cpff_self_service_timer_name.setSummary("用以向用户说明计时器的作用," + "当前值(" + timer_name + ")");
    }

    private void refresh_cpff_self_service_screen_time_out_summary() {
        Preference cpff_self_service_screen_time_out = findPreference("cpff_self_service_screen_time_out");
        long screen_time_out = get_cpff_self_service_screen_time_out();
        // The minutes shown are the stored milliseconds divided by 60,000; for example, 300,000 ms
        // shows 5.
        int screen_time_out_minute = (int) screen_time_out / (60 * 1000);
        cpff_self_service_screen_time_out.setSummary("我的菜单和点菜界面，在设定的时间内（分钟）无操作，就返回主界面，当前值(" + screen_time_out_minute + "分钟)");
    }

    private void refresh_cpff_self_service_time_for_out_summary() {
        Preference cpff_self_service_time_for_out = findPreference("cpff_self_service_time_for_out");
        long time_for_out = get_cpff_self_service_time_for_out();
        int time_for_out_minute = (int) time_for_out / (60 * 1000);
        // Zero minutes is the off value written by onCpffSelfServiceTimeForOutClicked, so the
        // summary says the timer is hidden.
        if (time_for_out_minute != 0) {
            cpff_self_service_time_for_out.setSummary("在设置的时间内上菜," + "当前值(" + time_for_out_minute + "分钟)");
        } else {
            cpff_self_service_time_for_out.setSummary("不显示计时器");
        }
    }

    private void refresh_cpff_self_service_operator_pwd_summary() {
        Preference cpff_self_service_operator_pwd = findPreference("cpff_self_service_operator_pwd");
        String str = get_cpff_self_service_operator_pwd();
        // An empty or null value shows nothing after the label.
        if (StringUtil.isEmpty(str)) {
            str = "";
        }
        cpff_self_service_operator_pwd.setSummary("当前：" + str);
    }

    private void refresh_cpff_self_service_operator_summary() {
        Preference cpff_self_service_operator = findPreference("cpff_self_service_operator");
        String str = get_cpff_self_service_operator();
        // A missing account (the null default) or an empty string shows the none placeholder.
        if (StringUtil.isEmpty(str)) {
            str = "无";
        }
        cpff_self_service_operator.setSummary("当前：" + str);
    }

    private void refresh_cpff_self_service_table_no_summary() {
        Preference cpff_self_service_table_no = findPreference("cpff_self_service_table_no");
        String str = get_cpff_self_service_table_no();
        if (StringUtil.isEmpty(str)) {
            str = "无";
        }
        cpff_self_service_table_no.setSummary("当前台号：" + str);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Listener shared by both restart prompts below; confirming exits through ExitAppUtil.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            ExitAppUtil.exitAppImmediately(getActivity());
        };
        if ("cpff_main_show_mode".equals(preference.getKey())) {
            // Writes the mode before returning so that set_cpff_main_show_mode_value, which reads
            // preferences, shows the new mode. The ListPreference itself persists newValue only
            // after this method returns true.
            mSharedPreferences.edit().putString("cpff_main_show_mode", newValue.toString()).apply();
            set_cpff_main_show_mode_value();
            AlertUtil.alert(getActivity(), "修改显示模式后，需要重启应用生效,点击确定重启", listener, true);
        } else if ("iorder_font_scale".equals(preference.getKey())) {
            // The font scale is read only through getFontScale, so the change is offered with a
            // restart.
            AlertUtil.alert(getActivity(), "设置字体大小后，需要重启应用生效,点击确定重启", listener, true);
        } else if ("cpff_show_parent_cate".equals(preference.getKey())) {
            // Uses newValue directly, because the store still holds the old choice at this point.
            // The restart prompt for this key comes from mPrefChangeListener once the value is
            // saved.
            set_cpff_show_parent_cate_summary((String) newValue);
        }
        // Returning true for each key lets the framework persist the new value.
        return true;
    }

    private void set_cpff_show_parent_cate_summary() {
        String key = CpffSettingFragment.cpff_show_parent_cate();
        set_cpff_show_parent_cate_summary(key);
    }

    private void set_cpff_show_parent_cate_summary(String key) {
        Preference cpff_show_parent_cate = findPreference("cpff_show_parent_cate");
        // dept and print get their own text; none and any unknown value share the default text.
        if ("dept".equals(key)) {
            cpff_show_parent_cate.setSummary("显示部门分类");
        } else if ("print".equals(key)) {
            cpff_show_parent_cate.setSummary("显示打印分类");
        } else {
            cpff_show_parent_cate.setSummary("默认：不显示");
        }
    }

    private void set_cpff_main_ui_row_number_value() {
        Preference cpff_main_ui_row_number = findPreference("cpff_main_ui_row_number");
        cpff_main_ui_row_number.setSummary("当前值：" + getCpffMainUIRowNumber() + "行");
    }

    private void set_cpff_main_ui_column_number_value() {
        Preference cpff_main_ui_column_number = findPreference("cpff_main_ui_column_number");
        cpff_main_ui_column_number.setSummary("当前值：" + getCpffMainUIColumnNumber() + "列");
    }

    private void set_cpff_main_show_mode_value() {
        // Checks the modes in turn. Anything unmatched, including default and electronic_cookbook,
        // falls through to the electronic cookbook label.
        Preference cpff_main_show_mode = findPreference("cpff_main_show_mode");
        if (isHotpotMode()) {
            cpff_main_show_mode.setSummary("当前值：火锅菜单模式");
        } else if (isSelfServiceBalanceMode()) {
            cpff_main_show_mode.setSummary("当前值：自助模式(储值)");
        } else if (isSelfServiceNormalMode()) {
            cpff_main_show_mode.setSummary("当前值：自助模式(普通)");
        } else if (isSelfServiceTeaBalanceMode()) {
            cpff_main_show_mode.setSummary("当前值：自助茶点模式(储值)");
        } else if (isSelfServiceTeaMode()) {
            cpff_main_show_mode.setSummary("当前值：自助茶点模式");
        } else {
            cpff_main_show_mode.setSummary("当前值：电子菜谱模式");
        }
    }

    private void set_cpff_hotpot_column_count_value() {
        Preference cpff_hotpot_column_count = findPreference("cpff_hotpot_column_count");
        cpff_hotpot_column_count.setSummary("当前值：" + getHotpotColumnCount() + "行");
    }

    private void set_cpff_hotpot_row_width_value() {
        // Shows the width computed by getHotpotRowWidth, which depends on the screen width and the
        // stored row count.
        cpff_hotpot_row_width.setSummary("当前值：" + getHotpotRowWidth() + "像素");
    }

    private void set_cpff_hotpot_row_count_value() {
        Preference cpff_hotpot_row_count = findPreference("cpff_hotpot_row_count");
        cpff_hotpot_row_count.setSummary("当前值：" + getHotpotRowCount() + "列");
    }

    private void setCpffAutoScrollIntervalValue() {
        Preference cpff_auto_scroll_interval = findPreference("cpff_auto_scroll_interval");
        cpff_auto_scroll_interval.setSummary("当前值：" + getCpffAutoScrollIntervalValue() + "秒");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("cpff_main_ui_row_number".equals(preference.getKey())) {
            // Keypad dialog with no decimal point. Confirm accepts 1 to 20 and stores the number
            // as a string, to match the parse in getCpffMainUIRowNumber.
            new Key9Dialog.Builder(getActivity())
                    .setTitle("请输入行数")
                    .setCanDot(false)
                    .setConfirmListener((dialog, text, textHint) -> {
                        DialogUtils.MakeNotCancelDialog(dialog);
                        Integer integer = Integer.valueOf(text);
                        // Out-of-range input shows an alert and returns without cancelling the
                        // dialog. Input in range is stored, the dialog is cancelled and the
                        // summary is refreshed.
                        if (integer < 1 || integer > 20) {
                            AlertUtil.alert(getActivity(), "请输入1-20之间的数字");
                        } else {
                            DialogUtils.MakeCanCancelDialog(dialog);
                            mSharedPreferences.edit().putString("cpff_main_ui_row_number", String.valueOf(integer)).apply();
                            dialog.cancel();
                            set_cpff_main_ui_row_number_value();
                        }
                    })
                    .setCancelListener(dialog -> {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    })
                    .setCancelable(false)
                    .show();
            return false;
        }

        if ("cpff_main_ui_column_number".equals(preference.getKey())) {
            new Key9Dialog.Builder(getActivity())
                    .setTitle("请输入列数")
                    .setCanDot(false)
                    .setConfirmListener((dialog, text, textHint) -> {
                        DialogUtils.MakeNotCancelDialog(dialog);
                        Integer integer = Integer.valueOf(text);
                        if (integer < 1 || integer > 20) {
                            AlertUtil.alert(getActivity(), "请输入1-20之间的数字");
                        } else {
                            DialogUtils.MakeCanCancelDialog(dialog);
                            preference.setSummary(String.valueOf(integer));
                            mSharedPreferences.edit().putString("cpff_main_ui_column_number", String.valueOf(integer)).apply();
                            dialog.cancel();
                            set_cpff_main_ui_column_number_value();
                        }
                    })
                    .setCancelListener(dialog -> {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    })
                    .setCancelable(false)
                    .show();
            return false;
        }

        if ("cpff_server_address".equals(preference.getKey())) {
            // Hands control to ServerAddressUtils. The summary is refreshed only when its callback
            // reports a successful connection, so a failed attempt leaves the old address shown.
            ServerAddressUtils.onServerSettingBtnClicked((ExActivity) getActivity(), connectSuccess -> {
                if (connectSuccess) {
                    preference.setSummary(ServerAddressUtils.getSettingServerAddress());
                }
            });
        } else if ("cpff_auto_scroll_interval".equals(preference.getKey())) {
            new Key9Dialog.Builder(getActivity())
                    .setTitle("请输入")
                    .setTextHint("间隔时间(单位：秒)")
                    .setCanDot(false)
                    .setConfirmBtnText("确定")
                    .setConfirmListener((dialog, text, textHint) -> {
                        DialogUtils.MakeNotCancelDialog(dialog);
                        // Starts at 0 so that unparsable text falls below the minimum of 5 and
                        // gets the range alert instead of an exception.
                        Integer val = 0;
                        try {
                            val = Integer.valueOf(text);
                        } catch (Exception ignored) {
                        }
                        if (val < 5 || val > 1000) {
                            AlertUtil.alert(getActivity(), "请输入有效值(5-1000).");
                            return;
                        }
                        // Stored under an int key separate from the preference key
                        // cpff_auto_scroll_interval; getCpffAutoScrollIntervalValue reads this
                        // one.
                        mSharedPreferences.edit().putInt("cpff_auto_scroll_interval_val", val).apply();
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                        setCpffAutoScrollIntervalValue();
                    })
                    .setCancelText("取消")
                    .setCancelListener(dialog -> {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                    })
                    .show();
        } else if ("cpff_syn_db".equals(preference.getKey())) {
            onCpffSynDbClicked();
        } else if ("cpff_hotpot_column_count".equals(preference.getKey())) {
            onCpffHotpotColumnCountClicked();
        } else if ("cpff_hotpot_row_width".equals(preference.getKey())) {
            onCpffHotpotRowWidthClicked();
        } else if ("cpff_hotpot_row_count".equals(preference.getKey())) {
            on_cpff_hotpot_row_count_clicked();
        } else if ("cpff_desktop_app".equals(preference.getKey())) {
            onCpffDesktopAppClicked();
        } else if ("cpff_self_service_table_no".equals(preference.getKey())) {
            onCpffSingleBillTableNoClicked();
        } else if ("cpff_screen_density_setting".equals(preference.getKey())) {
            onCpffScreenDensitySettingClicked();
        } else if ("cpff_self_service_operator".equals(preference.getKey())) {
            onCpffSingleBillOperatorClicked();
        } else if ("cpff_self_service_operator_pwd".equals(preference.getKey())) {
            onCpffSingleBillOperatorPwdClicked();
        } else if ("cpff_self_service_timer_name".equals(preference.getKey())) {
            onCpffSelfServiceTimerNameClicked();
        } else if ("cpff_self_service_screen_time_out".equals(preference.getKey())) {
            on_cpff_self_service_screen_time_out_clicked();
        } else if ("cpff_self_service_time_for_out".equals(preference.getKey())) {
            onCpffSelfServiceTimeForOutClicked();
        } else if ("cpff_show_system_bar".equals(preference.getKey())) {
            onCpffShowSystemBarClicked();
        } else if ("cpff_hide_system_bar".equals(preference.getKey())) {
            onCpffHideSystemBarClicked();
        } else if ("send_log_file".equals(preference.getKey())) {
            onSendLogFileClicked();
        } else if ("cpff_exit_app".equals(preference.getKey())) {
            onCpffExitAppClicked();
        } else if ("into_queue_system".equals(preference.getKey())) {
            on_into_queue_system_clicked();
        } else if ("cpff_category_filter".equals(preference.getKey())) {
            on_cpff_category_filter_clicked();
        } else if ("cpff_self_service_gird_count".equals(preference.getKey())) {
            on_cpff_self_service_gird_count_clicked();
        } else if ("cpff_self_service_cate_gird_count".equals(preference.getKey())) {
            on_cpff_self_service_cate_gird_count_clicked();
        } else if ("cpff_auto_shutdown_time".equals(preference.getKey())) {
            on_cpff_auto_shutdown_time_clicked();
        } else if ("cpff_auto_screen_off_on".equals(preference.getKey())) {
            on_cpff_auto_screen_off_on_clicked();
        } else if ("pf_copy_database".equals(preference.getKey())) {
            // Cast to ExActivity because the copy helper uses its progress dialog methods, so the
            // host activity must be an ExActivity.
            ExActivity activity = (ExActivity) getActivity();
            on_pf_copy_database_click(activity);
        }
        return true;
    }

    private void onCpffScreenDensitySettingClicked() {
        // A stored 1, the default, pre-fills an empty field so that the hint with the range is
        // visible; a stored 1.5 pre-fills 1.5.
        float val = cpff_screen_density_setting();
        String str = "" + val;
        if (val == 1) {
            str = "";
        }
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入屏幕密度值")
                .setTextHint("值范围：0.3 - 3(密度越小，显示越大)，默认：1")
                .setText(str)
                .setConfirmBtnText("确定")
                .setCanDot(true)
                .setConfirmListener((dialog, text, textHint) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);

                    // Starts at -1 so that unparsable input fails the 0.3 to 3 range check.
                    // Example: 2.5 is stored, while 0.2 or empty text shows the alert.
                    Float val1 = -1f;
                    try {
                        val1 = Float.valueOf(text);
                    } catch (Exception e) {

                    }
                    if ((val1 < 0.3) || (val1 > 3)) {
                        AlertUtil.alert(getActivity(), "请输入正确的数值。");
                        return;
                    }
                    mSharedPreferences.edit().putFloat("cpff_screen_density_setting", val1).apply();
                    DialogUtils.Cancel(dialog);
                    // Reuses the generic restart prompt; its wording does not mention the category
                    // filter, so it fits the density change as well.
                    restartOnChangeCpffCategoryFilter();
                })
                .setCancelText("关闭")
                .setCancelListener(dialog -> {
                    dialog.cancel();
                })
                .show();
    }

    private void onSendLogFileClicked() {
        // HttpAsyncTask sends the log file directory through sendLogs while showing a progress
        // message, and onSuccess toasts the returned text.
        new HttpAsyncTask<Void, Void, String>((ExActivity) getActivity()) {

            @Override
            protected HttpResult<String> doInBackground() {
                HttpAccess.sendLogs(HttpLog.getLogFileDir());
                // The success text is returned whenever sendLogs returns normally; no upload
                // result is examined here.
                return new HttpResult<>("发送成功");
            }

            @Override
            protected void onSuccess(String s) {
                Toast.makeText(CpffSettingFragment.this.getActivity(), s, Toast.LENGTH_LONG).show();
            }

        }.setProgressMsg("正在发送日志文件").execute();
    }

    private void onCpffExitAppClicked() {
        // The exit runs only from the alert's confirm button.
        AlertUtil.alert(getActivity(), "确定要退出菜谱翻翻吗？", (dialog, which) -> ExitAppUtil.exitAppImmediately(getActivity()), true);
    }

    private void on_cpff_self_service_gird_count_clicked() {
        // Maps the item index to a count by adding 3: index 0 gives 3 per row and index 3 gives 6.
        AlertUtil.show(getActivity(), new String[]{"每行显示3个菜品","每行显示4个菜品", "每行显示5个菜品", "每行显示6个菜品"}, (dialog, which) -> {
            cpff_self_service_gird_count(3+ which);
            set_cpff_self_service_gird_count_summary();
        });
    }

    private void on_cpff_self_service_cate_gird_count_clicked() {
        // Eight items map indices 0 to 7 onto counts 3 to 10 by adding 3.
        AlertUtil.show(getActivity(), new String[]{"每行显示3个类别","每行显示4个类别", "每行显示5个类别", "每行显示6个类别",
                "每行显示7个类别","每行显示8个类别","每行显示9个类别","每行显示10个类别"}, (dialog, which) -> {
            cpff_self_service_cate_gird_count(3+ which);
            set_cpff_self_service_cate_gird_count_summary();
        });
    }

    private void on_cpff_auto_screen_off_on_clicked() {
        // Chains two pickers: the off time comes first and is saved at once, then the on time.
        // Pressing either picker's negative button clears both stored values to -1.
        int[] hour_minute = cpff_auto_screen_off_on_hour_minute();
        int hour1;
        int minute1;
        int hour2;
        int minute2;
        // The unset state starts both pickers at 00:00; when both times are set, each picker
        // starts at its stored time.
        if (hour_minute[0] == -1) {
            hour1 = 0;
            minute1 = 0;
            hour2 = 0;
            minute2 = 0;
        } else {
            hour1 = hour_minute[0];
            minute1 = hour_minute[1];
            hour2 = hour_minute[2];
            minute2 = hour_minute[3];
        }

        userSetHourMinute(hour1, minute1, "每天关屏时间", "不关屏", new UtilCallback<int[]>() {
            @Override
            public void callback(int[] res) {
                if (res == null) {
                    cpff_auto_screen_off_time(-1);
                    cpff_auto_screen_on_time(-1);
                    set_cpff_auto_screen_off_on_summary();
                    return;
                }

                int off_time = countTimeForHourMin(res[0], res[1]);
                // The off time is persisted before the second picker opens. The summary is
                // refreshed only after the on-time choice or a clear.
                cpff_auto_screen_off_time(off_time);
                userSetHourMinute(hour2, minute2, "每天开屏时间", "不开屏", new UtilCallback<int[]>() {
                    @Override
                    public void callback(int[] res) {
                        if (res == null) {
                            cpff_auto_screen_off_time(-1);
                            cpff_auto_screen_on_time(-1);
                            set_cpff_auto_screen_off_on_summary();
                            return;
                        }
                        // Example: 7:05 stores 7 * 3,600,000 + 5 * 60,000 = 25,500,000 ms.
                        int on_time = countTimeForHourMin(res[0], res[1]);
                        cpff_auto_screen_on_time(on_time);
                        set_cpff_auto_screen_off_on_summary();
                    }
                });
            }
        });
    }

    /**
     * 自定义设置时间，该时间可以取消
     *
     * @param utilCallback  取消选择，则回调null
     */
    final void userSetHourMinute(int hour, int minute, String title, String cancelBtnText, UtilCallback<int[]> utilCallback) {
        // A one-element array, so that the negative-button lambda can set a flag which the
        // time-set listener, created earlier, also reads.
        final boolean[] isCanceled = {false};
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            // Guard for each dialog: once a time has been reported, further onTimeSet calls for
            // that dialog are ignored, so the callback receives at most one array.
            private boolean isSet = false;

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (isCanceled[0]) {
                    //这里做一次过滤处理，如果已经取消，则忽略该方法
                    return;
                }
                if (isSet) {
                    //防止该回调被执行两次
                    return;
                }

                isSet = true;
                // Reports the picked time as {hour, minute} in 24-hour form, since the dialog is
                // created with is24HourView set to true.
                utilCallback.callback(new int[]{hourOfDay, minute});
            }
        }, hour, minute, true);
        timePickerDialog.setTitle(title);
        // 取消选择
        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, cancelBtnText, (dialogInterface, i) -> {
            // Setting the flag first stops a later onTimeSet from reporting a time after the
            // callback has already received null, which callers treat as switching the feature
            // off.
            isCanceled[0] = true;
            utilCallback.callback(null);
        });
        timePickerDialog.show();

    }

    private void on_cpff_auto_shutdown_time_clicked() {
        // cpff_auto_shutdown_time_hour_minute returns a new array, so resetting -1 to 0 here only
        // sets the picker's starting time to 00:00.
        int[] hour_minute = cpff_auto_shutdown_time_hour_minute();
        if (hour_minute[0] == -1) {
            hour_minute[0] = 0;
            hour_minute[1] = 0;
        }
        final boolean[] isCanceled = {false};
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
            if (isCanceled[0]) {
                //这里做一次过滤处理，如果已经取消，则忽略该方法
                return;
            }
            // The time is saved only after both root checks pass. Without root, the choice is
            // dropped with a toast; without granted access, the user is asked to grant it and must
            // pick the time again.
            if (!RootTools.isRootAvailable()) {
                AlertUtil.toast("自动关机设置需要ROOT权限，但是您的设备没有ROOT。");
                return;
            }
            if (!RootTools.isAccessGiven()) {
                AlertUtil.alert(getActivity(), "自动关机设置需要ROOT权限，请先授权后设置。", (dialogInterface, i) -> {
                    try {
                        // offerSuperUser can throw ActivityNotFoundException when no app handles
                        // the root request; that case ends with a toast.
                        RootTools.offerSuperUser(getActivity());
                    } catch (ActivityNotFoundException e) {
                        AlertUtil.toast("没有安装Root权限管理程序 SupperSU");
                    }
                });
                return;
            }

            int end_time = countTimeForHourMin(hourOfDay, minute);
            cpff_auto_shutdown_time(end_time);
            set_cpff_auto_shutdown_time_summary();
        }, hour_minute[0], hour_minute[1], true);
        // 取消自动关机
        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, "取消自动关机", (dialogInterface, i) -> {
            isCanceled[0] = true;
            // Clearing stores -1, the unset value that the shutdown accessors recognise.
            cpff_auto_shutdown_time(-1);
            set_cpff_auto_shutdown_time_summary();
        });
        timePickerDialog.show();
    }

    final int countTimeForHourMin(int hour, int minute) {
        // Milliseconds since midnight for a picked time. With hours 0 to 23 and minutes 0 to 59,
        // the largest result is 86,340,000 at 23:59, which fits in an int.
        return hour * 60 * 60 * 1000 + minute * 60 * 1000;
    }

    private void cpff_auto_shutdown_time(int interval) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putInt("cpff_auto_shutdown_time", interval).apply();
    }

    private void on_cpff_category_filter_clicked() {
        // Lists every package group followed by every dish group, whether or not a package exists,
        // and pre-checks the groups in the current filter.
        List<DishGroup> dishGroupList = new ArrayList<>();
        List<DishGroup> packageDishGroups = IOrderPackage.getPackageGroups();
        List<DishGroup> normalDishGroups = DishListDataHandler.getDishGroupList(DishGroup.GKOption.ALL);
        dishGroupList.addAll(packageDishGroups);
        dishGroupList.addAll(normalDishGroups);

        List<DishGroup> target = getCpffCategoryFilterList();

        KeyCharSequence[] charSequences = new KeyCharSequence[dishGroupList.size()];
        boolean[] items = new boolean[dishGroupList.size()];

        int i = 0;
        for (final DishGroup dishGroup: dishGroupList) {
            charSequences[i] = new KeyCharSequence(dishGroup.BH, dishGroup.MC);
            // The pre-check uses List.contains, so it depends on how DishGroup compares for
            // equality against the resolved filter entries.
            items[i] = target.contains(dishGroup);
            i++;
        }

        AlertDialog.createBuilder(getActivity()).setTitle("请选择").setMultiChoiceItems(charSequences, items,(dialog, which, isChecked) -> {
            // Each toggle immediately rewrites the stored filter from the whole checked array, as
            // comma-joined group codes in dialog order. Example: checking items 0 and 2 with codes
            // 01 and 03 stores 01,03. Unchecking everything stores an empty string, which is no
            // longer ALL.
            items[which] = isChecked;
            String downStr = "";
            for (int x = 0; x < items.length; x++) {
                if (items[x]) {
                    downStr += "," + charSequences[x].getKey();
                }
            }
            if (downStr.startsWith(",")) {
                downStr = downStr.substring(1);
            }
            cpff_category_filter(downStr);
            // The summary is refreshed after each toggle; the restart prompt waits for the done
            // button.
            set_cpff_category_filter_summary();
        }).setPositiveButton("完成", (dialog, which) -> {
            restartOnChangeCpffCategoryFilter();
        }).show();
    }

    private void restartOnChangeCpffCategoryFilter() {
        // The alert is anchored on ExActivity's top activity, while the exit on confirm uses this
        // fragment's getActivity().
        AlertUtil.alert(ExActivity.getTopActivity(), "设置已修改，需要重启应用生效,点击确定重启", (dialog, which) -> ExitAppUtil.exitAppImmediately(getActivity()), true);
    }

    private void on_into_queue_system_clicked() {
        // Opens the queue screen from the current top activity.
        QueueMainActivity.into(ExActivity.getTopActivity());
    }

    private void onCpffHideSystemBarClicked() {
        // Runs on a new thread because the su process is waited for with waitFor, which blocks.
        new Thread(() -> {
            Process proc = null;
            String ProcID = "79";
            // The service-call id changes at API level 14. The su command and the wait both run on
            // a background thread.
            if (Build.VERSION.SDK_INT >= 14) {
                ProcID = "42";
            }
            try {
                // Runs the service call through su -c, so it needs root; a failure to start the
                // process is only logged.
                proc = Runtime.getRuntime()
                        .exec(new String[]{"su",
                                "-c",
                                "service call activity " + ProcID + " s16 com.android.systemui"});
            } catch (Exception e) {
                Log.w("Main", "Failed to kill task bar (1).");
                e.printStackTrace();
            }
            try {
                // If exec threw, proc is still null here, so this call also throws, and the catch
                // logs the second warning.
                proc.waitFor();
            } catch (Exception e) {
                Log.w("Main", "Failed to kill task bar (2).");
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Starts the system UI service again through su, and waits for the process on a background
     * thread.
     */
    private void onCpffShowSystemBarClicked() {
        new Thread(() -> {
            Process proc = null;
            try {
                // The command needs root through su; a failure to start or while waiting is logged
                // and not shown to the user.
                proc = Runtime.getRuntime()
                        .exec(new String[]{"su",
                                "-c",
                                "am startservice -n com.android.systemui/.SystemUIService"});
            } catch (Exception e) {
                Log.w("Main", "Failed to kill task bar (1).");
                e.printStackTrace();
            }
            try {
                proc.waitFor();
            } catch (Exception e) {
                Log.w("Main", "Failed to kill task bar (2).");
                e.printStackTrace();
            }
        }).start();
    }

    private void onCpffSelfServiceTimerNameClicked() {
        // Pre-fills the current name with the cursor at its end; the positive button saves the
        // text as typed, including an empty string.
        EditText editText = new EditText(getActivity());
        String name = get_cpff_self_service_timer_name();
        editText.setText(name);
        editText.setSelection(name.length());
        AlertDialog.createBuilder(getActivity()).setTitle("请输入计时器名字").setView(editText).setPositiveButton("确定", (dialog, which) -> {
            String text = editText.getText().toString();
            mSharedPreferences.edit().putString("cpff_self_service_timer_name", text).apply();

            refresh_cpff_self_service_timer_name_summary();
        }).setNeutralButton("取消", null).show();
    }

    private void onCpffSelfServiceTimeForOutClicked() {
        // Accepts 0 to 60 minutes, where 0 hides the timer. Non-numeric text makes parseInt throw
        // NumberFormatException, which the catch turns into an alert.
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入超时时间(分钟1-60)")
                .setTextHint("分钟(1-60),0不显示计时器")
                .setCanDot(false)
                .setConfirmListener((dialog, text, textHint) -> {
                    try {
                        DialogUtils.MakeNotCancelDialog(dialog);
                        Integer minute = Integer.parseInt(text);
                        if (minute < 0 || minute >= 61) {
                            AlertUtil.alert(getActivity(), "输入超时时间不合法，1-60分钟,0不显示计时器");
                            return;
                        }

                        // Example: 15 minutes stores 15 * 60 * 1000 = 900,000 as a long. The int
                        // product is cast afterwards, and at 60 minutes it is 3,600,000, well
                        // within int.
                        mSharedPreferences.edit().putLong("cpff_self_service_time_for_out", (long) (minute * 60 * 1000)).apply();

                        refresh_cpff_self_service_time_for_out_summary();

                    } catch (Exception e) {
                        AlertUtil.alert(getActivity(), "输入超时时间不合法，（1-60）分钟");
                        return;
                    }

                    // Reached only after a successful save, since both failure paths return from
                    // inside the try.
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .setCancelListener(dialog -> {
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .show();
    }

    private void on_cpff_self_service_screen_time_out_clicked() {
        // Same flow as the timer dialog but with a range of 1 to 60 minutes; 0 is rejected here.
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入超时时间(分钟1-60)")
                .setTextHint("分钟(1-60)")
                .setCanDot(false)
                .setConfirmListener((dialog, text, textHint) -> {
                    try {
                        DialogUtils.MakeNotCancelDialog(dialog);
                        Integer minute = Integer.parseInt(text);
                        if (minute <= 0 || minute >= 61) {
                            AlertUtil.alert(getActivity(), "输入超时时间不合法，（1-60）分钟");
                            return;
                        }

                        mSharedPreferences.edit().putLong("cpff_self_service_screen_time_out", (long) (minute * 60 * 1000)).apply();

                        refresh_cpff_self_service_screen_time_out_summary();

                    } catch (Exception e) {
                        AlertUtil.alert(getActivity(), "输入超时时间不合法，（1-60）分钟");
                        return;
                    }

                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .setCancelListener(dialog -> {
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .show();
    }

    private void onCpffSingleBillOperatorPwdClicked() {
        // setCanNull(true) lets an empty password be confirmed and saved.
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入操作员密码")
                .setTextHint("密码")
                .setCanDot(false)
                .setCanNull(true)
                .setConfirmListener((dialog, text, textHint) -> {
                    mSharedPreferences.edit().putString("cpff_self_service_operator_pwd", text).apply();

                    refresh_cpff_self_service_operator_pwd_summary();

                    dialog.cancel();
                })
                .setCancelListener(dialog -> {
                    dialog.cancel();
                })
                .show();
    }

    private void onCpffSingleBillOperatorClicked() {
        // Saves the confirmed text with no check in this handler beyond what Key9Dialog applies;
        // cancelling only closes the dialog.
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入操作员账号")
                .setTextHint("账号")
                .setCanDot(false)
                .setConfirmListener((dialog, text, textHint) -> {
                    mSharedPreferences.edit().putString("cpff_self_service_operator", text).apply();

                    refresh_cpff_self_service_operator_summary();

                    dialog.cancel();
                })
                .setCancelListener(DialogInterface::cancel)
                .show();
    }

    private void onCpffSingleBillTableNoClicked() {
        // Only a code that DishTable.findByBH resolves is saved; an unknown code shows an alert
        // and writes nothing.
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入台号")
                .setTextHint("请输入台号")
                .setCanDot(false)
                .setConfirmListener((dialog, text, textHint) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);
                    DishTable byBH = DishTable.findByBH(text);
                    if (byBH == null) {
                        AlertUtil.alert(getActivity(), "台号不存在");
                        return;
                    }
                    mSharedPreferences.edit().putString("cpff_self_service_table_no", text).apply();

                    refresh_cpff_self_service_table_no_summary();

                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .setCancelListener(dialog -> {
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .show();
    }

    private void onCpffDesktopAppClicked() {
        // Both choices first clear this package's preferred-activity defaults. The first item then
        // starts a HOME intent, so the platform can ask which home app to use and the user can
        // pick this one; the second item only reports success.
        AlertDialog.createBuilder(getActivity()).setTitle("请选择").setItems(new CharSequence[]{"设置为启动桌面", "清除设置启动桌面"}, (dialog, which) -> {
            PackageManager pm = getActivity().getPackageManager();
            pm.clearPackagePreferredActivities(getActivity().getPackageName());
            dialog.cancel();
            if (which == 0) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                AlertUtil.alert(getActivity(), "清除成功");
            }
        }).setPositiveButton("取消", (dialog, which) -> {

        }).show();
    }

    private void onCpffHotpotColumnCountClicked() {
        // Accepts 5 to 100, stores the value under cpff_hotpot_column_count, refreshes the summary
        // and offers a restart; unparsable text stays 0 and fails the range check.
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入")
                .setTextHint("主界面显示行数")
                .setCanDot(false)
                .setConfirmBtnText("确定")
                .setConfirmListener((dialog, text, textHint) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);

                    Integer val = 0;
                    try {
                        val = Integer.valueOf(text);
                    } catch (Exception e) {

                    }
                    if (val < 5 || val > 100) {
                        AlertUtil.alert(getActivity(), "请输入有效值(5-100).");
                        return;
                    }

                    mSharedPreferences.edit().putInt("cpff_hotpot_column_count", val).apply();
                    dialog.cancel();
                    DialogUtils.MakeCanCancelDialog(dialog);
                    set_cpff_hotpot_column_count_value();
                    AlertUtil.alert(getActivity(), "重启应用后生效,点击确定重启", (dialogInterface, i) -> ExitAppUtil.exitAppImmediately(getActivity()), true);
                })
                .setCancelText("取消")
                .setCancelListener(dialog -> {
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .show();
    }

    private void on_cpff_hotpot_row_count_clicked() {
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入")
                .setTextHint("主界面显示列数")
                .setCanDot(false)
                .setConfirmBtnText("确定")
                .setConfirmListener((dialog, text, textHint) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);

                    Integer val = 0;
                    try {
                        val = Integer.valueOf(text);
                    } catch (Exception e) {

                    }
                    if (val < 1 || val > 10) {
                        AlertUtil.alert(getActivity(), "请输入有效值(1-10).");
                        return;
                    }

                    // commit writes synchronously, so the value is on disk before the restart
                    // prompt can exit the app.
                    mSharedPreferences.edit().putInt("cpff_hotpot_row_count", val).commit();
                    dialog.cancel();
                    DialogUtils.MakeCanCancelDialog(dialog);
                    set_cpff_hotpot_row_count_value();
                    AlertUtil.alert(getActivity(), "重启应用后生效,点击确定重启", (dialogInterface, i) -> ExitAppUtil.exitAppImmediately(getActivity()), true);
                })
                .setCancelText("取消")
                .setCancelListener(dialog -> {
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .show();
    }

    private void onCpffHotpotRowWidthClicked() {
        new Key9Dialog.Builder(getActivity())
                .setTitle("请输入")
                .setTextHint("主界面行宽")
                .setCanDot(false)
                .setConfirmBtnText("确定")
                .setConfirmListener((dialog, text, textHint) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);

                    Integer val = 0;
                    try {
                        val = Integer.valueOf(text);
                    } catch (Exception e) {

                    }
                    if (val < 100 || val > 1000) {
                        AlertUtil.alert(getActivity(), "请输入有效值(100-1000).");
                        return;
                    }

                    // Accepts 100 to 1000 and commits before the restart prompt; the summary is
                    // then refreshed through set_cpff_hotpot_row_width_value.
                    mSharedPreferences.edit().putInt("cpff_hotpot_row_width", val).commit();
                    dialog.cancel();
                    DialogUtils.MakeCanCancelDialog(dialog);
                    set_cpff_hotpot_row_width_value();
                    AlertUtil.alert(getActivity(), "重启应用后生效,点击确定重启", (dialogInterface, i) -> ExitAppUtil.exitAppImmediately(getActivity()), true);
                })
                .setCancelText("取消")
                .setCancelListener(dialog -> {
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .show();
    }

    private void onCpffSynDbClicked() {
        // Captured once so that the task callbacks and the final restart use this activity.
        Activity activity = getActivity();
        AlertUtil.alert(activity, "确定要同步吗？", (dialog, which) -> {
            DbIdentifierUtils.clearVersion(getActivity());
            DbIdentifierUtils.checkAndSynDb(getActivity(), new HttpAsyncTask<Void, SynDbLog, Boolean>((ExActivity) activity) {

                @Override
                protected HttpResult<Boolean> doInBackground() {
                    // syn2Local reports SynDbLog entries, which publishProgress hands to
                    // onProgressUpdate; the task result is true whenever syn2Local returns.
                    SynDBUtil.syn2Local(onProgressUpdate -> publishProgress(onProgressUpdate));
                    return new HttpResult<Boolean>(true);
                }

                @Override
                protected void onProgressUpdate(SynDbLog[] values) {
                    // Shows only the first log entry of each progress batch as the progress dialog
                    // message.
                    this.getProgressDialog().setMessage(values[0].getMsg());
                }

                @Override
                protected void onSuccess(Boolean result) {
                    // A completed sync ends with an alert whose confirm button exits the app.
                    AlertUtil.alert(activity, "同步完成", (dialogInterface, i) -> ExitAppUtil.exitAppImmediately(activity), true);
                }

                @Override
                protected boolean isShowProgressDialog() {
                    // Forces the progress dialog on, which onProgressUpdate relies on through
                    // getProgressDialog.
                    return true;
                }
            });
        }, true);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The super call runs first, so default tree-click handling still happens, and nested
        // screens then get an Up button on their dialog. Returning false leaves the event
        // unconsumed.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            initializeActionBar((PreferenceScreen) preference);
        }
        return false;
    }

    public static void initializeActionBar(PreferenceScreen preferenceScreen) {
        // A nested PreferenceScreen shows its content in a Dialog; when getDialog returns null,
        // nothing is changed.
        final Dialog dialog = preferenceScreen.getDialog();
        if (dialog != null) {
            ActionBar actionBar = dialog.getActionBar();
            if (actionBar != null) {
                // Show the Up button in the action bar.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Let the home button dismiss the dialog.
            View homeBtn = dialog.findViewById(android.R.id.home);
            if (homeBtn != null) {
                // A single listener dismisses the nested dialog and is attached to the widest
                // clickable area found around the home view.
                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };

                ViewParent homeBtnContainer = homeBtn.getParent();
                // If the home button is inside a FrameLayout
                if (homeBtnContainer instanceof FrameLayout) {
                    ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
                    if (containerParent instanceof LinearLayout) {
                        // Make the entire container, including home button and title clickable
                        containerParent.setOnClickListener(dismissDialogClickListener);
                    } else {
                        // Make only home button clickable
                        ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                    }
                } else {
                    // In case there is no FrameLayout as parent, just set the click listener
                    homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }
    }

    /**
     * Handles the screen-timeout switch. Turning it on opens a keypad for the seconds. Confirming
     * a value of 10 or more stores it, while cancelling or turning the switch off stores 0.
     * setCpffScreenTimeOutVal then syncs the checked state and summary with the stored value.
     */
    class ScreenTimeOutChangeListener implements Preference.OnPreferenceChangeListener {

        /**
         * Cleared after a confirmed value and set back to true at the end of each change event, so
         * only the next event can see it false. An enabling event that sees it false goes to the
         * else branch and stores 0.
         */
        private Boolean canFireSetting = true;
        /**
         * Last value passed to onPreferenceChange, null before the first event; the dialog opens
         * only when the incoming true differs from it.
         */
        private Boolean lastValue = null;

        private ScreenTimeOutChangeListener() {
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Both conditions must hold for the dialog to open; any other event goes to the else
            // branch and turns the timeout off.
            if ((Boolean) newValue && canFireSetting) {
                if (lastValue == null || !lastValue.equals(newValue)) {
                    new Key9Dialog.Builder(getActivity())
                            .setTitle("屏幕超时时间(单位：秒)")
                            .setTextHint("最小值：10秒")
                            .setConfirmBtnText("确定")
                            .setCanDot(false)
                            .setConfirmListener((dialog, text, textHint) -> {
                                DialogUtils.MakeNotCancelDialog(dialog);

                                // Unparsable text stays 0 and fails the 10-second minimum.
                                Integer val = 0;
                                try {
                                    val = Integer.valueOf(text);
                                } catch (Exception e) {

                                }
                                if (val < 10) {
                                    AlertUtil.alert(getActivity(), "请输入正确的数值。");
                                    return;
                                }
                                canFireSetting = false;
                                mSharedPreferences.edit().putInt("cpff_screen_time_out_val", val).apply();
                                setCpffScreenTimeOutVal();
                                DialogUtils.MakeCanCancelDialog(dialog);
                                dialog.cancel();
                            })
                            .setCancelText("关闭")
                            .setCancelListener(dialog -> {
                                closeCpffScreenTimeOut();
                                DialogUtils.MakeCanCancelDialog(dialog);
                                dialog.cancel();
                            })
                            .show();
                }
            } else {
                closeCpffScreenTimeOut();
            }
            // Runs right after the dialog is shown and before the user answers, so lastValue
            // records the switch event, not the dialog result.
            lastValue = (Boolean) newValue;
            canFireSetting = true;
            // Returning true lets the switch flip now; the later confirm or cancel calls
            // setCpffScreenTimeOutVal, which sets the checked state from the stored seconds.
            return true;
        }

        private void closeCpffScreenTimeOut() {
            // 0 is the off value that getScreenTimeOut callers and setCpffScreenTimeOutVal treat
            // as disabled.
            mSharedPreferences.edit().putInt("cpff_screen_time_out_val", 0).apply();
            setCpffScreenTimeOutVal();
        }

        public void setCpffScreenTimeOutVal() {
            SwitchPreference cpff_screen_time_out = (SwitchPreference) findPreference("cpff_screen_time_out");
            // A value above 0 shows the switch checked, with the seconds in its summary; 0 or less
            // shows it unchecked with the closed text.
            int cpff_screen_time_out_val = mSharedPreferences.getInt("cpff_screen_time_out_val", 0);
            if (cpff_screen_time_out_val > 0) {
                cpff_screen_time_out.setSummary("(" + cpff_screen_time_out_val + "秒)屏幕无操作时进入自动播放菜品");
                cpff_screen_time_out.setChecked(true);
            } else {
                cpff_screen_time_out.setSummary("已关闭");
                cpff_screen_time_out.setChecked(false);
            }
        }
    }

}
