/*
 * Runs a dish-detail editor inside a dialog: it binds views through an injected Holder, shows one
 * dish's name, units, price, count, print flag and cooking options, and writes edits back into a
 * TakeDishInfo. Callers set the item, bill and display flags through the chained setters, then
 * call onCreateHandler, and only after its callback call refreshForDish, which fills every view
 * through fullView and selectUnit. The current count and price live as BigDecimal tags on the
 * dish_count and dish_price views, while mTakeDishInfo is the working object that most setters
 * update. Cooking options come from three sources, a custom-requirement grid plus specific and
 * normal group lists, loaded asynchronously and pre-checked from the saved remark.
 * getTakeDishDetail reads the views back, validates count and price, and joins the checked option
 * codes into one remark string.
 */
package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.core.widget.BoundedTextView;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.CookWayGroup;
import com.telnevex.iorder.db.CookWayItem;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishUnit;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.tool.DishDefaultImageTool;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.ExTextWatcher;
import com.telnevex.iorder.ui.ShowImageTakeDishDialog;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.handler.CachePromotionPrice;
import com.telnevex.iorder.ui.handler.DishImageHandler;
import com.telnevex.iorder.ui.handler.DishListDataHandler;
import com.telnevex.iorder.ui.handler.SoftInputHandler;
import com.telnevex.iorder.ui.handler.SoldOutDishListHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.ui.handler.TakeDishRemark;
import com.telnevex.iorder.utils.CookWayListUtil;
import com.telnevex.iorder.utils.TelnevexCheckUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.UtilPackage;
import com.google.android.flexbox.FlexboxLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener for the tab, count, price and print-flag views, dispatching in
 * onClick by comparing view ids with resource ids looked up by name.
 */
