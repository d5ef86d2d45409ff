/*
 * Settings screen for the ordering app that also acts as a static access point to its stored
 * options, all kept in the app's default SharedPreferences. Static getters and setters read and
 * write single keys. Several of them turn comma-separated strings into lists of print ticket
 * settings, preorder sources and subscribed tables. The subscribed table list is cached in a
 * static field that the table setter refreshes. The fragment part loads the preference XML in
 * onCreate, wires click and change listeners, and routes clicks by key to dialogs that edit those
 * same keys, while a shared-preference listener reacts to every change.
 */
package com.telnevex.iorder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.bean.KeyCharSequence;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.SDCardUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.AppLogReader;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.PreOrder;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.PrinterSettingActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.dialog.SubscribeDishTableSettingDialog;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.LocalPrintTicketUtil;
import com.telnevex.iorder.utils.TypeToken;
import com.qualenix.logger.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The host must be an ExActivity, since onAttach casts the activity to it.
 */
public class ParamSettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * The preference manager's store, set in onCreate; the custom table layout dialog writes
     * through it and the change listener is registered on it.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Preference rows looked up by key in onCreate; the set_*_summary methods write into these
     * fields, so they need onCreate to have run first.
     */
    Preference preorder_filter;
    Preference preorder_desktop_filter;
    Preference print_ticket;
    Preference printer_setting;
    Preference send_log_file;
    Preference iorder_show_parent_cate;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private ExActivity mActivity;

    /**
     * Cache for subscribeTable, filled lazily and replaced each time
     * preorder_desktop_filter(String) saves. Null stands for the stored value ALL, so in that
     * state every subscribeTable call re-reads preferences.
     */
    private static List<DishTable> subscribeTableList;

    /**
     * Held in a field so the registration in onCreate has an object to point at. Any key change,
     * not only debug_mode, sets the table refresh flag below.
     */
    SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, key) -> {
        if ("debug_mode".equals(key)) {
            // debug_mode() reads the value just written, so the branch follows the new state: on
            // starts log capture with the iorder_ prefix, off stops it.
            if (debug_mode()) {
                AppLogReader.start(ExApplication.get(), "iorder_");
            } else {
                AppLogReader.sendToNone();
            }
        }
        TableGroupFragment.mRefreshTableStatus = true;
    };


    //----------利用SharedPreferences进行保持的代码---开始

    private static final String IORDER_SHOW_PARENT_CATE = "iorder_show_parent_cate";

    public static String iorder_show_parent_cate() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString(IORDER_SHOW_PARENT_CATE, "none");
    }

    /**
     * Builds the print ticket settings from stored JSON, migrating the legacy comma list when no
     * JSON is stored yet, then appends a default entry for every PrintTicketType missing from that
     * data. Example: if the JSON holds a setting for one type only, each other type from
     * getAllTypes is added with both flags false, except ORDER_DESK, which gets wuxian set to
     * true.
     */
    public static List<PrintTicketTypeSetting> getPrintTicketTypeSettingList() {
        String print_ticket_setting_list = print_ticket_setting_list();
        // Migration path: legacy names become settings with local on; an empty legacy value turns
        // into an empty JSON array, so every type then comes from the default loop below.
        if (StringUtil.isEmpty(print_ticket_setting_list)) {
            List<PrintTicketType> oldList = getPrintTicketTypeList();
            print_ticket_setting_list = formatPrintTicketTypeSetting(oldList);
        }
        final PrintTicketType[] allTypes = PrintTicketType.getAllTypes();
        List<PrintTicketTypeSetting> list = GsonUtil.fromJson(print_ticket_setting_list, TypeToken.getList(PrintTicketTypeSetting.class));
        for (PrintTicketType type : allTypes) {
            boolean contains = false;
            // Matching is by enum identity, so a stored entry for a type suppresses its default
            // and keeps its saved flags.
            for (PrintTicketTypeSetting ptts : list) {
                if (ptts.type == type) {
                    contains = true;
                }
            }
            if (!contains) {
                if (type == PrintTicketType.ORDER_DESK) {
                    list.add(new PrintTicketTypeSetting(type).wuxian(true));
                } else {
                    list.add(new PrintTicketTypeSetting(type));
                }
            }
        }
        return list;
    }

    /**
     * Serializes the legacy types in their stored order as settings with local on and wuxian off.
     */
    private static String formatPrintTicketTypeSetting(List<PrintTicketType> oldList) {
        List<PrintTicketTypeSetting> list = new ArrayList<>();
        for (PrintTicketType type : oldList) {
            PrintTicketTypeSetting typeSetting = new PrintTicketTypeSetting(type).local(true);
            list.add(typeSetting);
        }
        return GsonUtil.gson.toJson(list);
    }

    /**
     * Parses the legacy print_ticket value, a comma-separated list of PrintTicketType constant
     * names. Names that match no constant are dropped; the default empty string splits into one
     * empty token, valueOf rejects it, and the result is an empty list.
     */
    private static List<PrintTicketType> getPrintTicketTypeList() {
        String values = print_ticket();
        List<PrintTicketType> ts = new ArrayList<>();
        String[] split = values.split(",");
        for (String s : split) {
            try {
                ts.add(PrintTicketType.valueOf(s));
            } catch (Exception ignored) {
            }
        }
        return ts;
    }

    /**
     * ALL, the default, selects every source from getAllSource; otherwise each non-empty
     * comma-separated token must be an ESource constant name, as valueOf here is not guarded. An
     * empty stored value, saved when the user unticks every source, yields an empty list rather
     * than all sources.
     */
    public static List<PreOrder.ESource> getPreOrderFilterSources() {
        String values = preorder_filter();
        PreOrder.ESource[] allSource = PreOrder.getAllSource();
        List<PreOrder.ESource> target = new ArrayList<>();
        if ("ALL".equals(values)) {
            Collections.addAll(target, allSource);
        } else {
            String[] s = values.split(",");
            for (String s1 : s) {
                if (StringUtil.isEmpty(s1)) {
                    continue;
                }
                target.add(PreOrder.ESource.valueOf(s1));
            }
        }
        return target;
    }


    /**
     * Answers whether preorder reminders apply to a table number. Returns true for any table when
     * the setting is ALL, false for any table when the list is empty, and otherwise true only if
     * some stored table's getBh equals tableNo, which must be non-null.
     */
    public static boolean subscribeTable(String tableNo) {
        // Loaded lazily on first use; when the setting is ALL the cache is still null afterwards.
        if (subscribeTableList == null) {
            subscribeTableList = getPreOrderFilterDesktopList();
        }
        // null means every table is subscribed
        if (subscribeTableList == null) {
            return true;
        }
        if (subscribeTableList.isEmpty()) {
            return false;
        }
        for (DishTable table : subscribeTableList) {
            if (tableNo.equals(table.getBh())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the stored table filter, returning null for ALL. Each comma-separated entry holds
     * five pipe-separated fields in the order bh, mc, lbh, zws and the fifth DishTable field,
     * matching what preorder_desktop_filter(Collection) writes. An entry with fewer than five
     * fields throws inside the try and is skipped, so the empty string saved for an empty choice
     * decodes to an empty list. Example: A1|Hall|2|4|null gives a DishTable with bh A1 and a null
     * fifth field.
     */
    public static List<DishTable> getPreOrderFilterDesktopList() {
        String values = preorder_desktop_filter();
        List<DishTable> target = new ArrayList<>();
        if ("ALL".equals(values)) {
            return null;
        } else {
            String[] s = values.split(",");
            for (String s1 : s) {
                try {
                    String[] split = s1.split("\\|");
                    String bh = getFromSp(split[0]);
                    String mc = getFromSp(split[1]);
                    String lbh = getFromSp(split[2]);
                    String zws = getFromSp(split[3]);
                    String yydd = getFromSp(split[4]);
                    target.add(new DishTable(bh, mc, lbh, zws, yydd));
                } catch (Exception ignored) {
                }
            }
        }
        return target;
    }

    // null fields were stored as the text "null"
    private static String getFromSp(String s) {
        if ("null".equals(s)) {
            return null;
        }
        return s;
    }

    /**
     * Stores the source filter, either ALL or comma-separated ESource names as read by
     * getPreOrderFilterSources.
     */
    public static void preorder_filter(String s) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .edit().putString("preorder_filter", s).apply();
    }


    /**
     * Controls whether on_login_iorder opens the table subscription dialog; the getter below
     * defaults to true when nothing is saved.
     */
    public static void preorder_desktop_filter_tip_on_login(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .edit().putBoolean("preorder_desktop_filter_tip_on_login", b).apply();
    }

    public static boolean preorder_desktop_filter_tip_on_login() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .getBoolean("preorder_desktop_filter_tip_on_login", true);
    }


    /**
     * Encodes tables as comma-joined bh|mc|lbh|zws|getYxdd records; StringBuilder writes a null
     * field as the text null, which getFromSp turns back into null. An empty collection stores an
     * empty string, read back as subscribed to no table. The field order must stay in step with
     * getPreOrderFilterDesktopList.
     */
    public static void preorder_desktop_filter(Collection<DishTable> subscribeList) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (DishTable t : subscribeList) {
            if (!isFirst) {
                sb.append(",");
            }
            isFirst = false;
            sb.append(t.getBh());
            sb.append("|");
            sb.append(t.getMc());
            sb.append("|");
            sb.append(t.getLbh());
            sb.append("|");
            sb.append(t.getZws());
            sb.append("|");
            sb.append(t.getYxdd());
        }
        String s = sb.toString().trim();
        preorder_desktop_filter(s);
    }

    /**
     * Saving also rebuilds the static cache so subscribeTable sees the new set at once; apply
     * updates the in-memory store before returning, so the re-read gets the new value.
     */
    public static void preorder_desktop_filter(String s) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .edit().putString("preorder_desktop_filter", s).apply();
        subscribeTableList = getPreOrderFilterDesktopList();
    }

    public static void print_ticket(String s) {

        PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .edit().putString("print_ticket", s).apply();
    }

    public static String preorder_filter() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .getString("preorder_filter", "ALL");
    }

    public static String preorder_desktop_filter() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .getString("preorder_desktop_filter", "ALL");
    }

    /**
     * Legacy ticket list, read only while print_ticket_setting_list is still empty.
     */
    public static String print_ticket() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .getString("print_ticket", "");
    }

    /**
     * JSON array of PrintTicketTypeSetting written by the print ticket dialog; empty until first
     * saved.
     */
    public static String print_ticket_setting_list() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .getString("print_ticket_setting_list", "");
    }

    public static void print_ticket_setting_list(String data) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get())
                .edit().putString("print_ticket_setting_list", data).apply();

    }


    /**
     * Runs at login and opens the subscription dialog unless the user turned the login tip off; no
     * callback is passed, so only the stored values change.
     */
    public static void on_login_iorder(ExActivity activity) {
        if (preorder_desktop_filter_tip_on_login()) {
            show_preorder_desktop_filter_setting(activity, null);
        }
    }

    /**
     * @param callback 成功的时候回调
     */
    private static void show_preorder_desktop_filter_setting(ExActivity activity, final UtilCallback<String> callback) {
        // Pre-selects the current subscription, null meaning ALL, and the current tip flag; on
        // success both are saved before the callback runs, so the callback can read the new
        // values.
        List<DishTable> selectedTableList = getPreOrderFilterDesktopList();
        new SubscribeDishTableSettingDialog.Builder(activity)
                .setSelectedTableList(selectedTableList)
                .setTipOnLogin(preorder_desktop_filter_tip_on_login())
                .setOnSuccessListener((subscribeList, tipOnLogin) -> {
                    preorder_desktop_filter(subscribeList);
                    preorder_desktop_filter_tip_on_login(tipOnLogin);
                    if (callback != null) {
                        callback.callback("success");
                    }
                }).show();
    }

    /**
     * Reads the table grid as rows x columns text, for example 3x5 gives {3, 5}; an unset or empty
     * value falls back to 3x5.
     */
    public static int[] getSettingPageLayout(Context activity) {
        String layout = PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("table_layout_list", "");
        if (StringUtil.isEmpty(layout)) {
            layout = "3x5";
        }
        String[] ls = layout.split("x");
        return new int[]{Integer.valueOf(ls[0].trim()), Integer.valueOf(ls[1].trim())};
    }

    /**
     * Stored as a string by the list preference, hence the parse; the default is 1.
     */
    public static int getScreenOrientation() {
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("screen_orientation", "1").trim());
    }


    public static void setShowBcInputOnSend(boolean flag) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ExApplication.get());

        sp.edit().putBoolean("show_bc_price_on_send", flag).apply();
    }

    public static boolean isShowBcInputOnSend() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("show_bc_price_on_send", false);
    }

    public static boolean isSettleOnPayDone() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("settle_on_pay_done", true);
    }

    public static boolean isShowXsInputOnSend() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("show_xs_on_send", false);
    }

    public static boolean isShowOpenTableCard() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("show_open_card_number", false);
    }

    public static boolean isShowOpenAttachNumber() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("show_open_attach_number", false);
    }

    public static boolean isHideDirectDishTable() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("hide_direct_dish_table", false);
    }

    public static boolean show_normal_cookway_on_take_dish() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("show_normal_cookway_on_take_dish", false);
    }

    public static boolean pre_settle_show_change_rs_dialog() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("pre_settle_show_change_rs_dialog", false);
    }

    /**
     * Parsed from a string that is either a list entry or the rate written by the custom font
     * dialog, such as 1.55 at full slider.
     */
    public static float getFontScale() {
        return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getString("iorder_font_scale", "1"));
    }

    public static boolean quickDishIsAutoOpenTable() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("quick_dish_auto_open_table", false);
    }

    public static boolean quickDishSendAndPayBill() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("quick_dish_send_and_pay_bill", false);
    }

    public static boolean quickDishPayBillInBillInfo() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("quick_dish_pay_bill_in_bill_info", false);
    }

    public static boolean debug_mode() {
        return PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getBoolean("debug_mode", false);
    }

    public static void debug_mode(boolean mode) {
        PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putBoolean("debug_mode", mode).apply();
    }

    public static String quickDishMockBillNOPrefix() {
        return "QUICK_DISH_MOCK_BILL_NO_";
    }
    //----------利用SharedPreferences进行保持的代码---结束


    @Override
    public void onAttach(Activity activity) {
        // The cast fails unless the host is an ExActivity; the field is set before super runs.
        mActivity = (ExActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so getExResources fails fast instead of using a detached activity.
        mActivity = null;
        super.onDetach();
    }

    public ExActivity getExActivity() {
        return mActivity;
    }

    /**
     * Like getResources but through the stored host; throws IllegalStateException when detached,
     * for example if a dialog callback runs after the fragment has left.
     */
    public Resources getExResources() {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return mActivity.getResources();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.iorder_param_setting_preferences);
        // Taken after the XML is loaded; the layout dialog writes through it and the change
        // listener is registered on it.
        mSharedPreferences = getPreferenceManager().getSharedPreferences();

        // Choosing the last entry of the table_layout_list array opens a rows-by-columns dialog
        // instead of saving that entry.
        ListPreference table_layout_list = (ListPreference) findPreference("table_layout_list");
        table_layout_list.setOnPreferenceChangeListener((preference, o) -> {
            String[] items = getExResources().getStringArray(R.array.table_layout_list);
            // Returning false below keeps the custom entry itself out of storage; the dialog later
            // writes, say, 4x6 under the same key, which getSettingPageLayout parses.
            if (o.equals(items[items.length - 1])) {
                View rootView = View.inflate(getActivity(), R.layout.iorder_param_setting_table_layout, null);
                EditText et_rows = rootView.findViewById(R.id.rows);
                EditText et_columns = rootView.findViewById(R.id.columns);

                et_rows.setInputType(InputType.TYPE_CLASS_NUMBER);
                et_columns.setInputType(InputType.TYPE_CLASS_NUMBER);

                // Prefilled with the current grid, so cancelling leaves it unchanged.
                int[] layouts = getSettingPageLayout(getExActivity());
                et_rows.setText(String.valueOf(layouts[0]));
                et_columns.setText(String.valueOf(layouts[1]));

                AlertDialog.createBuilder(getActivity()).setTitle("请输入")
                        .setView(rootView)
                        .setPositiveButton("确定", (dialog, which) -> {
                            // Held open while the inputs are checked; a failed check returns with
                            // the dialog still up, and only valid input re-enables closing.
                            DialogUtils.MakeNotCancelDialog(dialog);
                            String rows = et_rows.getText().toString();
                            // Only digits pass, so 0 is accepted too; the pair is saved as rows x
                            // columns.
                            if (!rows.matches("[0-9]+")) {
                                getExActivity().alert("请输入行数（数字）");
                                return;
                            }
                            String columns = et_columns.getText().toString();
                            if (!columns.matches("[0-9]+")) {
                                getExActivity().alert("请输入列数（数字）");
                                return;
                            }
                            DialogUtils.MakeCanCancelDialog(dialog);
                            // Writing through mSharedPreferences also fires the change listener,
                            // which flags the table view for refresh.
                            mSharedPreferences.edit().putString("table_layout_list", rows.trim() + "x" + columns.trim()).apply();
                        })
                        .setNeutralButton("取消", (dialog, which) -> DialogUtils.MakeCanCancelDialog(dialog)).show();

                return false;
            }
            return true;
        });
        // The summary shows the current database version, or a manual sync prompt when none is
        // recorded.
        Preference syn_db = findPreference("syn_db");
        String dbVersion = DbIdentifierUtils.getCurrentVersion(getActivity());
        if (StringUtil.isEmpty(dbVersion)) {
            syn_db.setSummary("点击手动同步数据库");
        } else {
            syn_db.setSummary("当前数据库版本号(" + dbVersion + ")");
        }
        syn_db.setOnPreferenceClickListener(this);
        final Preference pf_copy_database = findPreference("pf_copy_database");
        pf_copy_database.setOnPreferenceClickListener(this);

        preorder_filter = findPreference("preorder_filter");
        preorder_filter.setOnPreferenceClickListener(this);
        // Each summary is filled right after its field is assigned, because the set_* methods
        // write into these fields.
        set_preorder_filter_summary();
        preorder_desktop_filter = findPreference("preorder_desktop_filter");
        preorder_desktop_filter.setOnPreferenceClickListener(this);
        set_preorder_desktop_filter_summary();
        print_ticket = findPreference("print_ticket");
        print_ticket.setOnPreferenceClickListener(this);
        set_print_ticket_summary();
        printer_setting = findPreference("printer_setting");
        printer_setting.setOnPreferenceClickListener(this);
        send_log_file = findPreference("send_log_file");
        send_log_file.setOnPreferenceClickListener(this);

        // Removed from the visible screen; debug_mode stays readable and writable through the
        // static helpers.
        Preference debug_mode = findPreference("debug_mode");
        getPreferenceScreen().removePreference(debug_mode);

        iorder_show_parent_cate = findPreference(IORDER_SHOW_PARENT_CATE);
        // Change events go to onPreferenceChange, which refreshes the summary and asks for a
        // restart.
        iorder_show_parent_cate.setOnPreferenceChangeListener(this);
        set_show_parent_cate_summary();

        ListPreference iorder_font_scale = (ListPreference) findPreference("iorder_font_scale");
        iorder_font_scale.setOnPreferenceChangeListener(this);

        // From here each change of any key reaches the listener and flags the table view.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        DbIdentifierUtils.clearChecking();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restyles the default list: white background and a thin divider of 0.6dp converted to
        // pixels.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView listview = (ListView) view.findViewById(android.R.id.list);
            if (listview != null) {
                listview.setBackgroundColor(Color.WHITE);
                listview.setDividerHeight(ViewUtils.getDipPx(getResources(), 0.6f));
            }
        }
        return view;
    }


    private void set_show_parent_cate_summary() {
        String key = iorder_show_parent_cate();
        set_show_parent_cate_summary(key);
    }

    /**
     * Maps dept and print to their labels; any other value, the default none included, shows the
     * not-shown label.
     */
    private void set_show_parent_cate_summary(String key) {
        if ("dept".equals(key)) {
            iorder_show_parent_cate.setSummary("显示部门分类");
        } else if ("print".equals(key)) {
            iorder_show_parent_cate.setSummary("显示打印分类");
        } else {
            iorder_show_parent_cate.setSummary("默认：不显示");
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            PreferenceScreenUtil.initializeActionBar((PreferenceScreen) preference);
        }
        return false;
    }


    private void onSendLogFileClicked() {
        // Runs the upload off the UI thread with a progress message. The log is flushed first so
        // buffered entries reach the files before the iorder/logs directory is sent.
        new HttpAsyncTask<Void, Void, String>((ExActivity) getActivity()) {
            @Override
            protected HttpResult<String> doInBackground() {
                Log.d("send log files");
                Log.flush();
                String logDir = SDCardUtil.getWriteDir(ExApplication.get(), "iorder/logs");
                HttpAccess.sendLogs(new File(logDir));
                return new HttpResult<>("发送成功");
            }

            @Override
            protected void onSuccess(String result) {
                // Shows the message from doInBackground as a long toast.
                Toast.makeText(ParamSettingFragment.this.getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }.setProgressMsg("正在发送日志文件").execute();
    }


    /**
     * A null list shows the all-subscribed label, an empty list the no-table label, and otherwise
     * table names joined by commas; tables named A1 and B2 give A1,B2 once the leading comma is
     * cut.
     */
    public void set_preorder_desktop_filter_summary() {
        List<DishTable> tables = getPreOrderFilterDesktopList();
        String summary = "";
        if (tables == null) {
            summary = "全部关注";
        } else {
            for (DishTable table : tables) {
                summary += "," + table.getMc();
            }
            if (summary.startsWith(",")) {
                summary = summary.substring(1);
            }
            if (StringUtil.isEmpty(summary)) {
                summary = "无提醒桌台";
            }
        }
        preorder_desktop_filter.setSummary("当前:" + summary);
    }

    /**
     * Lists labels of the chosen sources; with ALL stored every label appears, and with nothing
     * chosen the summary ends empty.
     */
    public void set_preorder_filter_summary() {
        List<PreOrder.ESource> target = getPreOrderFilterSources();
        String summary = "";
        for (PreOrder.ESource item : target) {
            summary += "," + item.getLabel();
        }
        if (summary.startsWith(",")) {
            summary = summary.substring(1);
        }
        preorder_filter.setSummary("已选:" + summary);
    }

    public void set_print_ticket_summary() {
    }


    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        final String key = preference.getKey();
        if ("iorder_font_scale".equals(key)) {
            // The entry with value 0 opens a slider dialog for a custom scale.
            if ("0".equals(newValue)) {
                View rootView = View.inflate(getContext(), R.layout.font_scale_view, null);
                final TextView tvDemo = rootView.findViewById(R.id.tv_demo);
                float fontScale = getFontScale();
                // Preview starts at 16 times the current scale.
                tvDemo.setTextSize(16 * fontScale);
                final SeekBar seekBar = rootView.findViewById(R.id.sb_progress);
                // Slider position from the last custom choice, default 10; the slider runs from 0
                // to 21.
                final int lastProgress = PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).getInt("iorder_font_scale_progress", 10);
                seekBar.setProgress(lastProgress);
                seekBar.setMax(21);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Linear map: 0 gives 0.55, 10 gives about 1.026, 21 gives 1.55.
                        float rate = (progress / 21f) + 0.55f;  // 最大1.55f；
                        tvDemo.setTextSize(rate * 16);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                AlertDialog.createBuilder(getContext()).setTitle("自定义字体大小")
                        .setView(rootView)
                        .setPositiveButton("确定", (dialog, which) -> {
                            int progress = seekBar.getProgress();
                            // Same formula as the preview, so the saved scale matches what was
                            // shown. The rate is saved as a string because getFontScale parses
                            // one, and the slider position is kept to restore it next time.
                            float rate = (progress / 21f) + 0.55f;  // 最大1.55f；
                            PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putString("iorder_font_scale", String.valueOf(rate)).apply();
                            PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit().putInt("iorder_font_scale_progress", progress).apply();
                            DialogUtils.Cancel(dialog);
                            restartOnChange();
                        })
                        .setNegativeButton("取消", (dialog, which) -> DialogUtils.Cancel(dialog)).show();
                // Returning false keeps "0" from being stored. Only the dialog's rate is saved.
                return false;
            } else {
                // A preset scale is stored by the framework once this returns true; the restart
                // prompt shows first.
                restartOnChange();
            }
        } else if (IORDER_SHOW_PARENT_CATE.equals(key)) {
            set_show_parent_cate_summary();
            restartOnChange();
        }
        return true;
    }

    /**
     * Shows a confirm alert on the top activity; confirming exits the app at once.
     */
    private void restartOnChange() {
        AlertUtil.alert(ExActivity.getTopActivity(), "设置已修改，需要重启应用生效,点击确定重启",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExitAppUtil.exitAppImmediately(getActivity());
                    }
                }, true);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("syn_db".equals(preference.getKey())) {
            onSynDbClicked();
            return false;
        } else if ("preorder_filter".equals(preference.getKey())) {
            on_preorder_filter_clicked();
            return false;
        }else if ("preorder_desktop_filter".equals(preference.getKey())) {
            on_preorder_desktop_filter_clicked();
            return false;
        } else if ("print_ticket".equals(preference.getKey())) {
            on_print_ticket_clicked();
            return false;
        } else if ("printer_setting".equals(preference.getKey())) {
            on_printer_setting_clicked();
            return false;
        } else if ("pf_copy_database".equals(preference.getKey())) {
            CpffSettingFragment.on_pf_copy_database_click(getExActivity());
            return false;
        } else if ("send_log_file".equals(preference.getKey())) {
            onSendLogFileClicked();
            return false;
        }
        return true;
    }

    private void on_printer_setting_clicked() {
        PrinterSettingActivity.into(getExActivity());
    }

    private void on_preorder_desktop_filter_clicked() {

        // The callback refreshes the summary only after the dialog has saved a new choice.
        show_preorder_desktop_filter_setting(getExActivity(), new UtilCallback<String>() {
            @Override
            public void callback(String s) {
                set_preorder_desktop_filter_summary();
            }
        });
    }

    private void on_preorder_filter_clicked() {
        // Parallel arrays: allItems[i] pairs an ESource name with its label, and items[i] tells
        // whether that source is chosen now, so ALL ticks every box.
        final PreOrder.ESource[] allSources = PreOrder.getAllSource();
        List<PreOrder.ESource> target = getPreOrderFilterSources();
        final KeyCharSequence[] allItems = new KeyCharSequence[allSources.length];
        final boolean[] items = new boolean[allSources.length];
        int i = 0;
        for (PreOrder.ESource source : allSources) {
            allItems[i] = new KeyCharSequence(source.name(), source.getLabel());
            items[i++] = target.contains(source);
        }

        AlertDialog.createBuilder(getExActivity()).setTitle("请选择")
                .setMultiChoiceItems(allItems, items, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each tick saves at once, so the finish button only closes the dialog.
                        // Example: with the first and third boxes ticked the stored value is their
                        // two names joined by a comma; unticking all stores an empty string, which
                        // means no sources, not ALL.
                        items[which] = isChecked;
                        String selected = "";
                        for (int i = 0; i < items.length; i++) {
                            if (items[i]) {
                                selected += "," + allItems[i].getKey();
                            }
                        }
                        if (selected.startsWith(",")) {
                            selected = selected.substring(1);
                        }
                        preorder_filter(selected);
                        set_preorder_filter_summary();
                    }
                }).setPositiveButton("完成", null).show();
    }

    private void on_print_ticket_clicked() {
        // The checkboxes edit these objects in place; nothing is saved unless the confirm button
        // is pressed.
        final List<PrintTicketTypeSetting> settings = getPrintTicketTypeSettingList();

        View view = View.inflate(getExActivity(), R.layout.iorder_param_local_print_type_setting, null);
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(new BaseAdapter() {

            // One listener serves both checkboxes of every row; it finds the row from the clicked
            // view and updates the matching flag of that row's setting.
            private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    PrintTicketEntityViewHolder holder = getViewHolderFromView(cb);
                    if (holder == null) {
                        return;
                    }
                    int position = holder.position;
                    PrintTicketTypeSetting item = getItem(position);
                    if (item == null) {
                        return;
                    }
                    if (holder.ck_local == cb) {
                        item.local(isChecked);
                    } else if (holder.ck_wuxian == cb) {
                        item.wuxian(isChecked);
                    }
                }
            };

            @Override
            public int getCount() {
                return settings.size();
            }

            @Override
            public PrintTicketTypeSetting getItem(int position) {
                return settings.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Walks up the parent chain until a view tagged with the row holder is found; returns
            // null past the top of the tree.
            private PrintTicketEntityViewHolder getViewHolderFromView(View view) {
                if (view == null) {
                    return null;
                }
                Object tag = view.getTag();
                if (tag != null && tag instanceof PrintTicketEntityViewHolder) {
                    return (PrintTicketEntityViewHolder) tag;
                }
                return getViewHolderFromView((View) view.getParent());
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PrintTicketEntityViewHolder holder;
                // Rows are recycled: a new row gets its holder built and stored as the tag, and a
                // reused row takes the holder from its tag.
                if (convertView == null) {
                    convertView = View.inflate(getExActivity(), R.layout.iorder_param_local_print_type_setting_entity, null);
                    holder = InjectHandler.init(this, convertView, PrintTicketEntityViewHolder.class);
                    convertView.setTag(holder);
                } else {
                    holder = (PrintTicketEntityViewHolder) convertView.getTag();
                }

                // Position and listeners are set before the setChecked calls below, so any event a
                // recycled box fires writes to this row's item. For a type lacking an option,
                // unchecking a box that was checked fires the listener and clears that flag on the
                // item.
                holder.position = position;
                holder.ck_local.setOnCheckedChangeListener(onCheckedChangeListener);
                holder.ck_wuxian.setOnCheckedChangeListener(onCheckedChangeListener);
                PrintTicketTypeSetting item = getItem(position);

                holder.tv_name.setText(item.getType().getLabel());
                // INVISIBLE keeps the box's space in the row while hiding it.
                if (!item.getType().supportLocal()) {
                    holder.ck_local.setChecked(false);
                    holder.ck_local.setVisibility(View.INVISIBLE);
                } else {
                    holder.ck_local.setVisibility(View.VISIBLE);
                    holder.ck_local.setChecked(item.isLocal());
                }

                if (!item.getType().supportWuxian()) {
                    holder.ck_wuxian.setChecked(false);
                    holder.ck_wuxian.setVisibility(View.INVISIBLE);
                } else {
                    holder.ck_wuxian.setVisibility(View.VISIBLE);
                    holder.ck_wuxian.setChecked(item.isWuxian());
                }

                return convertView;

            }
        });

        // Not cancelable, so the only button both closes the dialog and saves the edits.
        AlertDialog.createBuilder(getExActivity()).
                setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.cancel(dialog);
                        // Saved as JSON, then LocalPrintTicketUtil's cache is cleared.
                        print_ticket_setting_list(GsonUtil.gson.toJson(settings));
                        LocalPrintTicketUtil.clearCache();
                        set_print_ticket_summary();
                    }
                }).setCancelable(false).show();
    }


    private void onSynDbClicked() {
        DbIdentifierUtils.clearVersion(getActivity());
        // After a sync, onDone shows an alert whose confirm exits the app; when nothing changed,
        // onNoChanged only shows a toast.
        DbIdentifierUtils.checkAndSynDb(getExActivity(), new DbIdentifierUtils.OnDoneListener() {
            @Override
            public void onDone() {
                AlertUtil.alert(getActivity(), "同步已完成，程序将退出，请重启后生效。",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ExitAppUtil.exitAppImmediately(getExActivity());
                            }
                        });
            }

            @Override
            public void onNoChanged() {
                AlertUtil.toast("数据库已同步完成。");
            }
        });
    }

    /**
     * Row holder stored as each row view's tag; position is the row currently bound and is updated
     * on every getView.
     */
    private static final class PrintTicketEntityViewHolder implements VHolder {
        private int position;

        private CheckBox ck_local;
        private TextView tv_name;
        private CheckBox ck_wuxian;
    }


    /**
     * Per-type print ticket options, turned to and from JSON by Gson for
     * print_ticket_setting_list. Both flags start false; the fluent setters return this so a
     * default can be built in one expression.
     */
    public static class PrintTicketTypeSetting {
        private PrintTicketType type;
        private boolean local = false;
        private boolean wuxian = false;

        public PrintTicketTypeSetting(PrintTicketType type) {
            this.type = type;
        }

        public PrintTicketTypeSetting local(boolean local) {
            this.local = local;
            return this;
        }

        public PrintTicketTypeSetting wuxian(boolean wuxian) {
            this.wuxian = wuxian;
            return this;
        }

        public PrintTicketType getType() {
            return type;
        }

        public boolean isLocal() {
            return local;
        }

        public boolean isWuxian() {
            return wuxian;
        }
    }

}
