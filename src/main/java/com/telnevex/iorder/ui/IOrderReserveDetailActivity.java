/*
 * Shows and edits one restaurant reservation. It reads meal sections and reservation types from
 * the local database, then takes the date, meal section, optional reservation id and optional
 * table number from the launching Intent. With an id it loads the existing reservation through
 * ReserveHandler; without one it starts an empty form. updateReserve copies the form into mReserve
 * and sends it with ReserveHandler.addUpdateReserve: picking tables, picking a meal section,
 * locking a table and opening the deposit dialog save silently, while the confirm buttons validate
 * first and then finish with a "change" result. Dishes, deposits, salesmen and share links arrive
 * asynchronously and are written back into the Holder views, and every exit path runs through
 * on_tv_back_click.
 */
package com.telnevex.iorder.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.DateUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.MealSection;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.db.ReserveDish;
import com.telnevex.iorder.db.ReserveTable;
import com.telnevex.iorder.db.ReserveType;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dialog.CancelReserveDialog;
import com.telnevex.iorder.dialog.ProgressDialogShowControl;
import com.telnevex.iorder.dialog.SelectReserveSectionDialog;
import com.telnevex.iorder.dialog.SelectReserveTableDialog;
import com.telnevex.iorder.dialog.SelectReserveTypeDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.ReserveDishAdapter;
import com.telnevex.iorder.ui.adapter.SelectedTablesAdapter;
import com.telnevex.iorder.ui.handler.ReserveHandler;
import com.telnevex.iorder.ui.handler.SoftInputHandler;
import com.telnevex.iorder.ui.listener.IOrderCallListener;
import com.telnevex.iorder.utils.BitmapUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.QrImageCreator;
import com.telnevex.iorder.utils.ShareUtils;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.v3model.AddReserveDepositResult;
import com.telnevex.iorder.v3model.Customer;
import com.telnevex.iorder.v3model.CustomerInfo;
import com.telnevex.iorder.v3model.PhoneCallCustomerInfo;
import com.telnevex.iorder.v3model.SalesMan;
import com.telnevex.iorder.view.FontInfo;
import com.telnevex.iorder.view.WmfTopBar;
import com.jaeger.library.StatusBarUtil;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extends ExActivity; its getExActivity and getTopActivity supply the context for dialogs,
 * progress indicators, HTTP tasks and share intents throughout this screen.
 */
public class IOrderReserveDetailActivity extends ExActivity {
    private static final String TAG = "ReserveDetail";
    /**
     * Parses and formats the HH:mm arrive time shown in tv_arrive_time. pickTime reads that text
     * back with this same pattern, and updateReserve joins it to mSelectDate so the combined value
     * matches SDF_SS.
     */
    public static final SimpleDateFormat HOUR_OF_DAY_SDF = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Layout of the full arrive and create times exchanged with Reserve; parseArriveTime,
     * showReserve and generateSendInviteMessage all convert from it.
     */
    public static final String SDF_SS = "yyyy-MM-dd HH:mm";
    private static final SimpleDateFormat SDF = new SimpleDateFormat(SDF_SS, Locale.getDefault());
    /**
     * Day-only pattern for the "date" Intent extra, which getIntentData parses only to pick the
     * week-day label.
     */
    private static final SimpleDateFormat DAY_SDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Intent extra key. When true, backing out of a reservation whose form has no phone and no
     * guest count cancels that reservation instead of leaving it saved.
     */
    public static final String CANCEL_ON_NO_RESERVE_DATA = "cancelOnNoReserveData";
    /**
     * Set-meal number that collatingReserveDishes never turns into a package header row.
     */
    public static final String BC = "BC";
    /**
     * Request code for SelectBillDishActivity; onActivityResult reloads the dishes only when this
     * code comes back with RESULT_OK.
     */
    public static final int REQUEST_CODE = 100;

    /**
     * Type sent as reserve_type_no. It defaults to the first stored type and is replaced by
     * refreshReserveType or by the type picker.
     */
    private ReserveType mReserveType;
    /**
     * Selected meal section. When it is null, updateReserve sends -1 as the section number and
     * pickTime skips its range check.
     */
    private MealSection mMealSection;
    private SelectedTablesAdapter mTableAdapter;
    private ReserveDishAdapter mDishAdapter;
    private SystemParam mSystemParam;
    private WmfTopBar mTopBar;
    private IOrderReserveDetailDepositDialog mIOrderReserveDetailDepositDialog;

    private String mSelectDate;
    private Reserve mReserve;
    /**
     * Filled once by loadMealSectionAndReserveType; getSectionByNo searches only this list.
     */
    private List<MealSection> mMealSectionList = new ArrayList<>();
    private List<ReserveType> mReserveTypes = new ArrayList<>();
    /**
     * Backing list of mTableAdapter. showSelectedTables replaces its contents in place, so the
     * adapter keeps the same list reference.
     */
    private List<ReserveTable> mSelectedTables = new ArrayList<>();
    /**
     * Dishes exactly as the server returned them, without header rows; handed to
     * SelectBillDishActivity when more dishes are picked.
     */
    private List<ReserveDish> mReserveDishes = new ArrayList<>();
    /**
     * Display list for mDishAdapter: mReserveDishes with package header rows inserted by
     * collatingReserveDishes.
     */
    private List<ReserveDish> mShowDishes = new ArrayList<>();
    /**
     * Null until loadSalesMan succeeds; on_ll_sales_name_click refuses to open the picker while it
     * is null.
     */
    private List<SalesMan> mSaleManList;
    /**
     * Cancel dialog, kept so that a second cancel tap or onResume re-lays out the open dialog
     * instead of stacking another one.
     */
    private CancelReserveDialog dialog;
    /**
     * Cleared by onSaveReserve and by a reloaded reservation that carries a deposit number, so a
     * confirmed reservation, or one with a deposit, is no longer auto-cancelled on back.
     */
    private boolean mCancelOnNoReserveData = false;

    /**
     * Views bound by InjectHandler.init in onCreate; every method below reads and writes the form
     * through this holder.
     */
    Holder mHolder;

    /**
     * View holder filled by InjectHandler. Fields marked VInjectClick get click handlers, and the
     * handlers in this class follow the on_<field>_click naming.
     */
    static class Holder implements VHolder {
        public View ll_dishes;
        public View ll_scroll_view;
        public View rl_phone_number;
        public View root_view;
        public TextView tv_create_time;
        public TextView tv_arrive_time;
        public TextView tv_date;
        public TextView tv_week;
        public View tv_pick_dishes;
        public TextView tv_select_meal_section;
        public TextView tv_meal_section;
        public TextView tv_pick_tables;
        public TextView tv_reserve_type;
        public TextView tv_reserve_no;
        public TextView tv_deposit_amount_status;
        public EditText edt_phone_number;
        public EditText edt_customer_name;
        public EditText edt_customer_count;
        public EditText edt_remark;
        public RadioGroup radio_gender;
        public CheckBox check_box_send_sms;

        /**
         * The explicit click name routes taps on the amount text to the same handler as
         * fl_deposit_amount, so both open the deposit dialog.
         */
        @VInjectClick(click = "on_fl_deposit_amount_click")
        public TextView edt_deposit_amount;