public class TakeDishDetailHandler implements View.OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private TakeDishDetailDialogGridViewAdapter mCusReqAdapter;
    private TakeDishDetailDialogGridViewAdapter mInputMatchResultAdapter;
    private List<CookWayItem> mInputMatchedCookWayItems;
    /**
     * Assigned in refreshForDish from the item's copy() or from TakeDishInfo.convertFromDish; the
     * count, price, unit and flag setters write into it, and getTakeDishDetail returns it.
     */
    private TakeDishInfo mTakeDishInfo;
    private DishListItem mDishListItem;
    /**
     * Both come from the Dish in refreshForDish: minQuantity is the floor applied by
     * add_dish_count and the amount added by the select button, and changeQuantity is the stepper
     * increment.
     */
    private BigDecimal minQuantity;
    private BigDecimal changeQuantity;
    /**
     * In CPFF mode this is replaced by a setting when the views are wired, so setShowWaitFlag only
     * takes effect outside that mode.
     */
    private Boolean mShowWaitFlag = true;
    /**
     * Print flag code, "0" normal, "1" wait and "2" print, matching the three checkboxes;
     * setPrintFlagOnViews turns any other incoming value into "0".
     */
    private String mPrintFlag = "0";
    /**
     * Theme id handed to every Key9Dialog keypad opened for count, item count or price.
     */
    private int theme;

    /**
     * These flags are read while the views are built or refreshed, so their setters must run
     * before onCreateHandler or refreshForDish; only mCanSubToZero is read on each count change.
     */
    boolean mCanInputNote = true;
    boolean mHideCookWayRemark = false;
    boolean mHideCustomerReq = false;
    boolean mCanSubToZero = false;
    boolean mShowImage = true;
    String mTipText = "";

    /**
     * Fired only after a stepper or select-button change in add_dish_count; a count typed on the
     * keypad goes through setDishCount and does not fire it.
     */
    private OnCountChangedListener mOnCountChangedListener;

    public interface OnCountChangedListener {
        void onChanged();
    }

    /**
     * The handler keeps both the dialog and its activity; getContext and cancel prefer the dialog
     * whenever it is non-null.
     */
    public TakeDishDetailHandler(AbDialog dialog) {
        activity = dialog.getActivity();
        this.dialog = dialog;
    }

    /**
     * Read when the custom-requirement grid is laid out and when fullView builds the two group
     * adapters, so a change takes effect only on the next build.
     */
    private int cookWayNumColumns = 4;

    public void setCookWayNumColumns(int cookWayNumColumns) {
        this.cookWayNumColumns = cookWayNumColumns;
    }

    /**
     * Given in dp and converted with ViewUtils.dp2px for the grid spacing; the group adapters
     * receive the raw dp value.
     */
    private int cookWayItemSpacingDp = 3;

    public void setCookWayItemSpacingDp(int cookWayItemSpacingDp) {
        this.cookWayItemSpacingDp = cookWayItemSpacingDp;
    }

    /**
     * Binds the Holder first, then waits for the table number, which may require an HTTP round
     * trip; listeners are wired and the callback fires only once that arrives. refreshForDish
     * should follow the callback, since selectUnit keys promotion prices on mCurrentTableNo, which
     * stays null if the lookup failed.
     */
    public void onCreateHandler(View rootView, UtilCallback<Void> callback) {
        mHolder = InjectHandler.init(this, rootView, Holder.class);
        DishDefaultImageTool.set(mHolder.iv_dish_image);
        loadTableNo(tableNo -> {
            mCurrentTableNo = tableNo;
            onCreateHandlerInternal();
            callback.callback(null);
        });
    }

    private void onCreateHandlerInternal() {
        mHolder.input_note.setOnClickListener(this);
        mHolder.cook_way_btn.setOnClickListener(this);
        mHolder.customer_req_btn.setOnClickListener(this);
        mHolder.normal_cookway_btn.setOnClickListener(this);
        mHolder.dish_count.setOnClickListener(this);
        mHolder.dish_item_count.setOnClickListener(this);
        mHolder.dish_price.setOnClickListener(this);
        mHolder.dish_flag_normal.setOnClickListener(this);
        mHolder.dish_flag_print.setOnClickListener(this);
        mHolder.dish_flag_wait.setOnClickListener(this);

        // In CPFF mode the wait-flag row follows a CPFF setting and ignores the value given to
        // setShowWaitFlag.
        mShowWaitFlag = UtilPackage.isCpff() ? CpffSettingFragment.cpff_show_wait_flag() : mShowWaitFlag;
        mHolder.wait_flag_container.setVisibility(mShowWaitFlag ? View.VISIBLE : View.GONE);

        // The grid is built in a callback; if refreshForDish has already filled selected, the
        // saved choices are checked here, otherwise fullView's cook-way callback checks them
        // later, so either order ends with them checked.
        CookWayListUtil.loadCusReq(cookWayItems -> {
            //定制-初始化
            mCusReqAdapter = new TakeDishDetailDialogGridViewAdapter(activity, cookWayItems);
            mHolder.glv_cus_req.setNumColumns(cookWayNumColumns);
            mHolder.glv_cus_req.setHorizontalSpacing(ViewUtils.dp2px(cookWayItemSpacingDp));
            mHolder.glv_cus_req.setVerticalSpacing(ViewUtils.dp2px(cookWayItemSpacingDp));
            mHolder.glv_cus_req.setAdapter(mCusReqAdapter);
            // Toggling changes the CookWayItem itself; getDishRemark later reads isChecked
            // straight from these items, so no separate selection list exists.
            mHolder.glv_cus_req.setOnItemClickListener((parent, view, position, id) -> {
                CookWayItem item = cookWayItems.get(position);
                boolean checked = item.isChecked();
                item.setChecked(!checked);
                mCusReqAdapter.notifyDataSetChanged();
            });
            if (selected != null) {
                mCusReqAdapter.select(selected.keySet());
            }
        });

        if (mHideCustomerReq) {
            ViewUtils.setVisibility(mHolder.customer_req_btn, View.GONE);
        } else {
            ViewUtils.setVisibility(mHolder.customer_req_btn, View.VISIBLE);
        }

        // Cleared on creation; fullView later loads the saved note, which also triggers the match
        // search.
        mHolder.et_input_note.setText("");

        // Only a non-blank unit is stored; the count is then re-rendered so its displayed unit
        // suffix follows the new unit.
        mHolder.dish_unit.addTextChangedListener(new ExTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                String unitStr = s.toString().trim();
                if (unitStr.length() > 0) {
                    mTakeDishInfo.setUnitStr(unitStr);
                    set_dish_count(getCurrentDishCount());
                }
            }
        });

        // In CPFF the note tab shows only in electronic cookbook or hotpot mode, but fullView
        // later sets it again from mCanInputNote alone, so this choice lasts only until
        // refreshForDish runs.
        if (UtilPackage.isCpff()) {
            mHolder.input_note.setVisibility(View.GONE);
            if (CpffSettingFragment.isElectronicCookbookMode() || CpffSettingFragment.isHotpotMode()) {
                mHolder.input_note.setVisibility(View.VISIBLE);
            }
        }

        //初始化输入匹配
        mInputMatchedCookWayItems = new ArrayList<>();
        // The adapter wraps the same list instance that searchForInputTextMatchResult clears and
        // refills, so that list's contents are exactly what the grid shows.
        mInputMatchResultAdapter = new TakeDishDetailDialogGridViewAdapter(activity, mInputMatchedCookWayItems);
        // Layouts without this grid get no type-ahead matching; the note text is then used only as
        // free text.
        if (mHolder.gv_input_match_result != null) {
            mHolder.gv_input_match_result.setAdapter(mInputMatchResultAdapter);
            mHolder.et_input_note.addTextChangedListener(new ExTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = s.toString().trim();
                    searchForInputTextMatchResult(text);
                }
            });
            // Clears the note text and toggles the matched item, which is the same object held by
            // its source adapter, so the tick also shows in that tab. The cleared text reaches the
            // search with empty input, which returns early, so the match grid keeps its results.
            mHolder.gv_input_match_result.setOnItemClickListener((parent, view, position, id) -> {
                CookWayItem item = mInputMatchedCookWayItems.get(position);
                mHolder.et_input_note.setText("");
                item.setChecked(!item.isChecked());
                mInputMatchResultAdapter.notifyDataSetChanged();
            });
        }

        // While the keyboard is up for the note field, the root view loses its margins, turns
        // white and hides the base-info box to make room; hiding the keyboard restores 10dp side
        // and 20dp margins, the rounded background and the box.
        SoftInputHandler.setKeyboardListener2(activity, new SoftInputHandler.SoftKeyboardListener() {
            @Override
            public void onSoftKeyboardShow(int softKeyboardHeight) {
                ExApplication.postDelayed(() -> {
                    // Only the note field collapses the layout; the keyboard opened for other
                    // fields such as a temporary dish's name leaves it alone.
                    if (!mHolder.et_input_note.isFocused()) return;
                    if (mHolder.rl_root_view != null) {
                        ViewUtils.setMargin(mHolder.rl_root_view, 0);
                        mHolder.rl_root_view.setBackgroundColor(Color.WHITE);
                    }
                    mHolder.ll_base_info_box.setVisibility(View.GONE);
                }, 1);
            }

            @Override
            public void onSoftKeyboardHide(int softKeyboardHeight) {
                ExApplication.postDelayed(() -> {
                    int dp10 = ViewUtils.dp2px(10);
                    if (mHolder.rl_root_view != null) {
                        ViewUtils.setMargin(mHolder.rl_root_view, dp10, dp10 * 2);
                        mHolder.rl_root_view.setBackgroundResource(R.drawable.bg_white_circular_corner_10);
                    }
                    mHolder.ll_base_info_box.setVisibility(View.VISIBLE);
                }, 1);
            }
        });
    }

    /**
     * Codes already written into the remark being built; getDishRemark clears it first and every
     * source shares it, so a code checked in several lists is written once.
     */
    private HashSet<String> set = new HashSet<>();

    /**
     * Uses the open bill's table number when one is given, otherwise fetches the bill by mBillNo,
     * falling back to the bill number on mTakeDishInfo. A failed fetch still calls back with null,
     * so the editor opens without a table number.
     */
    private void loadTableNo(UtilCallback<String> callback) {
        ExActivity a = null;
        if (mOpenBillInfo != null) {
            callback.callback(mOpenBillInfo.getTableNO());
            return;
        }
        String billNo = mBillNo;
        if (billNo == null && mTakeDishInfo != null) {
            billNo = mTakeDishInfo.getBillNO();
        }

        // A progress indicator can only be attached when the host is an ExActivity; otherwise the
        // task gets null.
        if (activity instanceof ExActivity) {
            a = (ExActivity) activity;
        }
        new HttpAsyncTask<String, Void, BillInfo>(a) {
            @Override
            protected HttpResult<BillInfo> doInBackground() {
                // firstParam() is the bill number passed to execute below.
                return HttpAccess.loadBillInfoByBillNO(firstParam());
            }

            @Override
            protected void onSuccess(BillInfo bill) {
                // The bill's TH value is what is used as the table number.
                callback.callback(bill.getTH());
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                callback.callback(null);
            }
        }.setProgressMsg("加载中...", 500).execute(billNo);
    }

    /**
     * Collects cook-way items whose name contains the typed text, for example "ice" matching any
     * name containing "ice" (String.contains, so case-sensitive). Only tabs currently shown are
     * searched, in the order custom, specific, normal, and the LinkedHashSet drops repeats while
     * keeping that order. Empty text returns at once and leaves the previous matches in place.
     */
    private void searchForInputTextMatchResult(String text) {
        if (StringUtil.isEmpty(text)) return;
        LinkedHashSet<CookWayItem> matchList = new LinkedHashSet<>();
        // isShown is false when the button or any ancestor is hidden, so options of hidden tabs
        // cannot be matched.
        if (mHolder.customer_req_btn.isShown() && mCusReqAdapter != null) {
            int count = mCusReqAdapter.getCount();
            for (int i = 0; i < count; i++) {
                CookWayItem item = mCusReqAdapter.getItem(i);
                if (item.getMc().contains(text)) {
                    matchList.add(item);
                }
            }
        }
        if (mHolder.cook_way_btn.isShown() && mCookWaySpecificAdapter != null) {
            matchFromCookWayGroupItemAdapter(text, matchList, mCookWaySpecificAdapter);
        }
        if (mHolder.normal_cookway_btn.isShown() && mCookWayNormalAdapter != null) {
            matchFromCookWayGroupItemAdapter(text, matchList, mCookWayNormalAdapter);
        }
        // Replaced in place because the match adapter holds this same list.
        mInputMatchedCookWayItems.clear();
        mInputMatchedCookWayItems.addAll(matchList);
        mInputMatchResultAdapter.notifyDataSetChanged();
    }

    /**
     * Walks every group in the adapter and adds name matches; groups or item lists that are null
     * are skipped.
     */
    private void matchFromCookWayGroupItemAdapter(String text, LinkedHashSet<CookWayItem> matchList, CookWayGroupItemAdapter adapter) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CookWayGroupItem groupItem = adapter.getItem(i);
            CookWayGroup group = groupItem.getGroup();
            if (group != null) {
                List<CookWayItem> items = group.getItems();
                if (items != null) {
                    for (CookWayItem item : items) {
                        if (item.getMc().contains(text)) {
                            matchList.add(item);
                        }
                    }
                }
            }
        }
    }

    public void setOnCountChangedListener(OnCountChangedListener listener) {
        mOnCountChangedListener = listener;
    }

    /**
     * Needs mHolder from onCreateHandler and an item from setDishListItem. An ordered TakeDishInfo
     * is looked up again as a Dish by its number, and a failed lookup alerts and closes; a plain
     * Dish is converted into a new TakeDishInfo.
     */
    public void refreshForDish() {
        Dish dish;
        DishListItem dishItem = mDishListItem;
        // There is no else branch, so once hidden the remark area stays hidden for later refreshes
        // of this handler.
        if (mHideCookWayRemark) {
            mHolder.ll_cook_way_remark.setVisibility(View.GONE);
            mHolder.view_cook_way_remark_sp.setVisibility(View.VISIBLE);
        }
        // The image area stays hidden unless the image callback in fullView gets a bitmap in CPFF
        // mode with mShowImage set.
        mHolder.ll_dish_image.setVisibility(View.GONE);
        if (dishItem instanceof TakeDishInfo) {
            mTakeDishInfo = ((TakeDishInfo) dishItem).copy();
            try {
                dish = DishListDataHandler.findDishByBH(dishItem.getDishNO());
            } catch (Exception e) {
                e.printStackTrace();
                AlertUtil.alert(activity, "数据错误，请重启后重试", (di, i) -> cancel());
                return;
            }
        } else {
            dish = (Dish) dishItem;
            mTakeDishInfo = TakeDishInfo.convertFromDish(dish);
        }

        // A null Dish means the ordered dish is no longer in the dish data; the non-cancelable
        // prompt forces a choice between removing the order line through TakeDishManager and just
        // closing.
        if (dish == null) {
            AlertDialog.createBuilder(activity)
                    .setTitle("提示")
                    .setMessage("编号为：" + mTakeDishInfo.getDishNO() + ",菜名为：" + mTakeDishInfo.getName() + "\n已经不存在了，要删除吗？")
                    .setPositiveButton("删除", (di, i) -> {
                        TakeDishManager.removeDish(mTakeDishInfo);
                        cancel();
                    })
                    .setNeutralButton("取消", (di, i) -> cancel())
                    .setCancelable(false)
                    .show();
            return;
        }

        minQuantity = dish.getMinQuantity();
        changeQuantity = dish.getChangeQuantity();

        // Hides or shows the normal cook-way tab and rl_cookway_2 together, using the cached
        // isHideNormalCookWay answer.
        if (isHideNormalCookWay()) {
            mHolder.normal_cookway_btn.setVisibility(View.GONE);
            mHolder.rl_cookway_2.setVisibility(View.GONE);
        } else {
            mHolder.normal_cookway_btn.setVisibility(View.VISIBLE);
            mHolder.rl_cookway_2.setVisibility(View.VISIBLE);
        }

        fullView(dish);
    }

    /**
     * Null until first asked; isHideNormalCookWay then caches the setting, while
     * setHideNormalCookWay fills it first so the setting is never read.
     */
    private Boolean mHideNormalCookWay;

    /**
     * CPFF reads its self-service setting and other modes read the take-dish parameter; either way
     * the answer is the inverse of the "show" setting and is fixed after the first call.
     */
    private boolean isHideNormalCookWay() {
        if (mHideNormalCookWay == null) {
            if (UtilPackage.isCpff()) {
                mHideNormalCookWay = !CpffSettingFragment.cpff_self_service_show_normal_cookway_in_take_dish_detail_dialog();
            } else {
                mHideNormalCookWay = !ParamSettingFragment.show_normal_cookway_on_take_dish();
            }
        }
        return mHideNormalCookWay;
    }

    public Context getContext() {
        return dialog != null ? dialog.getContext() : activity;
    }

    /**
     * Closes the host: the dialog through DialogUtils when one exists, otherwise the activity
     * itself.
     */
    public void cancel() {
        if (dialog != null) {
            DialogUtils.cancel(dialog);
        } else {
            activity.finish();
        }
    }

    /**
     * Fills every view from mTakeDishInfo and the Dish. The count is set before the unit views
     * because the count text includes the unit, and unit chips are rebuilt before selectUnit marks
     * one. Cook ways and the image load asynchronously, so their callbacks may run after this
     * method returns.
     */
    private void fullView(Dish dish) {
        Holder h = mHolder;
        TakeDishInfo tkDish = mTakeDishInfo;
        h.dish_name.setText(tkDish.getName());
        String dishEnName = dish.getEnName();
        if (h.dish_en_name != null) {
            if (StringUtil.isNotEmpty(dishEnName)) {
                h.dish_en_name.setVisibility(View.VISIBLE);
                h.dish_en_name.setText(dishEnName);
            } else {
                h.dish_en_name.setVisibility(View.GONE);
            }
        }

        // Setting the note text also triggers the match search through the note's watcher.
        h.et_input_note.setText(tkDish.getInputNote());
        if (h.tv_intro != null) {
            String description = dish.getDescription();
            if (StringUtil.isNotEmpty(description)) {
                h.tv_intro.setText(description);
                h.tv_intro.setVisibility(View.VISIBLE);
            } else {
                h.tv_intro.setVisibility(View.GONE);
            }
        }
        set_dish_count(tkDish.getCount());
        h.dish_item_count.setText(tkDish.getZs());
        h.dish_unit.setText(tkDish.getUnitStr());

        if (mHolder.dish_vip_unit != null) {
            mHolder.dish_vip_unit.setText(tkDish.getUnitStr());
            h.dish_vip_unit.setEnabled(false);
            h.dish_vip_unit.setFocusable(false);
        }

        mPrintFlag = tkDish.getPrintFlag();
        setPrintFlagOnViews();

        // Only a temporary dish lets the name, price and unit be edited; its price comes straight
        // from the saved order line, while selectUnit below may still replace it with a promotion
        // price.
        if (tkDish.isTempDish()) {//临时菜
            h.dish_name.setEnabled(true);
            h.dish_name.setFocusable(true);
            h.dish_price.setEnabled(true);
            h.dish_price.setFocusable(true);
            h.dish_unit.setEnabled(true);
            h.dish_unit.setFocusable(true);
            set_dish_price_val(tkDish.getPrice());
            set_dish_vip_price_val(tkDish.vipPrice());
            ViewUtils.setVisibility(h.dish_unit_container, View.VISIBLE);
            ViewUtils.setVisibility(h.dish_multi_unit_container, View.VISIBLE);
        } else {
            h.dish_name.setEnabled(false);
            h.dish_name.setFocusable(false);
            h.dish_price.setEnabled(false);
            h.dish_price.setFocusable(false);
            h.dish_unit.setEnabled(false);
            h.dish_unit.setFocusable(false);
            ViewUtils.setVisibility(h.dish_unit_container, View.GONE);
            // A regular dish shows the unit chips only when it has several units; temporary dishes
            // always show them.
            if (dish.isHasMutiUnit()) {
                ViewUtils.setVisibility(h.dish_multi_unit_container, View.VISIBLE);
            } else {
                ViewUtils.setVisibility(h.dish_multi_unit_container, View.GONE);
            }
        }

        // Unit chips are rebuilt on every refresh; CPFF uses its own item layout, and inside a
        // ShowImageTakeDishDialog the chip shows the price-unit text rather than the unit name.
        Context context = h.flex_multi_unit_box.getContext();
        h.flex_multi_unit_box.removeAllViews();
        List<DishUnit> dishUnits = dish.getDishUnits();
        int layoutId = R.layout.core_dialog_take_dish_detail_info_unit;
        if (UtilPackage.isCpff()) {
            layoutId = R.layout.core_dialog_take_dish_detail_info_unit_cpff;
        }
        for (DishUnit du : dishUnits) {
            View view = View.inflate(context, layoutId, null);
            BoundedTextView unitView = view.findViewById(R.id.item_view);
            if (UtilPackage.isCpff() && dialog instanceof ShowImageTakeDishDialog) {
                unitView.setText(du.getShowPriceUnit());
            } else {
                unitView.setText(du.getDishUnit());
            }
            // The DishUnit is kept as the chip's tag so the click handler and selectUnit can read
            // it back.
            unitView.setTag(du);
            unitView.setOnClickListener(v -> {
                DishUnit du1 = (DishUnit) v.getTag();
                // Tapping a chip applies that unit's name, price and VIP price, then the count is
                // re-rendered with the new unit.
                selectUnit(dish, du1.getDishUnit(), du1.getPrice(), du1.getVipPrice());
            });
            h.flex_multi_unit_box.addView(view, -2, -2);
        }
        // Requires at least one DishUnit; the initial selection restores the saved unit name and
        // saved price rather than taking them from a chip.
        DishUnit dishUnit = dishUnits.get(0);
        selectUnit(dish, tkDish.getUnitStr(), tkDish.getPrice(), dishUnit.getVipPrice());

        String weightUnit = dish.getWeightUnit();
        String normalUnit = dish.getUnitStr();
        //如果估称单位不为空，而且估称单位和正常单位不一样，则可以设置估称信息
        if (StringUtil.isNotEmpty(weightUnit) && weightUnit.equals(normalUnit) == false) {//估称菜
            // For a weight dish the item-count field is editable, and getTakeDishDetail uses its
            // text to swap count and unit.
            ViewUtils.setVisibility(h.dish_item_count_container, View.VISIBLE);
            h.dish_item_count.setEnabled(true);
            h.dish_item_count.setFocusable(true);
        } else {
            ViewUtils.setVisibility(h.dish_item_count_container, View.GONE);
            h.dish_item_count.setEnabled(false);
            h.dish_item_count.setFocusable(false);
        }

        // Parses the saved cook-way remark into a map whose keys are the codes to pre-check in
        // every option list.
        selected = new TakeDishRemark(activity, tkDish.getCookWay()).getSelected();//初始化
        // The callback splits the dish's options into specific and normal lists, groups them, and
        // removes from the normal groups whatever a matching specific group already offers.
        CookWayListUtil.load(dish.getDishNO(), selected.keySet(), cookWays -> {
            List<CookWayItem> specificList = cookWays.get("specific");
            List<CookWayItem> normalList = cookWays.get("normal");
            List<CookWayGroup> specificGroups = CookWayListUtil.groupCookWay(specificList);
            List<CookWayGroup> normalGroups = getNormalCookWayGroups(normalList, specificGroups);
            mCookWaySpecificAdapter = new CookWayGroupItemAdapter(activity, specificGroups, cookWayNumColumns, cookWayItemSpacingDp);
            h.recycler_special_cookway.setAdapter(mCookWaySpecificAdapter);
            // mCookWayNormalAdapter is assigned a few lines below, before any click can reach this
            // listener.
            mCookWaySpecificAdapter.setOnItemClickListener(cookWayItem -> {
                mCookWaySpecificAdapter.notifyDataSetChanged();
                //还得刷新一下另一个列表数据
                mCookWayNormalAdapter.notifyDataSetChanged();
            });
            mCookWayNormalAdapter = new CookWayGroupItemAdapter(activity, normalGroups, cookWayNumColumns, cookWayItemSpacingDp);
            h.recycler_normal_cookway.setAdapter(mCookWayNormalAdapter);
            mCookWayNormalAdapter.setOnItemClickListener(cookWayItem -> {
                mCookWayNormalAdapter.notifyDataSetChanged();
                //还得刷新一下另一个列表数据
                mCookWaySpecificAdapter.notifyDataSetChanged();
            });

            //初始选中
            if (mCusReqAdapter != null) {
                mCusReqAdapter.select(selected.keySet());
            }
            // The specific tab shows only when the dish has specific options; the normal tab needs
            // both the show setting and at least one normal option.
            mHolder.cook_way_btn.setVisibility(View.VISIBLE);
            if (specificList.isEmpty()) {
                mHolder.cook_way_btn.setVisibility(View.GONE);
            }
            if (isHideNormalCookWay()) {
                ViewUtils.setVisibility(mHolder.normal_cookway_btn, View.GONE);
            } else {
                ViewUtils.setVisibility(mHolder.normal_cookway_btn, View.VISIBLE);
                if (normalList.isEmpty()) {
                    ViewUtils.setVisibility(mHolder.normal_cookway_btn, View.GONE);
                }
            }

            // Opens the first tab in this order: specific options when any group exists, then
            // normal options unless hidden, then custom requirements unless hidden, then the note.
            if (!specificGroups.isEmpty()) {
                onClick(mHolder.cook_way_btn);
            } else if (!isHideNormalCookWay()) {
                onClick(mHolder.normal_cookway_btn);
            } else if (!mHideCustomerReq) {
                onClick(mHolder.customer_req_btn);
            } else {
                onClick(mHolder.input_note);
            }
        });

        // Note tab visibility is decided here from mCanInputNote alone, replacing the CPFF choice
        // made at creation.
        mHolder.input_note.setVisibility(View.VISIBLE);
        if (!mCanInputNote) {
            mHolder.input_note.setVisibility(View.GONE);
        }
        // The tip line shows only for a non-empty mTipText.
        mHolder.tv_tip_text.setVisibility(View.GONE);
        if (StringUtil.isNotEmpty(mTipText)) {
            mHolder.tv_tip_text.setVisibility(View.VISIBLE);
            mHolder.tv_tip_text.setText(mTipText);
        }
        // The bitmap goes into the image view even when the image area stays hidden outside CPFF
        // or with mShowImage off.
        DishImageHandler.read(dish.getDishNO(), bitmap -> {
            if (bitmap != null) {
                mHolder.iv_dish_image.setImageBitmap(bitmap);
                if (UtilPackage.isCpff() && mShowImage) {
                    mHolder.ll_dish_image.setVisibility(View.VISIBLE);
                }
            }
        });
        // Runs after the unit, multi-unit and item-count visibilities above are set, so it sees
        // their final state for this refresh.
        if (mHolder.dish_unit_parent_container != null) {
            //规格、单位、只数任一可见时显示
            if ((mHolder.dish_multi_unit_container != null && mHolder.dish_multi_unit_container.getVisibility() == View.VISIBLE)
                    || (mHolder.dish_unit_container != null && mHolder.dish_unit_container.getVisibility() == View.VISIBLE)
                    || (mHolder.dish_item_count_container != null && mHolder.dish_item_count_container.getVisibility() == View.VISIBLE)) {
                mHolder.dish_unit_parent_container.setVisibility(View.VISIBLE);
            } else {
                mHolder.dish_unit_parent_container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the normal groups, trimming any whose number also appears among specific groups.
     * Example: specific group "5" holds A and B, normal group "5" holds A and C, so normal "5"
     * keeps only C; if it held only A it is dropped. Group "-100" always passes through, and
     * setItems changes the normal group object itself.
     */
    private List<CookWayGroup> getNormalCookWayGroups(List<CookWayItem> normalList, List<CookWayGroup> specificGroups) {

        List<CookWayGroup> normalGroups = CookWayListUtil.groupCookWay(normalList);
        if (specificGroups == null || specificGroups.isEmpty()) {
            return normalGroups;
        }

        Map<String, CookWayGroup> groupMap = new HashMap<>();
        for (CookWayGroup group : specificGroups) {
            groupMap.put(group.getNo(), group);
        }
        List<CookWayGroup> result = new ArrayList<>();
        for (CookWayGroup group : normalGroups) {
            //未分类不处理
            if ("-100".equals(group.getNo())) {
                result.add(group);
                continue;
            }
            //相同的分组，只显示有差异的数据
            if (groupMap.containsKey(group.getNo())) {
                List<CookWayItem> normalCookWays = group.getItems();
                List<CookWayItem> speCookWays = groupMap.get(group.getNo()).getItems();
                List<CookWayItem> difList = getDifList(normalCookWays, speCookWays);
                if (difList.isEmpty()) {
                    continue;//一个都没有的话，这个分组都不显示
                }
                group.setItems(difList);
            }
            result.add(group);
        }
        return result;
    }

    /**
     * Keeps the normal items whose code is absent from the specific list, comparing by getBh() and
     * keeping the normal list's order.
     */
    private List<CookWayItem> getDifList(List<CookWayItem> normalCookWays, List<CookWayItem> speCookWays) {
        List<CookWayItem> result = new ArrayList<>();
        Map<String, CookWayItem> map = new HashMap<>();
        for (CookWayItem item : speCookWays) {
            map.put(item.getBh(), item);
        }
        for (CookWayItem item : normalCookWays) {
            if (!map.containsKey(item.getBh())) {
                result.add(item);
            }
        }
        return result;
    }


    /**
     * The tag is the value that getCurrentDishCount, the steppers and getTakeDishDetail read back.
     * The text is the displayed number followed by the current unit; any non-zero count shows the
     * stepper, and zero shows the select button.
     */
    private void set_dish_count(BigDecimal count) {
        mHolder.dish_count.setTag(count);
        mHolder.dish_count.setText(BigDecimalDisplay.toString(count) + getUnitStr());
        if (count.compareTo(BigDecimal.ZERO) != 0) {
            show_add_count_view();
        } else {
            show_take_dish_view();
        }
    }

    private String getUnitStr() {
        return mTakeDishInfo.getUnitStr();
    }

    private String getWeightUnit() {
        return mTakeDishInfo.getWeightUnit();
    }

    /**
     * Checks exactly one box from mPrintFlag; "1" and "2" pick wait and print, and anything else,
     * including null, checks normal and resets the flag to "0".
     */
    private void setPrintFlagOnViews() {
        mHolder.dish_flag_normal.setChecked(false);
        mHolder.dish_flag_print.setChecked(false);
        mHolder.dish_flag_wait.setChecked(false);

        if ("1".equals(mPrintFlag)) {
            mHolder.dish_flag_wait.setChecked(true);
        } else if ("2".equals(mPrintFlag)) {
            mHolder.dish_flag_print.setChecked(true);
        } else {//默认
            mHolder.dish_flag_normal.setChecked(true);
            mPrintFlag = "0";
        }
    }

    /**
     * Keys are the cook-way codes parsed from the saved remark; filled in fullView and read by
     * both asynchronous option loaders.
     */
    private Map<String, String> selected;

    /**
     * Marks the chip whose unit name equals unitStr and records that chip's unit index, or "0"
     * when none matches, together with the name. The price is the cached promotion price for this
     * table, dish and unit when one exists, otherwise the given price. Example: unit price 12 with
     * a cached promotion of 10 shows 10, with none shows 12.
     */
    private void selectUnit(Dish dish, String unitStr, BigDecimal price, BigDecimal vip_price) {
        Holder h = mHolder;
        Integer unitIndex = 0;
        int childCount = h.flex_multi_unit_box.getChildCount();
        for (int i = 0; i < childCount; i++) {
            BoundedTextView btv = h.flex_multi_unit_box.getChildAt(i).findViewById(R.id.item_view);
            btv.setSelected(false);
            DishUnit du = (DishUnit) btv.getTag();
            if (unitStr.equals(du.getDishUnit())) {
                btv.setSelected(true);
                unitIndex = du.getUnitIndex();
            }
        }
        mTakeDishInfo.setUnit(String.valueOf(unitIndex));
        mTakeDishInfo.setUnitStr(unitStr);
        mHolder.dish_unit.setText(unitStr);
        if (mHolder.dish_vip_unit != null) {
            mHolder.dish_vip_unit.setText(unitStr);
        }
        BigDecimal dishPrice = CachePromotionPrice.getPrice(
                mCurrentTableNo, dish.getDishNO(), unitStr);
        if (dishPrice == null) {
            dishPrice = price;
        }
        set_dish_price_val(dishPrice);
        set_dish_vip_price_val(vip_price);

        set_dish_count(getCurrentDishCount());
    }

    /**
     * Before the first set_dish_count the tag is empty, and 1 is assumed.
     */
    private BigDecimal getCurrentDishCount() {
        BigDecimal count = (BigDecimal) mHolder.dish_count.getTag();
        if (count == null) {
            count = BigDecimal.ONE;
        }
        return count;
    }

    /**
     * Looks up an id resource by its name, so onClick can match views by the names used in the
     * layouts.
     */
    public int getRID(String name) {
        return RUtils.getRID(name);
    }

    /**
     * Also called directly by fullView to open the default cook-way tab; the top-bar "more" button
     * closes the host.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == getRID("top_bar_left_more_btn")) {
            onTopBarLeftBtnClicked();
        } else if (v.getId() == getRID("input_note")) {
            onInputNoteClick();
        } else if (v.getId() == getRID("cook_way_btn")) {
            onCookWayBtnClicked();
        } else if (v.getId() == getRID("customer_req_btn")) {
            onCustomerReqBtnBtnClicked();
        } else if (v.getId() == getRID("normal_cookway_btn")) {
            onNormalCookwayBtnClicked();
        } else if (v.getId() == getRID("dish_count")) {
            onDishCountClicked();
        } else if (v.getId() == getRID("dish_item_count")) {
            onDishItemCountClicked();
        } else if (v.getId() == getRID("dish_price")) {
            onDishPriceClicked();
        } else if (v.getId() == getRID("dish_flag_normal")) {
            onDishFlagClicked(v);
        } else if (v.getId() == getRID("dish_flag_print")) {
            onDishFlagClicked(v);
        } else if (v.getId() == getRID("dish_flag_wait")) {
            onDishFlagClicked(v);
        }
    }

    /**
     * Makes the three checkboxes behave as one radio group: all are cleared and the clicked one is
     * checked again, even if the click had unchecked it, and mPrintFlag follows the clicked id.
     */
    private void onDishFlagClicked(View v) {
        CheckBox checkBox = (CheckBox) v;
        mHolder.dish_flag_normal.setChecked(false);
        mHolder.dish_flag_print.setChecked(false);
        mHolder.dish_flag_wait.setChecked(false);
        checkBox.setChecked(true);

        int vid = v.getId();
        if (vid == getRID("dish_flag_normal")) {
            mPrintFlag = "0";
        } else if (vid == getRID("dish_flag_wait")) {
            mPrintFlag = "1";
        } else if (vid == getRID("dish_flag_print")) {
            mPrintFlag = "2";
        }
    }

    /**
     * With a step above 1, counts change only through the stepper buttons. When minQuantity is
     * above 1 it is offered as a hint, and an empty entry takes the hint. Example: min 2, confirm
     * with nothing typed gives 2. An empty entry with no hint fails parsing. Typed values pass
     * TelnevexCheckUtil.isCount only, not the minimum, sold-out and 99999 steps of add_dish_count.
     */
    private void onDishCountClicked() {
        if (changeQuantity.compareTo(BigDecimal.ONE) > 0) {
            //步长大于1时不允许手动输入数量
            return;
        }

        String hintTxt = "";
        if (minQuantity.compareTo(BigDecimal.ONE) > 0) {
            hintTxt = String.valueOf(minQuantity);
        }

        new Key9Dialog.Builder(activity, theme)
                .setTitle("输入(" + mTakeDishInfo.getName() + ")的数量")
                .setTextHint(hintTxt).setCanDot(true)
                .setConfirmListener((dialog, value, textHint) -> {
                    // An empty entry falls back to the hint; unparseable text shows a toast and
                    // keeps the keypad open.
                    String s = StringUtil.isEmpty(value) ? textHint : value;
                    BigDecimal val;
                    try {
                        val = new BigDecimal(s);
                    } catch (Exception e) {
                        AlertUtil.toast("数量输入错误");
                        return;
                    }
                    if (!TelnevexCheckUtil.isCount(activity, val)) return;
                    setDishCount(val);
                    // The keypad is built non-cancelable, and each closing path calls
                    // DialogUtils.MakeCanCancelDialog just before cancel().
                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .setCancelListener(di -> {
                    DialogUtils.MakeCanCancelDialog(di);
                    di.cancel();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Updates both the working TakeDishInfo and the count view's tag and text; it does not notify
     * mOnCountChangedListener.
     */
    private void setDishCount(BigDecimal val) {
        mTakeDishInfo.setCount(val);
        set_dish_count(val);
    }

    /**
     * Adds the change, raises the total to minQuantity, and rejects the whole change if
     * SoldOutDishListHandler reports too little stock for that total. It then floors at 1, or at 0
     * when mCanSubToZero is set, and caps at 99999. Example: count 3, step -2, minimum 2 gives 1,
     * raised to 2. Zero is reachable only when minQuantity is null or zero. The listener fires
     * after every accepted change, even when clamping leaves the count unchanged.
     */
    private void add_dish_count(BigDecimal add) {
        BigDecimal count = getCurrentDishCount();
        count = count.add(add);
        if (minQuantity != null) {
            if (count.compareTo(minQuantity) < 0) {
                count = minQuantity;
            }
        }
        if (SoldOutDishListHandler.isSoldOut(mTakeDishInfo.getDishNO(), count)) {
            AlertUtil.toast(activity, "菜品剩余数量不足。");
            return;
        }
        BigDecimal minValue = BigDecimal.ONE;
        if (mCanSubToZero) {
            minValue = BigDecimal.ZERO;
        }
        if (count.compareTo(minValue) < 0) count = minValue;
        BigDecimal maxCount = new BigDecimal(99999);
        if (count.compareTo(maxCount) > 0) count = maxCount;
        setDishCount(count);
        if (mOnCountChangedListener != null) {
            mOnCountChangedListener.onChanged();
        }
    }

    /**
     * Any parseable number is accepted without further checks and stored as the BigDecimal's
     * string form; empty or invalid input alerts and keeps the keypad open, so the item count
     * cannot be cleared here.
     */
    private void onDishItemCountClicked() {
        new Key9Dialog.Builder(activity, theme)
                .setTitle("输入(" + mTakeDishInfo.getName() + ")的只数").setCanDot(true)
                .setConfirmListener((dialog, value, textHint) -> {
                    // The keypad is made non-cancelable while the input is handled and made
                    // cancelable again only on success, right before it closes.
                    DialogUtils.MakeNotCancelDialog(dialog);
                    try {
                        BigDecimal val = new BigDecimal(value);
                        mTakeDishInfo.setZs(val.toString());
                        mHolder.dish_item_count.setText(BigDecimalDisplay.toString(val));
                    } catch (Exception e) {
                        AlertUtil.alert(activity, "输入只数错误");
                        return;
                    }

                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .setCancelListener(di -> {
                    DialogUtils.MakeCanCancelDialog(di);
                    di.cancel();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The price must parse and pass TelnevexCheckUtil.isPrice; either failure alerts and keeps the
     * keypad open, and a valid price is shown and stored through set_dish_price_val.
     */
    private void onDishPriceClicked() {
        new Key9Dialog.Builder(activity, theme)
                .setTitle("输入(" + mTakeDishInfo.getName() + ")的单价").setCanDot(true)
                .setConfirmListener((dialog, value, textHint) -> {
                    DialogUtils.MakeNotCancelDialog(dialog);

                    BigDecimal val;
                    try {
                        val = new BigDecimal(value);
                    } catch (Exception e) {
                        AlertUtil.alert(activity, "价格输入错误");
                        return;
                    }
                    if (!TelnevexCheckUtil.isPrice(activity, val)) return;
                    set_dish_price_val(val);

                    DialogUtils.MakeCanCancelDialog(dialog);
                    dialog.cancel();
                })
                .setCancelListener(di -> {
                    DialogUtils.MakeCanCancelDialog(di);
                    di.cancel();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Stores the price on mTakeDishInfo and as the dish_price tag that getTakeDishDetail reads
     * back. A dish with a weight unit gets the unit as a small gray suffix, for example the price
     * followed by "/kg".
     */
    private void set_dish_price_val(BigDecimal val) {
        mTakeDishInfo.setPrice(val);
        String weightUnit = getWeightUnit();
        boolean isConfirmWeightDish = StringUtil.isNotEmpty(weightUnit);
        CharSequence dish_price_text = BigDecimalDisplay.toRMB(val);
        if (isConfirmWeightDish) {
            dish_price_text = Html.fromHtml("<font><large>" + dish_price_text + "<large></font><font color=gray><small>/"
                    + weightUnit +
                    "<small></font>");
        }
        mHolder.dish_price.setText(dish_price_text);
        mHolder.dish_price.setTag(val);
    }

    /**
     * A null VIP price hides the VIP row; layouts without that row are skipped.
     */
    private void set_dish_vip_price_val(BigDecimal val) {
        if (mHolder.ll_vip_price != null) {
            if (val == null) {
                mHolder.ll_vip_price.setVisibility(View.GONE);
            } else {
                mHolder.ll_vip_price.setVisibility(View.VISIBLE);
                if (mHolder.dish_vip_price != null) {
                    mHolder.dish_vip_price.setText(BigDecimalDisplay.toRMB(val));
                    mHolder.dish_vip_price.setTag(val);
                }
            }
        }
    }

    /**
     * Tabs are exclusive: every tab is unselected and every panel hidden before the caller selects
     * one tab and shows its panel.
     */
    private void hideAllCookWayPanel() {
        mHolder.input_note.setSelected(false);
        mHolder.customer_req_btn.setSelected(false);
        mHolder.cook_way_btn.setSelected(false);
        mHolder.normal_cookway_btn.setSelected(false);

        mHolder.rl_input_note.setVisibility(View.GONE);
        mHolder.glv_cus_req.setVisibility(View.GONE);
        mHolder.recycler_special_cookway.setVisibility(View.GONE);
        mHolder.recycler_normal_cookway.setVisibility(View.GONE);
    }

    private void onCustomerReqBtnBtnClicked() {
        hideAllCookWayPanel();
        mHolder.customer_req_btn.setSelected(true);
        mHolder.glv_cus_req.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the note panel and moves focus to the note field, which lets the keyboard listener
     * collapse the layout.
     */
    private void onInputNoteClick() {
        hideAllCookWayPanel();
        mHolder.input_note.setSelected(true);
        mHolder.rl_input_note.setVisibility(View.VISIBLE);
        mHolder.et_input_note.requestFocus();
        mHolder.et_input_note.setOnClickListener(v -> {
            if (mHolder.et_input_note.hasFocus()) {
                ViewUtils.getWidthHeight(mHolder.rl_input_note, (view, width, height) -> {
                });
            }
        });
    }

    /**
     * Null until the cook-way callback in fullView runs; the remark builders and
     * checkCookWaysSelectedRight treat null as having no options.
     */
    private CookWayGroupItemAdapter mCookWaySpecificAdapter;
    private CookWayGroupItemAdapter mCookWayNormalAdapter;

    private void onCookWayBtnClicked() {
        hideAllCookWayPanel();
        mHolder.cook_way_btn.setSelected(true);
        mHolder.recycler_special_cookway.setVisibility(View.VISIBLE);
    }

    private void onNormalCookwayBtnClicked() {
        hideAllCookWayPanel();
        mHolder.normal_cookway_btn.setSelected(true);
        mHolder.recycler_normal_cookway.setVisibility(View.VISIBLE);
    }

    /**
     * The stepper row and the select button take turns; set_dish_count picks one from whether the
     * count is zero.
     */
    private void show_add_count_view() {
        if (mHolder.btn_select != null) {
            mHolder.btn_select.setVisibility(View.GONE);
        }
        if (mHolder.ll_count != null) {
            mHolder.ll_count.setVisibility(View.VISIBLE);
        }
    }

    private void show_take_dish_view() {
        if (mHolder.ll_count != null) {
            mHolder.ll_count.setVisibility(View.GONE);
        }
        if (mHolder.btn_select != null) {
            mHolder.btn_select.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts from the current count, so a count of 0 with a minimum of 2 becomes 2, then clamped
     * by add_dish_count.
     */
    public void on_btn_select_click() {
        show_add_count_view();
        add_dish_count(minQuantity);
    }

    /**
     * Does nothing at zero or below; otherwise subtracts changeQuantity and leaves add_dish_count
     * to clamp the total to the minimum or floor.
     */
    public void on_fav_sub_count_click() {
        BigDecimal count = getCurrentDishCount();
        BigDecimal subCount = changeQuantity;

        if (count.compareTo(BigDecimal.ZERO) <= 0) {//数量为0时，不可以继续减了
            return;
        }
        if (count.compareTo(changeQuantity) < 0) {
            if (subCount.compareTo(count) < 0) {
                subCount = count;
            }
        }
        add_dish_count(subCount.negate());
    }

    /**
     * Adds one step of changeQuantity, subject to the same limits and stock check as every stepper
     * change.
     */
    public void on_fav_add_count_click() {
        add_dish_count(changeQuantity);
    }

    private void onTopBarLeftBtnClicked() {
        cancel();
    }

    /**
     * Only the specific options are validated; custom requirements and normal options are not
     * checked here.
     */
    public boolean checkCookWaysSelectedRight() {
        boolean specialOk = true;
        if (mCookWaySpecificAdapter != null) {
            specialOk = mCookWaySpecificAdapter.checkSelectIsRight();
        }
        return specialOk;
    }

    /**
     * Reads all views back into mTakeDishInfo and returns it, or null when the count or price
     * fails validation; fields written before a failing check stay written.
     */
    public TakeDishInfo getTakeDishDetail() {
        mTakeDishInfo.setName(mHolder.dish_name.getText().toString());
        String dishRemark = getDishRemark();
        mTakeDishInfo.setCookWay(dishRemark);
        mTakeDishInfo.setInputNote(mHolder.et_input_note.getText().toString());

        BigDecimal countVal = (BigDecimal) mHolder.dish_count.getTag();
        if (!TelnevexCheckUtil.isCount(activity, countVal)) return null;

        mTakeDishInfo.setCount(countVal);
        mTakeDishInfo.setPrintFlag(mPrintFlag);
        // The unit is taken from the unit text field, which for temporary dishes may have been
        // typed by hand.
        mTakeDishInfo.setUnitStr(mHolder.dish_unit.getText().toString());

        String weightCount = mHolder.dish_item_count.getText().toString();
        //估称单位不为空且填写了只数时，保存估称信息
        boolean isConfirmWeightDish = StringUtil.isNotEmpty(mTakeDishInfo.getWeightUnit());
        // Weight dishes swap fields. The ordered count moves to zs, the typed item count becomes
        // the count, and the unit becomes the weight unit. Example: count 2, item count "1.5",
        // weight unit "kg" gives zs "2", count 1.5 and unit "kg". An entry whose unit is already
        // the weight unit holds the swapped fields and is kept as it is.
        if (isConfirmWeightDish && StringUtil.isNotEmpty(weightCount)
                && !getWeightUnit().equals(mTakeDishInfo.getUnitStr())) {
            mTakeDishInfo.setZs(BigDecimalDisplay.toString(countVal));//估称菜只数保存点餐数量
            mTakeDishInfo.setCount(new BigDecimal(weightCount));//估称单位数量
            mTakeDishInfo.setUnitStr(getWeightUnit());//需要替换单位，估称单位才最终有效
        }

        // The cast and the isPriceAll check run inside the try, so a missing or non-BigDecimal tag
        // ends in the same price-error alert and a null result.
        try {
            BigDecimal val = (BigDecimal) mHolder.dish_price.getTag();
            if (!TelnevexCheckUtil.isPriceAll(activity, val)) return null;
            mTakeDishInfo.setPrice(val);
        } catch (Exception e) {
            AlertUtil.alert(activity, "价格输入错误");
            return null;
        }
        return mTakeDishInfo;
    }

    /**
     * Concatenates specific options, custom requirements, normal options and the trimmed note,
     * with no separators. The shared set is cleared first, so a code checked in two lists appears
     * only in the first list's part.
     */
    private String getDishRemark() {//from cookway
        set.clear();
        return getSepcialCookWayRemark() +
                getDishRemark(mCusReqAdapter) +
                getNormalCookWayRemark() +
                getInputRemarkContent();//加上手动输入的备注内容
    }

    private String getInputRemarkContent() {
        String inputNote = mHolder.et_input_note.getText().toString();
        if (StringUtil.isNotEmpty(inputNote)) {
            return inputNote.trim();
        }
        return "";
    }

    /**
     * Appends the codes of checked custom-requirement items not yet in the shared set, in adapter
     * order; no adapter yet gives an empty string.
     */
    private String getDishRemark(TakeDishDetailDialogGridViewAdapter adapter) {
        if (adapter == null) return "";
        int count = adapter.getCount();
        StringBuilder reqBuf = new StringBuilder("");
        for (int i = 0; i < count; i++) {
            CookWayItem item = adapter.getItem(i);
            String bh = item.getBh();
            if (item.isChecked() && set.contains(bh) == false) {
                set.add(bh);
                reqBuf.append(bh);
            }
        }
        return reqBuf.toString();
    }

    /**
     * The normal adapter adds its own checked codes, skipping and recording codes through the same
     * shared set.
     */
    private String getNormalCookWayRemark() {
        if (mCookWayNormalAdapter == null) return "";
        return mCookWayNormalAdapter.getDishRemarks(set);
    }

    private String getSepcialCookWayRemark() {
        if (mCookWaySpecificAdapter == null) return "";
        return mCookWaySpecificAdapter.getDishRemarks(set);
    }

    /**
     * Table number from loadTableNo, possibly null after a failed bill lookup; selectUnit uses it
     * as part of the promotion price key.
     */
    private String mCurrentTableNo;
    private String mBillNo;
    private OpenBillInfo mOpenBillInfo;

    /**
     * Null until onCreateHandler runs, so no view work can happen before that.
     */
    Holder mHolder;

    /**
     * Each setter returns this for chaining; setHideNormalCookWay also overrides the settings
     * lookup in isHideNormalCookWay.
     */
    public TakeDishDetailHandler setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public TakeDishDetailHandler setDishListItem(DishListItem item) {
        mDishListItem = item;
        return this;
    }

    public TakeDishDetailHandler setOpenBillInfo(OpenBillInfo billInfo) {
        mOpenBillInfo = billInfo;
        return this;
    }

    public TakeDishDetailHandler setBillNo(String billNo) {
        mBillNo = billNo;
        return this;
    }

    public TakeDishDetailHandler setShowWaitFlag(Boolean show) {
        mShowWaitFlag = show;
        return this;
    }

    public TakeDishDetailHandler setHideCookWayRemark(boolean flag) {
        mHideCookWayRemark = flag;
        return this;
    }

    public TakeDishDetailHandler setHideNormalCookWay(boolean flag) {
        mHideNormalCookWay = flag;
        return this;
    }

    public TakeDishDetailHandler setHideCustomerReq(boolean flag) {
        mHideCustomerReq = flag;
        return this;
    }

    public TakeDishDetailHandler setShowImage(boolean flag) {
        mShowImage = flag;
        return this;
    }

    public TakeDishDetailHandler setCanSubToZero(boolean flag) {
        mCanSubToZero = flag;
        return this;
    }

    public TakeDishDetailHandler setCanInputNote(boolean flag) {
        mCanInputNote = flag;
        return this;
    }

    public TakeDishDetailHandler setTipText(String text) {
        mTipText = text;
        return this;
    }

    /**
     * Filled by InjectHandler.init from the root view; the code checks several of these fields for
     * null before use, so those may be absent from a given layout.
     */
    public static class Holder implements VHolder {
        public EditText dish_name;
        public GridView glv_cus_req;//定制
        public View rl_no_ad;
        public RelativeLayout rl_input_note;
        public View rl_root_view;
        public EditText et_input_note;
        @VInjectClick
        public View fav_sub_count;
        @VInjectClick
        public View fav_add_count;
        public TextView dish_count;
        public View dish_item_count_container;
        public TextView dish_item_count;
        public TextView dish_price;
        public CheckBox dish_flag_normal;
        public CheckBox dish_flag_print;
        public CheckBox dish_flag_wait;
        public ListView recycler_special_cookway;
        public ListView recycler_normal_cookway;
        @VInjectClick
        public View btn_select;
        public View ll_dialog_detail;
        public View ll_count;
        public View ll_cook_way_remark;
        public View view_cook_way_remark_sp;
        public TextView tv_intro;
        public TextView dish_en_name;
        public View ll_gv_c;//定制与手工输入
        public GridView gv_input_match_result;

        public View dish_unit_parent_container;
        public View dish_unit_container;
        public View dish_multi_unit_container;
        public View ll_vip_price;
        public FlexboxLayout flex_multi_unit_box;

        public EditText dish_unit;
        public TextView dish_vip_unit;
        public TextView dish_vip_price;
        public View ll_base_info_box;
        public View ll_dish_image;
        public ImageView iv_dish_image;
        public View input_note;
        public View customer_req_btn;
        public View cook_way_btn;
        public View normal_cookway_btn;
        public View rl_cookway_2;
        public View wait_flag_container;
        public TextView tv_tip_text;
    }
}