        public RecyclerView recycler_selected_tables;
        public RecyclerView recycler_selected_dishes;
        public RadioButton radio_man;
        public RadioButton radio_female;
        public RelativeLayout rl_send_sms;

        @VInjectClick
        public View btn_send_invitation;

        @VInjectClick
        public View btn_save_to_contact;

        @VInjectClick
        public View btn_call_phone;

        @VInjectClick
        public View btn_reserve_arrival;

        @VInjectClick
        public View ll_pick_dishes;

        @VInjectClick
        public View ll_pick_tables;

        @VInjectClick
        public View rl_arrive_time;

        @VInjectClick
        public TextView btn_lock_table;

        @VInjectClick
        public View fl_deposit_amount;

        @VInjectClick
        public View ll_select_meal_section;

        @VInjectClick
        public TextView btn_send_booking_dish_msg;

        @VInjectClick
        public View ll_reserve_type;

        @VInjectClick
        public RelativeLayout ll_sales_name;

        @VInjectClick
        public View btn_send_sms;

        @VInjectClick
        public TextView tv_confirm_reserve;

        @VInjectClick
        public TextView tv_confirm_reserve_sms;
        /**
         * The text is the salesman name; the tag carries the salesman number that updateReserve
         * sends as sales_no.
         */
        public TextView tv_sales_name;

        public View rl_create_time;

        public View rl_reserve_no;

        /**
         * Shown when the loaded reservation has no valid mobile number and hidden once it has one
         * (see showReserve).
         */
        public View ll_lock_table;
        /**
         * Call, invitation, SMS and contact buttons, made visible by showReserve only when the
         * reservation has a valid mobile number.
         */
        public View ll_function_btn_list;

        private Holder() {}
    }

    /**
     * The call order matters. Meal sections must be loaded before getIntentData calls
     * getSectionByNo, and both adapters must exist before getIntentData or the loadReserveDetail
     * callback push tables or dishes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iorder_reserve_detail);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);
        mTopBar = new WmfTopBar(getWindow().getDecorView(), "预订管理");
        mTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, v -> on_tv_back_click());
        mTopBar.showRightBtn0Text("取消预订", 15, v -> on_tv_cancel_reserve_click());
        mTopBar.getViewHolder().top_bar_right_more_btn_txt
                .setTextColor(RUtils.getColor(R.color.blue2));

        mHolder = InjectHandler.init(this, Holder.class);

        // A null tag means no salesman has been chosen; updateReserve then sends a null sales_no
        // unless showReserve or the picker has set one.
        mHolder.tv_sales_name.setTag(null);
        loadMealSectionAndReserveType();
        showShopParamAndInitView();
        initReserveDishList();
        getIntentData();
        mustFillMarkTextView();
        // Runs in the background, so the salesman picker becomes usable only after this request
        // succeeds.
        loadSalesMan();
    }

    private void mustFillMarkTextView() {

        // Decorates each view tagged "must-fill-label" inside the scroll view as a required-field
        // label.
        ViewUtils.eachChild(mHolder.ll_scroll_view, new UtilCallback<View>() {
            @Override
            public void callback(View view) {
                if ("must-fill-label".equals(view.getTag())) {
                    TextView tv = (TextView) view;
                    //兼容自动打 *
                    String _text = tv.getText().toString();
                    // Strips one trailing asterisk so labels that already end in * are not marked
                    // twice; for example "姓名*" becomes "姓名", while "姓名" is left unchanged.
                    String _text2 = _text.replaceAll("(.*?)\\*$", "$1");
                    // The Awesome typeface is needed because the appended marker is the
                    // fa_asterisk icon glyph, shown small and red, not a plain character.
                    tv.setTypeface(FontInfo.Awesome.getTypeface());
                    //兼容圆点的那个字体
                    tv.setText(Html.fromHtml(_text2 + "<font color=red><small>" + RUtils.getString(R.string.fa_asterisk) + "</small></font>"));
                }
            }
        });
    }


    @Override
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    /**
     * 加载餐段和预订类型
     */
    private void loadMealSectionAndReserveType() {
        List<MealSection> mealSections;
        mealSections = DBInterface.readAll(MealSection.class);
        // Null or empty reads leave both lists empty; getSectionByNo then returns null and
        // mReserveType stays null, which updateReserve sends as an empty type number.
        if (mealSections != null && !mealSections.isEmpty()) {
            mMealSectionList.addAll(mealSections);
        }

        List<ReserveType> reserveTypes = DBInterface.readAll(ReserveType.class);
        if (reserveTypes != null && !reserveTypes.isEmpty()) {
            mReserveTypes.addAll(reserveTypes);
            // The first stored type becomes the default for a new reservation.
            mReserveType = mReserveTypes.get(0);
        }
    }

    private void initReserveDishList() {
        mDishAdapter = new ReserveDishAdapter(mShowDishes, this);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        mHolder.recycler_selected_dishes.setLayoutManager(lm);
        mHolder.recycler_selected_dishes.setAdapter(mDishAdapter);
        // The dish section starts hidden; getIntentData shows it only when a reservation id is
        // passed, because dishes are loaded by reservation id.
        mHolder.ll_dishes.setVisibility(View.GONE);
    }

    private void showShopParamAndInitView() {
        mSystemParam = SystemParamLoader.read();
        // The hotel name shown in the title is also used in the invitation text built by
        // generateSendInviteMessage.
        mTopBar.setTitle(mSystemParam.getHotelName());

        mHolder.recycler_selected_tables.setNestedScrollingEnabled(false);
        // Selected tables are shown four cells per row.
        GridLayoutManager lm = new GridLayoutManager(this, 4);
        mHolder.recycler_selected_tables.setLayoutManager(lm);
        mTableAdapter = new SelectedTablesAdapter(this, mSelectedTables);
        mHolder.recycler_selected_tables.setAdapter(mTableAdapter);
    }

    public void getIntentData() {
        Intent intent = getIntent();
        // reserveId -1 (the default when the extra is missing) means a new reservation.
        mCancelOnNoReserveData = intent.getBooleanExtra(CANCEL_ON_NO_RESERVE_DATA, false);
        Integer reserveId = intent.getIntExtra("reserveId", -1);
        String tableNo = intent.getStringExtra("tableNo");
        mSelectDate = intent.getStringExtra("date");
        // A missing section extra gives -1, which matches no section, so getSectionByNo falls back
        // to the first stored section when there is one.
        Integer sectionNo = intent.getIntExtra("mealSectionNo", -1);
        mMealSection = getSectionByNo(sectionNo);
        Date date = null;
        // A date that fails to parse leaves the week label untouched but still shows the raw
        // string in tv_date.
        if (mSelectDate != null) {
            try {
                date = DAY_SDF.parse(mSelectDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (date != null)
            mHolder.tv_week.setText(getWeekDayStr(date));
        mHolder.tv_date.setText(mSelectDate);
        if (mMealSection != null) {
            refreshMealSectionInfo();
        }

        // Existing reservation: the form is filled later by the loadReserveDetail callback, so
        // values set here from the Intent may be overwritten.
        if (reserveId > -1) {
            mHolder.edt_deposit_amount.setEnabled(true);

            loadReserveDetail(reserveId);
            mHolder.ll_dishes.setVisibility(View.VISIBLE);
        } else {
            mHolder.rl_send_sms.setVisibility(View.VISIBLE);
            mHolder.ll_sales_name.setVisibility(View.GONE);
            mHolder.rl_create_time.setVisibility(View.GONE);
            mHolder.ll_dishes.setVisibility(View.GONE);
            if (tableNo != null) {
                List<DishTable> dishTables = DBInterface.readByWhere(DishTable.class,
                        "BH = ?", tableNo);
                List<ReserveTable> tables = dishTableListToReserveTableList(dishTables);
                showSelectedTables(tables);
            }
        }

        SoftInputHandler.hide(mHolder.edt_phone_number);
        mHolder.edt_phone_number.addTextChangedListener(new ExTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                StringUtil.isMobile(phone);
            }
        });


        // Focus goes to the phone field and, 800 ms later, the recent-call menu opens only if the
        // field is still empty, since forceShow is false there.
        mHolder.edt_phone_number.requestFocus();
        ExApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                onEditPhoneNumberHasFocus(false);
            }
        }, 800);
        // Later focus gains pass forceShow true, so the menu appears even when a number is already
        // typed.
        mHolder.edt_phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onEditPhoneNumberHasFocus(true);
                }
            }
        });

    }

    final void updateCustomerSex(String sex) {
        // Both radio buttons are cleared first, so any value other than 男 or 女 leaves neither
        // checked.
        mHolder.radio_man.setChecked(false);
        mHolder.radio_female.setChecked(false);
        if ("男".equals(sex)) {
            mHolder.radio_man.setChecked(true);
        } else if ("女".equals(sex)) {
            mHolder.radio_female.setChecked(true);
        }
    }

    private void onEditPhoneNumberHasFocus(boolean forceShow) {
        // Shows the recent-call menu when forced or when the phone field is empty.
        if (forceShow == true || StringUtil.isEmpty(mHolder.edt_phone_number.getText().toString())) {
            showLastCallPopMenu();
        }
    }

    /**
     * 显示最近来电
     */
    private void showLastCallPopMenu() {
        final List<PhoneCallCustomerInfo> recentList = IOrderCallListener.getRecentPhoneCallList(3, 30);
        // No menu is built at all when there are no recent calls.
        if (recentList == null || recentList.isEmpty()) {
            return;
        }

        PopupMenu popup = new PopupMenu(
                new ContextThemeWrapper(this, R.style.IOrderPopupMenuStyle),
                mHolder.rl_phone_number, Gravity.RIGHT);
        // Each item's id is its index in recentList, which the click listener below uses to get
        // back the chosen call.
        for (int i = 0; i < recentList.size(); i++) {
            popup.getMenu().addSubMenu(0, i, 0, "来电 " + recentList.get(i).getPhone());
        }
        popup.setOnMenuItemClickListener(item -> {
            onSelectCustomerInfo(recentList.get(item.getItemId()));
            // Returning false reports the click as not consumed.
            return false;
        });
        popup.show();
    }

    private void onSelectCustomerInfo(PhoneCallCustomerInfo phoneCall) {
        mHolder.edt_phone_number.setText(phoneCall.getPhone());
        mHolder.edt_phone_number.selectAll();
        // The name stays empty when the call carries no customer info.
        String customerName = "";
        CustomerInfo ci = phoneCall.getCi();
        if (ci != null) {
            Customer customer = ci.getCustomer();
            customerName = customer.getName();
        }
        mHolder.edt_customer_name.setText(customerName);
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day is 1 for Monday through 6
     * for Saturday and indexes IOrderHomeActivity.WEEK_NAMES; Sunday gives 0, and the method then
     * returns null.
     */
    public String getWeekDayStr(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day > 0) {
            return IOrderHomeActivity.WEEK_NAMES[day];
        } else {
            return null;
        }
    }

    /**
     * Converts local table rows one by one with ReserveTable.createBy; null or empty input yields
     * an empty list, never null.
     */
    public List<ReserveTable> dishTableListToReserveTableList(List<DishTable> dishTables) {
        List<ReserveTable> tables = new ArrayList<>();
        if (dishTables != null && !dishTables.isEmpty()) {
            for (DishTable dishTable : dishTables) {
                ReserveTable table = ReserveTable.createBy(dishTable);
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * Loads the reservation, then fills the form, reloads the dish list and queries the deposit,
     * in that order. mReserve is set before showReserve runs because showReserve reads it for the
     * lock check and the lock label.
     */
    private void loadReserveDetail(Integer reserveId) {
        if (reserveId == null) {
            return;
        }
        ReserveHandler.loadReserveDetail(reserveId, this, reserve -> {
            mReserve = reserve;
            showReserve(reserve);
            loadReserveDishList(reserveId);
            loadDeposit(reserve);
        });
    }

    /**
     * 加载预订订金详情
     */
    private void loadDeposit(Reserve reserve) {
        // Clears the amount and status and shows a loading hint. The deposit is queried only when
        // the reservation carries a deposit number; without one the hint switches to the input
        // prompt at once.
        mHolder.edt_deposit_amount.setText("");
        mHolder.tv_deposit_amount_status.setText("");
        mHolder.edt_deposit_amount.setHint("加载中");

        if (StringUtil.isEmpty(reserve.getDeposit_no())) {
            mHolder.edt_deposit_amount.setHint("请输入");
            return;
        }

        // The answer is handled by onQueryReserveDepositResult, which repaints the same two views.
        IOrderReserveDetailDepositDialog.queryReserveDeposit(getExActivity(), reserve.getId(), false, null, new UtilCallback<AddReserveDepositResult>() {
            @Override
            public void callback(AddReserveDepositResult result) {
                onQueryReserveDepositResult(result);
            }
        });
    }

    /**
     * A null result shows the input prompt. A zero amount leaves the field empty so the hint
     * remains visible. Status "0" shows no label; any other status appends its label in
     * parentheses, so a label X is shown as "(X)".
     */
    private void onQueryReserveDepositResult(AddReserveDepositResult result) {
        mHolder.edt_deposit_amount.setText("");
        mHolder.tv_deposit_amount_status.setText("");

        if (result == null) {
            mHolder.edt_deposit_amount.setHint("请输入");
            return;
        }

        BigDecimal depositAmount = new BigDecimal(result.getAmount());

        mHolder.edt_deposit_amount.setEnabled(true);
        if (depositAmount.compareTo(BigDecimal.ZERO) != 0) {
            mHolder.edt_deposit_amount.setText(BigDecimalDisplay.toRMB(depositAmount));
        }

        if ("0".equals(result.getStatus())) {
            return;
        }
        mHolder.tv_deposit_amount_status.setText("(" + result.getStatusLabel() + ")");
    }

    private void refreshDepositAmount(Reserve reserve) {
    }

    /**
     * Picks the stored type whose number equals type; if type is empty or nothing matches,
     * mReserveType keeps its previous value.
     */
    private void refreshReserveType(String type) {
        if (StringUtil.isEmpty(type)) {
            return;
        }
        for (ReserveType reserveType : mReserveTypes) {
            if (reserveType.getNo().equals(type)) {
                mReserveType = reserveType;
                break;
            }
        }
    }

    /**
     * Reloads both dish lists from ReserveHandler. A null or empty answer leaves both lists
     * cleared before the adapter refresh.
     */
    private void loadReserveDishList(Integer reserveId) {
        String _reserveId = String.valueOf(reserveId);
        ReserveHandler.getReserveDishes(_reserveId, this, new UtilCallback<List<ReserveDish>>() {
            @Override
            public void callback(List<ReserveDish> dishes) {
                mReserveDishes.clear();
                mShowDishes.clear();
                if (dishes == null || dishes.isEmpty()) {
                    ;
                } else {
                    mReserveDishes.addAll(dishes);
                    mShowDishes.addAll(collatingReserveDishes(dishes));
                }
                mDishAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * <p>将预点菜单附上套餐条目</p>
     */
    private List<ReserveDish> collatingReserveDishes(List<ReserveDish> dishes) {
        List<ReserveDish> newDishes = new ArrayList<>();
        String lastPackageId = null;
        for (ReserveDish dish : dishes) {
            String packageNo = dish.getSetMealNo();
            String packageSerial = String.valueOf(dish.getSetMealSerial());
            String packageId = packageNo + packageSerial;
            if (StringUtil.isNotEmpty(packageNo) && !BC.equals(packageNo)) {
                if (lastPackageId == null || !lastPackageId.equals(packageId)) {
                    lastPackageId = packageId;
                    // The key is updated even when createPackage returns null, so a missing
                    // package adds no header for its whole run.
                    ReserveDish newDish = createPackage(packageNo, packageSerial);
                    if (newDish != null) {
                        newDishes.add(newDish);
                    }
                }
            }
            newDishes.add(dish);
        }
        return newDishes;
    }

    /**
     * Builds a display-only header row for a set meal, named after the package plus [套serial],
     * with quantity 1, amount 0, unit 套 and isPlaceHolder set. Returns null when the package is
     * not found in local data.
     */
    private ReserveDish createPackage(String packageNo, String packageSerial) {
        IOrderPackage pkg = IOrderPackage.loadPackage(packageNo);
        if (pkg == null) {
            return null;
        }
        ReserveDish newDish = new ReserveDish();
        newDish.DishName = pkg.getMC() + "[套" + packageSerial + "]";
        newDish.Quantity = BigDecimal.ONE;
        newDish.Amount = BigDecimal.ZERO;
        newDish.DishNo = pkg.getBH();
        newDish.Unit = "套";
        newDish.isPlaceHolder = true;
        return newDish;
    }

    private void showReserve(Reserve reserve) {
        String arriveTime = reserve.getArrive_time();
        Date date;

        date = parseArriveTime(arriveTime);

        String dayStr = DAY_SDF.format(date);
        String hourStr = HOUR_OF_DAY_SDF.format(date);
        mHolder.tv_arrive_time.setText(hourStr);

        // The reservation's own section replaces the one from the Intent; when none is found,
        // tv_meal_section shows the out-of-hours text.
        mMealSection = getSectionByNo(reserve.getMealSectionNoVal());
        mHolder.ll_sales_name.setVisibility(View.VISIBLE);
        mHolder.tv_sales_name.setText(reserve.getSales_name());
        // Keeps the salesman number in the tag, so a save without re-picking sends the same number
        // back.
        mHolder.tv_sales_name.setTag(reserve.getSales_no());

        if (mMealSection == null) {
            mHolder.tv_meal_section.setText("不在营业时间内");
        } else {
            mHolder.tv_meal_section.setText(mMealSection.getName());
        }
        String phoneNumber = reserve.getTelephone();
        mHolder.edt_phone_number.setText(phoneNumber);
        mHolder.edt_phone_number.setSelection(phoneNumber.length());
        mHolder.edt_customer_name.setText(reserve.getCustomer_name());
        mHolder.radio_man.setChecked(false);
        mHolder.radio_female.setChecked(false);
        if ("男".equals(reserve.getCustomer_sex())) {
            mHolder.radio_man.setChecked(true);
        } else if ("女".equals(reserve.getCustomer_sex())) {
            mHolder.radio_female.setChecked(true);
        }
        Integer num = reserve.getCustomer_num();
        // A zero or missing guest count leaves the field empty instead of showing 0.
        if (num != null && num > 0) {
            mHolder.edt_customer_count.setText(String.valueOf(num));
        }
        mHolder.tv_reserve_type.setText(reserve.getReserve_type());
        String reserveTypeNo = reserve.getReserve_type_no();
        // Syncs mReserveType to the loaded type number so that a later save sends it back.
        refreshReserveType(reserveTypeNo);
        mHolder.edt_remark.setText(reserve.getRemark());
        BigDecimal depositAmount = reserve.getDeposit_amount();
        if (depositAmount == null) {
            depositAmount = BigDecimal.ZERO;
        }
        mHolder.edt_deposit_amount.setEnabled(true);
        // Zero shows an empty field; other amounts get a ￥ prefix, which updateReserve strips
        // again before parsing.
        if (depositAmount.compareTo(BigDecimal.ZERO) == 0) {
            mHolder.edt_deposit_amount.setText("");
        } else {
            mHolder.edt_deposit_amount.setText("￥" + depositAmount);
        }

        mHolder.rl_send_sms.setVisibility(View.VISIBLE);
        mHolder.check_box_send_sms.setChecked(false);

        String reserveNo = reserve.getId() == null ? "" : (String.valueOf(reserve.getId()));
        reserveNo = StringUtil.isEmpty(reserveNo) ? "" : reserveNo;
        mHolder.rl_reserve_no.setVisibility(View.VISIBLE);
        mHolder.tv_reserve_no.setText(reserveNo);

        String time = reserve.getCreate_time();
        if (StringUtil.isNotEmpty(time)) {
            mHolder.rl_create_time.setVisibility(View.VISIBLE);
            String convertTimeStr = DateUtil.convert(time, SDF_SS, "MM-dd HH:mm");
            mHolder.tv_create_time.setText(convertTimeStr);
        } else {
            mHolder.tv_create_time.setText("");
            mHolder.rl_create_time.setVisibility(View.GONE);
        }
        List<ReserveTable> tables = reserve.getTables();
        showSelectedTables(tables);


        if (StringUtil.isEmpty(phoneNumber)) {
            mHolder.edt_phone_number.addTextChangedListener(new ExTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String phone = s.toString();
                    StringUtil.isMobile(phone);
                }
            });
        }

        boolean lockedOtherOperator = false;
        // The form becomes read-only when the reservation is locked and its salesman number
        // differs from the logged-in operator ID.
        if (!SessionHandler.readOperatorID().equals(mReserve.getSales_no()) && mReserve.isLock()) {
            lockedOtherOperator = true;

            // Disables clicks on the views that ViewUtils.eachChild visits under the root, except
            // the scroll view itself; the top-bar buttons and the lock and save buttons are then
            // disabled one by one.
            ViewUtils.eachChild(mHolder.root_view, true, view -> {
                if (mHolder.ll_scroll_view != view) {
                    ViewUtils.setClickEnabled(view, false);
                }
            });

            ViewUtils.setClickEnabled(findViewById(R.id.top_bar_right_more_btn), false);
            ViewUtils.setClickEnabled(findViewById(R.id.top_bar_right_more_btn_1), false);
            ViewUtils.setClickEnabled(mHolder.btn_lock_table, false);
            ViewUtils.setClickEnabled(mHolder.tv_confirm_reserve, false);
            ViewUtils.setClickEnabled(mHolder.tv_confirm_reserve_sms, false);

            AlertUtil.toast(mReserve.getSales_name() + "已锁台, 不能修改.");
        }

        // A valid mobile number freezes the phone field, hides locking and shows the follow-up
        // buttons with a single save button. Without one, locking and the reserve plus
        // reserve-with-SMS pair are shown instead.
        boolean hasTelphone = StringUtil.isMobile(phoneNumber);
        if (hasTelphone) {
            mHolder.ll_lock_table.setVisibility(View.GONE);
            mHolder.edt_phone_number.setEnabled(false);

            mHolder.ll_function_btn_list.setVisibility(View.VISIBLE);

            mHolder.tv_confirm_reserve_sms.setVisibility(View.GONE);
            mHolder.tv_confirm_reserve.setText("保存预订信息");
        } else {
            mHolder.ll_lock_table.setVisibility(View.VISIBLE);
            // The phone field is not re-enabled on a form locked by another operator.
            if (!lockedOtherOperator) {
                mHolder.edt_phone_number.setEnabled(true);
            }

            // The locked label and the disabled lock button apply only when the screen was not
            // opened in cancel-on-empty mode.
            if (!mCancelOnNoReserveData) {
                if (mReserve.isLock()) {
                    mHolder.btn_lock_table.setText("\uf023 已锁台");
                    mHolder.btn_lock_table.setEnabled(false);
                }
            }

            mHolder.ll_function_btn_list.setVisibility(View.GONE);

            mHolder.tv_confirm_reserve_sms.setVisibility(View.VISIBLE);
            mHolder.tv_confirm_reserve.setText("预订");
        }

        // Runs after the fields above are filled, so on_tv_back_click's isContentChanged check
        // starts from the loaded values.
        ExApplication.postDelayed(() -> ViewUtils.resetIsChanged(mHolder.root_view), 500);
    }

    /**
     * Returns null when the text does not match SDF_SS.
     */
    private Date parseArriveTime(String arriveTime) {
        Date date = null;
        try {
            date = SDF.parse(arriveTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private void showSelectedTables(List<ReserveTable> tables) {
        // Null or empty input clears the selection.
        mSelectedTables.clear();
        if (tables != null && !tables.isEmpty())
            mSelectedTables.addAll(tables);
        mTableAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list or a null number, otherwise the matching section, and the
     * first stored section when nothing matches; with sections 1 and 2, number 3 yields section 1.
     */
    public MealSection getSectionByNo(Integer no) {
        if (mMealSectionList.isEmpty()) {
            return null;
        } else if (no == null) {
            return null;
        } else {
            for (MealSection unit : mMealSectionList) {
                if (no.equals(unit.getNo())) {
                    return unit;
                }
            }

            return mMealSectionList.get(0);
        }
    }

    /**
     * Lists salesman names in list order; the chosen index maps back into mSaleManList, and its
     * account becomes the tag sent as sales_no.
     */
    public void on_ll_sales_name_click() {
        if (mSaleManList == null) {
            AlertUtil.toast("没有营销员选择");
            return;
        }

        String[] arr = new String[mSaleManList.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = mSaleManList.get(i).getName();
        }
        AlertUtil.selectItem(getExActivity(), "请选择营销员", arr, (dialog, which) -> {
            SalesMan salesMan = mSaleManList.get(which);
            mHolder.tv_sales_name.setTag(salesMan.getAccount());
            mHolder.tv_sales_name.setText(salesMan.getName());
        });
    }

    /**
     * Asynchronously fills mSaleManList; the list is left null if the request does not succeed.
     */
    private void loadSalesMan() {
        new HttpAsyncTask<Void, Void, List<SalesMan>>() {
            @Override
            protected HttpResult<List<SalesMan>> doInBackground() {
                return HttpAccess.getSalesmanList();
            }

            @Override
            protected void onSuccess(List<SalesMan> salesManList) {
                mSaleManList = salesManList;
            }
        }.execute();
    }

    /**
     * Reads the selected tables back from DishTable by number so the dialog can preselect them;
     * for example, numbers A1 and B'2 give BH in ('A1','B''2').
     */
    public void on_ll_pick_tables_click() {
        List<DishTable> pickTables = new ArrayList<>();
        if (!mSelectedTables.isEmpty()) {
            StringBuilder tableNoS = new StringBuilder();
            tableNoS.append("(");
            for (int i = 0; i < mSelectedTables.size(); i++) {
                ReserveTable table = mSelectedTables.get(i);
                tableNoS.append("'");
                // 转义单引号，避免拼接出错误的 SQL
                tableNoS.append(String.valueOf(table.getTable_no()).replace("'", "''"));
                tableNoS.append("'");
                if (i < mSelectedTables.size() - 1) {
                    tableNoS.append(",");
                }
            }
            tableNoS.append(")");
            String sql = "SELECT * FROM DishTable where BH in " + tableNoS.toString();
            List<DishTable> tables = DBInterface.readBySQL(DishTable.class, sql);
            if (!tables.isEmpty()) {
                pickTables.addAll(tables);
            }
        }
        new SelectReserveTableDialog.Builder(this)
                .setSelectedTableList(pickTables)
                .setReserve(mReserve)
                .needLoadTableStates(IOrderReserveMainActivity.needLoadTableStates(mSelectDate, mMealSection))
                .setOnSuccessListener(new SelectReserveTableDialog.OnSuccessListener() {
                    @Override
                    public void onSuccess(List<DishTable> dishTableList) {
                        List<ReserveTable> reservedTables = dishTableListToReserveTableList(dishTableList);
                        showSelectedTables(reservedTables);

                        // A table pick is saved at once with onlyUpdate true, which means no
                        // progress dialog, no validation and no finish.
                        updateReserve(true, false, false, false, null);
                    }
                }).show();
    }

    public void on_rl_arrive_time_click(View view) {
        pickTime(mHolder.tv_arrive_time);
    }

    /**
     * Opens a 24-hour picker at the shown time, or at the current time if the text does not parse.
     */
    public void pickTime(TextView tv_time) {
        String timeStr = tv_time.getText().toString();
        Date date;
        try {
            date = HOUR_OF_DAY_SDF.parse(timeStr);
        } catch (ParseException e) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        TimePickerDialog dialog = new TimePickerDialog(this,
                (view, hourOfDay, minute) -> {
                    // Zero-pads both parts, so 9 and 5 become "09:05", matching HOUR_OF_DAY_SDF.
                    String hour = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
                    String min = minute < 10 ? "0" + minute : "" + minute;

                    String timeStr2 = hour + ":" + min;

                    // A time outside the current meal section is rejected with an alert, and the
                    // old text stays unchanged.
                    if (mMealSection != null) {
                        if (!IOrderReserveMainActivity.inMealSection(mMealSection, timeStr2)) {
                            String msg = "请选择[" + mMealSection.getName() + "]餐段内时间：" + mMealSection.getStart_time() + "-" + mMealSection.getEnd_time();
                            AlertUtil.alert(this, msg);
                            return;
                        }
                    }

                    tv_time.setText(timeStr2);
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
        );
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-lays out the cancel dialog if it is still open when the screen comes back.
        if (dialog != null && dialog.isShowing()) {
            dialog.initFlowLayout();
        }
    }

    public void on_tv_cancel_reserve_click() {
        // With no loaded reservation there is nothing to cancel, so the screen just closes.
        if (mReserve == null) {
            finish();
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.initFlowLayout();
            return;
        }

        // An empty form is cancelled at once without a dialog; otherwise the dialog collects a
        // reason and a send choice, and cancelReserve shows the "已取消" toast.
        if (!tryCancelDirectly(null)) {
            dialog = new CancelReserveDialog(getExActivity(), (reason, send2Way) -> {
                cancelReserve(reason, send2Way, true, null);
            });
            dialog.show();
        }
    }

    public void on_btn_lock_table_click() {
        // At least one table is required. The reservation is saved silently and, on success, the
        // screen finishes with a change result.
        if (mSelectedTables == null || mSelectedTables.isEmpty()) {
            AlertUtil.toast("未选择桌台");
            return;
        }

        updateReserve(true, false, false, false, new UtilCallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                if (result) {
                    AlertUtil.toast("已锁台,请记得完善预订信息.");
                    changeAndFinish();
                }
            }
        });
    }

    private void changeAndFinish() {
        // Signals the caller with change=true and RESULT_OK before closing.
        Intent intent = new Intent();
        intent.putExtra("change", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The form counts as empty when the guest count is blank or exactly "0" and the phone is
     * blank; the reservation is then cancelled without a reason dialog or SMS, and true is
     * returned. Count "0" with no phone cancels; count "0" with a phone returns false.
     */
    private boolean tryCancelDirectly(UtilCallback<Boolean> utilCallback) {
        String customerCountStr = mHolder.edt_customer_count.getText().toString().trim();
        boolean noCustomerCount = StringUtil.isEmpty(customerCountStr) || "0".equals(customerCountStr);
        String phoneStr = mHolder.edt_phone_number.getText().toString().trim();
        boolean noPhone = StringUtil.isEmpty(phoneStr);

        if (noCustomerCount && noPhone) {
            cancelReserve("cancel directly", false, false, utilCallback);
            return true;
        }

        return false;
    }

    /**
     * Needs a non-null mReserve. On "success" it sets the change result and finishes before
     * calling back true; any other message is shown as an alert and the callback gets false.
     */
    private void cancelReserve(String reason, Boolean sendSms, boolean showMsg, UtilCallback<Boolean> utilCallback) {
        Integer reserveId = mReserve.getId();
        ProgressDialogShowControl progress = AbProgressDialog.show(getTopActivity(), "取消预订中...", 500);
        ReserveHandler.cancelReserve(reserveId, reason, sendSms, message -> {
            progress.cancel();
            if ("success".equals(message)) {
                Intent intent = new Intent();
                intent.putExtra("change", true);
                setResult(RESULT_OK, intent);
                finish();
                if (showMsg) {
                    AlertUtil.toast("已取消");
                }
                if (utilCallback != null) {
                    utilCallback.callback(true);
                }
            } else {
                AlertUtil.alert(getExActivity(), message);
                if (utilCallback != null) {
                    utilCallback.callback(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On destroy, the dishes stored under this reservation id are deleted through
        // ReserveHandler; a reservation without an id is skipped.
        clearReserveDishList();
    }

    private void clearReserveDishList() {
        if (mReserve != null) {
            Integer reserveId = mReserve.getId();
            if (reserveId != null) {
                ReserveHandler.deleteReserveDishes(String.valueOf(reserveId));
            }
        }
    }

    public void on_tv_confirm_reserve_click() {
        onConfirmReserve(false);
    }

    public void on_tv_confirm_reserve_sms_click() {
        onConfirmReserve(true);
    }

    private void onConfirmReserve(boolean sendSms) {
        // Confirm saves with validation, asks for an SMS only from the SMS button, and finishes
        // through onSaveReserve only after success.
        updateReserve(false, true, sendSms, false, new UtilCallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                if (result) {
                    onSaveReserve();
                }
            }
        });
    }

    private void onSaveReserve() {
        // Clears the cancel-on-empty flag and the change marks, and closes the cancel dialog, so
        // on_tv_back_click's cancel and change checks no longer apply.
        mCancelOnNoReserveData = false;
        ViewUtils.resetIsChanged(mHolder.root_view);
        DialogUtils.cancel(dialog);

        changeAndFinish();
    }

    /**
     * Fills the template from mReserve with the customer name, hotel name and arrive time as MM-dd
     * HH:mm, plus the salesman name when hasSales is true; String.format consumes the args in that
     * order.
     */
    private String generateSendInviteMessage(boolean hasSales) {
        List<String> args = new ArrayList<>();
        args.add(mReserve.getCustomer_name());
        args.add(mSystemParam.getHotelName());
        String date = DateUtil.convert(mReserve.getArrive_time(), SDF_SS, "MM-dd HH:mm");
        args.add(date);
        String msg = "";
        if (hasSales) {
            args.add(mReserve.getSales_name());
            msg = "尊敬的%s，您已成功预订，%s于%s恭候您的光临，本次用餐由%s，为您提供专职服务。";
        } else {
            msg = "尊敬的%s，您已成功预订，%s于%s恭候您的光临";
        }

        return String.format(msg, args.toArray());
    }

    /**
     * onlyUpdate saves quietly, with no progress dialog, finish or toast. checkField validates
     * name and count. sendSms is passed through to the server call, and finishOnSuccess applies
     * only when onlyUpdate is false. The callback receives the outcome, except when validation
     * stops the save.
     */
    private void updateReserve(boolean onlyUpdate, boolean checkField, boolean sendSms, boolean finishOnSuccess, UtilCallback<Boolean> utilCallback) {
        String phoneNumber = mHolder.edt_phone_number.getText().toString().trim();
        String customer_name = mHolder.edt_customer_name.getText().toString().trim();
        String customer_sex = "";
        if (R.id.radio_man == mHolder.radio_gender.getCheckedRadioButtonId()) {
            customer_sex = "男";
        } else if (R.id.radio_female == mHolder.radio_gender.getCheckedRadioButtonId()) {
            customer_sex = "女";
        }

        String customerCountStr = mHolder.edt_customer_count.getText().toString().trim();
        // Blank or non-numeric counts become 0, which checkField then rejects.
        int customerCount = 0;
        try {
            customerCount = Integer.parseInt(customerCountStr);
        } catch (NumberFormatException e) {
            ;
        }

        // Validation stops at the first failure, name before count, and returns without calling
        // the callback.
        if (checkField) {
            if (StringUtil.isEmpty(customer_name)) {
                mHolder.edt_customer_name.requestFocus();
                AlertUtil.toast("请输入客户姓名");
                return;
            } else if (customerCount <= 0) {
                AlertUtil.toast("人数必须大于0");
                return;
            }
        }

        // The ￥ prefix added by showReserve is removed, and blank or literal "null" text becomes
        // "0"; "￥200" becomes "200".
        String deposit = mHolder.edt_deposit_amount.getText().toString().trim();
        deposit = deposit.replace("￥", "");
        if (StringUtil.isEmpty(deposit) || "null".equals(deposit)) {
            deposit = "0";
        }
        String remark = mHolder.edt_remark.getText().toString();
        String time = mHolder.tv_arrive_time.getText().toString().trim();
        // Joins the Intent date with the shown HH:mm time into the SDF_SS layout.
        String date = mSelectDate + " " + time;
        String reserve_type_no = mReserveType == null ? "" : mReserveType.getNo();
        Integer meal_section_no = mMealSection == null ? -1 : mMealSection.getNo();
        // Fields the form does not edit are carried over from the loaded reservation, and they are
        // read before a new empty Reserve replaces a null mReserve.
        String customer_no = mReserve == null ? "" : mReserve.getCustomer_no();
        String request = mReserve == null ? "" : mReserve.getRequest();
        String vipcard_no = mReserve == null ? "" : mReserve.getVipcard_no();
        String sales_no = (String) mHolder.tv_sales_name.getTag();
        String sales_name = mHolder.tv_sales_name.getText().toString();

        // The reservation object is created on the first save and reused afterwards, so its id
        // after success decides the toast below.
        if (mReserve == null) {
            mReserve = Reserve.createEmpty();
        }

        mReserve.setTelephone(phoneNumber);
        mReserve.setArrive_time(date);
        mReserve.setCustomer_num(customerCount);
        mReserve.setCustomer_no(customer_no);
        mReserve.setCustomer_name(customer_name);
        mReserve.setCustomer_sex(customer_sex);
        mReserve.setReserve_type_no(reserve_type_no);
        mReserve.setMealSectionNoVal(meal_section_no);
        mReserve.setDeposit_amount(new BigDecimal(deposit));
        mReserve.setRemark(remark);
        mReserve.setRequest(request);
        mReserve.setVipcard_no(vipcard_no);
        mReserve.setSales_name(sales_name);

        mReserve.setSales_no(sales_no);

        ProgressDialogShowControl progress;
        if (!onlyUpdate) {
            // Only non-silent saves show the progress dialog, with the 500 passed to
            // AbProgressDialog.show.
            progress = AbProgressDialog.show(getTopActivity(), "预订中...", 500);
        } else {
            progress = null;
        }

        ReserveHandler.addUpdateReserve(mSelectedTables, mReserve, sendSms, message -> {
            if (progress != null) {
                progress.cancel();
            }

            if ("success".equals(message)) {
                if (!onlyUpdate) {
                    if (finishOnSuccess) {
                        changeAndFinish();
                    }

                    // The "成功。" toast appears only while mReserve still has no id after success.
                    if (mReserve.getId() == null) {
                        AlertUtil.toast("成功。");
                    }
                }
                if (utilCallback != null) {
                    utilCallback.callback(true);
                }
            } else {
                AlertUtil.alert(getExActivity(), message);
                if (utilCallback != null) {
                    utilCallback.callback(false);
                }
            }
        });
    }

    public void on_ll_select_meal_section_click() {
        List<MealSection> mealSections;
        // Reads the sections fresh from the database; if none exist, an alert points to adding
        // them on the host.
        mealSections = DBInterface.readAll(MealSection.class);
        if (mealSections.isEmpty()) {
            AlertUtil.alert(this, "没有餐段信息，请到主机添加餐段。");
        } else {
            new SelectReserveSectionDialog.Builder(this).setTitle("请选择餐段")
                    .setSectionList(mealSections)
                    .setOnSelectListener(unit -> {
                        mMealSection = unit;
                        if (mMealSection != null) {
                            refreshMealSectionInfo();
                        }
                        // A section pick resets the arrive time to the section start and saves
                        // silently with sendSms true.
                        updateReserve(true, false, true, false, null);
                    })
                    .show();
        }
    }

    private void refreshMealSectionInfo() {
        // Shows the name in both labels and resets the arrive time to the section start,
        // converting HH:mm:ss to HH:mm.
        mHolder.tv_select_meal_section.setText(mMealSection.getName());
        mHolder.tv_meal_section.setText(mMealSection.getName());
        mHolder.tv_arrive_time.setText(DateUtil.convert(mMealSection.getStart_time(), "HH:mm:ss", "HH:mm"));
    }

    public void on_ll_reserve_type_click() {
        // Changing the type only updates the field and label; it is sent with the next save.
        new SelectReserveTypeDialog.Builder(this).setOnSelectListener(
                unit -> {
                    mReserveType = unit;
                    mHolder.tv_reserve_type.setText(mReserveType.getName());
                }
        ).show();
    }

    public void on_tv_back_click() {
        // In cancel-on-empty mode an empty form is cancelled first, and cancelReserve already
        // finishes on success. Otherwise edits since the last reset prompt for confirmation, and
        // confirming in cancel-on-empty mode still cancels the reservation before leaving.
        if (mCancelOnNoReserveData && tryCancelDirectly(result -> {
            if (result) {
                finish();
            }
        })) {
            return;
        }

        if (ViewUtils.isContentChanged(mHolder.root_view)) {
            AlertUtil.showAlertDialog(getExActivity(), "系统提示", "数据已修改，继续返回将放弃本次修改，请确认",
                    false, true,
                    (dialog, which) -> {
                        if (mCancelOnNoReserveData) {
                            cancelReserve("cancel directly", false, false, new UtilCallback<Boolean>() {
                                @Override
                                public void callback(Boolean result) {
                                    if (result) {
                                        finish();
                                    }
                                }
                            });
                        } else {
                            finish();
                        }
                    },
                    "确认返回",
                    (dialog, which) -> {
                    });
        } else {
            finish();
        }
    }

    public void on_ll_pick_dishes_click() {
        // Dishes can only be picked for a saved reservation that has an id.
        if (mReserve == null || mReserve.getId() == null) {
            return;
        }

        String reserveId = mReserve.getId().toString();
        // Without a selected table, the reservation id stands in as both the table number and the
        // table name passed to the dish picker.
        String tableNo = reserveId; String tableName = reserveId;

        ReserveTable table = getTable();
        if(table != null) {
            tableNo = table.getTable_no();
            tableName = table.getTable_name();
        }

        Integer peopleCount = mReserve.getCustomer_num();
        String customNO = mReserve.getCustomer_no();
        OpenBillInfo info = OpenBillInfo.create(tableNo, tableName, reserveId, String.valueOf(peopleCount), customNO, true);
        SelectBillDishActivity.into(this, REQUEST_CODE, info, false,
                false, mReserveDishes, false);
    }

    /**
     * Returns the first selected table, or null when none is selected.
     */
    public ReserveTable getTable() {
        if (!mSelectedTables.isEmpty()) {
            return mSelectedTables.get(0);
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the dishes after the picker returns OK for a known reservation.
        if (REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            if (mReserve != null) {
                loadReserveDishList(mReserve.getId());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the top-bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            on_tv_back_click();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void on_fl_deposit_amount_click() {
        // The non-null field blocks a second dialog while one is open; the close callback clears
        // it.
        if (mIOrderReserveDetailDepositDialog != null) {
            return;
        }
        // The form is saved silently first, so the dialog works on the current reservation; a
        // failed save opens no dialog.
        updateReserve(true, false, false, false, new UtilCallback<Boolean>() {
            @Override
            public void callback(Boolean re) {
                if (!re) {
                    return;
                }
                IOrderReserveDetailDepositDialog dialog = new IOrderReserveDetailDepositDialog(getExActivity())
                        .setReserve(mReserve)
                        .setCloseCallback(new UtilCallback<IOrderReserveDetailDepositDialog>() {
                            @Override
                            public void callback(IOrderReserveDetailDepositDialog dialog) {
                                // After a change, the reservation is reloaded and the deposit
                                // repainted; a deposit number also turns off cancel-on-empty.
                                if (dialog.isChanged()) {
                                    ReserveHandler.loadReserveDetail(mReserve.getId(), getExActivity(), new UtilCallback<Reserve>() {
                                        @Override
                                        public void callback(Reserve reserve) {
                                            mReserve = reserve;
                                            if (StringUtil.isNotEmpty(reserve.getDeposit_no())) {
                                                mCancelOnNoReserveData = false;
                                            }
                                            loadDeposit(reserve);
                                        }
                                    });
                                }
                                mIOrderReserveDetailDepositDialog = null;
                            }
                        });

                mIOrderReserveDetailDepositDialog = dialog;
                mIOrderReserveDetailDepositDialog.show();
            }
        });
    }

    public void on_btn_send_invitation_click() {
        new HttpAsyncTask<Void, Void, String>(getExActivity()) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.getBookingInvitationUrl(mReserve.getId());
            }

            @Override
            protected void onSuccess(String url) {
                String appid = ExApplication.get().getApplicationMetaData("wxAppIdBooking");
                String msg = generateSendInviteMessage(false);

                // Booking builds share a web page with the app id from manifest meta-data; other
                // builds draw the URL as a QR code onto a bundled background image at the given
                // size and offsets and share that PNG.
                if (UtilPackage.isBooking()) {
                    ShareUtils.webPage2Wx(getExActivity(), appid, url, "邀请函", msg, 0);
                } else {
                    int qrcodeSize = 178;
                    int qrcodeXOff = 233;
                    int qrcodeYOff = 210;
                    String assetsBg = "bmp/reserve_share_invite_bg.png";
                    Bitmap bitmap = QrImageCreator.createByBg(url, qrcodeSize, assetsBg, qrcodeXOff, qrcodeYOff);
                    File file = BitmapUtil.toShareFile(bitmap, "预订邀请函.png", true);
                    ShareUtils.image(getExActivity(), file.getPath());
                }
            }
        }.setProgressMsg("正在生成邀请函...", 500).execute();
    }

    public void on_btn_send_booking_dish_msg_click() {
        // Header rows count as items too, so any shown row allows sending.
        if (mDishAdapter.getItemCount() <= 0) {
            AlertUtil.toast("请添加预订菜品后操作！");
            return;
        }

        new HttpAsyncTask<Void, Void, String>(getExActivity()) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.getBookingDishUrl(mReserve.getId());
            }

            @Override
            protected void onSuccess(String url) {
                // Uses the same split as the invitation, with a customer-named tip for the web
                // page and a different background image for the QR variant.
                if (UtilPackage.isBooking()) {
                    String tip = String.format("尊敬的%s，预订菜品已为您安排好，请点击查阅", mReserve.getCustomer_name());
                    String appid = ExApplication.get().getApplicationMetaData("wxAppIdBooking");
                    ShareUtils.webPage2Wx(getExActivity(), appid, url, "预订菜品", tip, 0);
                } else {
                    int qrcodeSize = 178;
                    int qrcodeXOff = 233;
                    int qrcodeYOff = 210;
                    String assetsBg = "bmp/reserve_share_dishes_bg.png";
                    Bitmap bitmap = QrImageCreator.createByBg(url, qrcodeSize, assetsBg, qrcodeXOff, qrcodeYOff);
                    File file = BitmapUtil.toShareFile(bitmap, "预订菜品信息.png", true);
                    ShareUtils.image(getExActivity(), file.getPath());
                }
            }
        }.setProgressMsg("正在生成排菜单...", 500).execute();
    }

    /**
     * Asks the server to send the booking SMS and toasts only on success.
     */
    public void sendSmsSystem() {
        new HttpAsyncTask<Void, Void, Void>(getExActivity()) {
            @Override
            protected HttpResult<Void> doInBackground() {
                return HttpAccess.sendBookingSms(mReserve.getId());
            }

            @Override
            protected void onSuccess(Void response) {
                AlertUtil.toast("发送成功");
            }
        }.setProgressMsg("发送中...", 500).execute();
    }

    /**
     * Opens the dialer on the reservation's phone, without placing the call.
     */
    public void on_btn_call_phone_click() {
        Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mReserve.getTelephone()));
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }

    public void on_btn_reserve_arrival_click() {
        // Only the first table is used; with no tables, nothing happens.
        List<ReserveTable> tables = mReserve.getTables();
        if (tables == null || tables.isEmpty()) {
            return;
        }

        ReserveTable table = tables.get(0); //默认只取第一
        final DishTable table2 = DishTable.findByBH(table.getTable_no());
        PrebookInfoActivity.into(getExActivity(), table2, new PrebookInfoActivity.IntoListener() {
            @Override
            public void onIntoSuccess() {

            }

            @Override
            public void onIntoFailure() {

            }

            @Override
            public void onPrebookChanged() {
                // A changed prebook finishes this screen with a change result.
                changeAndFinish();
            }
        });
    }

    /**
     * Fetches the SMS text for the reservation and hands it to callback only on success.
     */
    public void getSmsContent(UtilCallback<String> callback) {
        new HttpAsyncTask<Void, Void, String>(getExActivity()) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.getBookingSms(mReserve.getId());
            }

            @Override
            protected void onSuccess(String sms) {
                callback.callback(sms);
            }
        }.setProgressMsg("正在获取短信内容...", 500).execute();
    }

    public void sendSms() {
        getSmsContent(new UtilCallback<String>() {
            @Override
            public void callback(String sms) {
                // Opens the messaging app addressed to the reservation's phone with the fetched
                // text as the body.
                Uri uri = Uri.parse("smsto:" + mReserve.getTelephone());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", sms);
                startActivity(intent);
            }
        });
    }

    public void sendSmsByWeixin() {
        getSmsContent(new UtilCallback<String>() {
            @Override
            public void callback(String sms) {
                // Shares the fetched text through ShareUtils.text.
                ShareUtils.text(getExActivity(), sms);
            }
        });
    }

    public void on_btn_send_sms_click() {
        String[] items = new String[]{"微信发送", "本机短信", "系统短信"};

        // Index 0 shares the text, 1 opens the local messaging app, and 2 asks the server to send
        // the SMS.
        AlertUtil.selectItem(getExActivity(), "请选择发送方式", items, (dialog, which) -> {
            if (which == 0) { //微信发送
                sendSmsByWeixin();
            } else if (which == 1) { //本机短信
                sendSms();
            } else if (which == 2) { //系统短信
                sendSmsSystem();
            }
        });
    }

    public void on_btn_save_to_contact_click() {
        // Opens the contact insert screen prefilled with the customer name and phone; the job
        // title names the app, and the other fields are blank.
        Intent it = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),
                "contacts"));
        it.setType("vnd.android.cursor.dir/person");
        it.putExtra(ContactsContract.Intents.Insert.NAME, mReserve.getCustomer_name());
        it.putExtra(ContactsContract.Intents.Insert.COMPANY, "");
        it.putExtra(ContactsContract.Intents.Insert.EMAIL, "");
        it.putExtra(ContactsContract.Intents.Insert.PHONE, mReserve.getTelephone());
        it.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, "");
        it.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, "");
        it.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, "来自" + RUtils.getString(R.string.app_name));
        startActivity(it);
    }

}
