/*
 * Lets the user pick sub-dishes from a package's grouped items and hands the chosen list to a
 * confirm listener. The constructor calls initData, which reads the package's PackageDish rows,
 * buckets them into PackageDishGroup objects and pre-fills the static selection map with dishes
 * flagged selected. onCreate binds the views and adapter, and taps go through dishItemListener,
 * which edits the per-group selection maps and calls refreshSelectList to redraw the price and
 * list. Confirming checks each group's count against its required count. It may spread a fixed
 * package total over the chosen dishes, then prepends a title dish.
 */
package com.telnevex.iorder.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.db.PackageDishGroup;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.OnDishItemClickListener;
import com.telnevex.iorder.ui.adapter.PackageGroupAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectTcDialog extends AbDialog {
    private ExActivity mActivity;
    private IOrderPackage mPackage;
    private Holder mHolder;

    private DialogInterface.OnClickListener mCancelListener;
    private onConfirmListener mConfirmListener;
    private Object mTag;

    private PackageGroupAdapter mGroupAdapter;

    private List<PackageDishGroup> mGroups = new ArrayList<>();
    /**
     * Taken from the package's isGDJE at construction. When true, the shown price is the package's
     * TCZJ and confirm rescales dish prices to match it; otherwise the price is the sum of the
     * selected dishes.
     */
    private boolean isFixedAmount = false;
    /**
     * Set by initData when any package row has no dish behind it; onCreate then disables the
     * confirm button.
     */
    private boolean hasNoDishItem = false;

    /**
     * Selection state per group, keyed by each dish's getNumberUnit value. It is static, so the
     * static helpers below and every instance share it, and initData clears it. A group with
     * nothing chosen may have no entry at all, which the click handler treats as a first tap.
     */
    private static Map<PackageDishGroup, Map<String, PackageDish>> mSelectDishMap = new HashMap<>();

    /**
     * Applies the group's selection rules to one tap and calls refreshSelectList after each
     * change. A dish whose SL is not above zero is rejected with an alert before any state
     * changes.
     */
    private OnDishItemClickListener dishItemListener = new OnDishItemClickListener() {
        @Override
        public void onItemClick(PackageDishGroup group, final PackageDish dish) {
            Map<String, PackageDish> dishMap = mSelectDishMap.get(group);
            String numberUnit = dish.getNumberUnit();
            if (dish.getSL().floatValue() <= 0) {
                String dishName = dish.getDish().getName();
                AlertUtil.alert(mActivity, "套餐设置错误:" + dishName + "作为套餐子菜时，数量必须大于0");
                return;
            }
            // On a group's first selection the dish is taken at its base count without checking
            // the group's limit.
            if (dishMap == null) {
                dishMap = new HashMap<>();
                mSelectDishMap.put(group, dishMap);

                dish.setSL(dish.getBaseCount());
                dishMap.put(numberUnit, dish);

                refreshSelectList();
                return;
            }

            //需选数量
            final float needSelectCount = group.getNeedSelectCount();
            final float selectedCount = getGroupSelectedCount(group);
            final PackageDish selected = dishMap.get(numberUnit);

            //------------------------------
            //  不限制选择数量
            //------------------------------
            if (needSelectCount <= 0) {
                //------------------------------
                // 菜品未选择，直接选中
                //------------------------------
                if (selected == null) {
                    dish.setSL(dish.getBaseCount());
                    dishMap.put(numberUnit, dish);
                    refreshSelectList();
                } else {
                    //如果可以多点
                    if (group.canSelectMulti()) {
                        // In a group allowing multiple picks, tapping a dish that is already
                        // chosen opens the count editor instead of deselecting it.
                        modifyCount(dishMap, dish, needSelectCount, selectedCount);
                    } else {
                        dishMap.remove(numberUnit);
                        refreshSelectList();
                    }
                }
                return;
            }

            //------------------------------
            //  只能点一份
            //------------------------------
            if (needSelectCount == 1) {
                // Exactly one allowed: clearing first makes a tap on another dish replace the
                // previous choice rather than add to it.
                dishMap.clear();
                dishMap.put(numberUnit, dish);
                refreshSelectList();
                return;
            }

            //------------------------------
            //  选择份数 > 1
            //------------------------------


            //------------------------------
            // 菜品未选择，直接选中
            //------------------------------
            if (selected == null) {
                // For example, with 3 required and 2 already counted the dish is added at its base
                // count; with 3 counted the toast is shown and nothing changes.
                if (selectedCount < needSelectCount) {
                    dish.setSL(dish.getBaseCount());
                    dishMap.put(numberUnit, dish);
                    refreshSelectList();
                } else {
                    AlertUtil.toast("当前分组最多可选" + needSelectCount + "份");
                }
                return;
            }

            //------------------------------
            // 菜品已存在
            //------------------------------

            // 如果有多数量菜品，则按份数逻辑处理
            if (group.isHasMultiCountDish()) {
                dishMap.remove(numberUnit);
                refreshSelectList();
            } else {
                // Otherwise each tap adds the base count until the group reaches its limit, then
                // the next tap resets SL to base and deselects. With 3 required, base 1 and the
                // group at 2, a tap raises this dish by 1 to reach 3; the next tap resets and
                // removes it.
                BigDecimal count = selected.getSL();
                if (selectedCount < needSelectCount) {
                    selected.setSL(count.add(dish.getBaseCount()));
                } else {
                    selected.setSL(selected.getBaseCount());
                    dishMap.remove(numberUnit);
                }
                refreshSelectList();
            }
        }
    };

    /**
     * Needs mHolder and mGroupAdapter, so it only works after onCreate has run.
     */
    private void refreshSelectList() {
        BigDecimal totalPrice;
        if (isFixedAmount)
            totalPrice = mPackage.getTCZJ();
        else
            totalPrice = getSelectedDishPrice();

        mHolder.tv_package_price.setText(BigDecimalDisplay.toYuan(totalPrice));
        mGroupAdapter.notifyDataSetChanged();
    }

    /**
     * selectedCount is captured when the editor opens. The new group total is that value plus the
     * entered count minus the dish's current SL: with 4 counted, the dish at 2 and 3 entered, the
     * total is 5. Entering 0 resets the dish to its base count and deselects it.
     */
    private void modifyCount(final Map<String, PackageDish> dishMap, final PackageDish dish, final float needSelectCount, final float selectedCount) {
        final ModifyTcDishCountDialog.OnConfirmListener listener = new ModifyTcDishCountDialog.OnConfirmListener() {

            @Override
            public void onConfirm(ModifyTcDishCountDialog dialog, PackageDish dish, float count) {
                float dishCount = dish.getSL().floatValue();
                if (0f == count) {
                    dish.setSL(dish.getBaseCount());
                    dishMap.remove(dish.getNumberUnit());
                    dialog.cancel();
                    refreshSelectList();
                    return;
                }
                float totalCount = selectedCount + count - dishCount;
                if (totalCount > needSelectCount && needSelectCount > 0) {
                    AlertUtil.toast("当前分组最多可选择" + needSelectCount + "份");
                } else {
                    // The float is stored at one decimal, rounded half up, so 2.25 becomes 2.3.
                    BigDecimal decimal = BigDecimal.valueOf(count).setScale(1, BigDecimal.ROUND_HALF_UP);
                    dish.setSL(decimal);
                    dialog.cancel();
                    refreshSelectList();
                }
            }
        };

        new ModifyTcDishCountDialog.Builder(mActivity, dish).setOnConfirmListener(listener).show();
    }

    private BigDecimal getSelectedDishPrice() {
        List<PackageDish> dishes = getSelectedList();
        return getDishTotalPrice(dishes);
    }

    /**
     * isFixedAmount is set before initData runs. initData reads mPackage, so the dialog's data is
     * loaded here, before it is shown.
     */
    public SelectTcDialog(ExActivity activity, int theme, IOrderPackage pack) {
        super(activity, theme);
        mPackage = pack;
        if (mPackage != null) {
            isFixedAmount = mPackage.isGDJE();
        }
        mActivity = activity;
        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_select_tc_dialog);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        DialogUtils.setWidth(this, ViewUtils.dp2px(600), 0.95f);

        // The click handler and refreshSelectList use mHolder, so the view lookups must finish
        // before the adapter is attached below.
        mHolder = InjectHandler.init(this, Holder.class);

        LinearLayoutManager lm = new LinearLayoutManager(mActivity);
        mHolder.recycler_dish_group.setLayoutManager(lm);
        mHolder.recycler_dish_group.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));

        mGroupAdapter = new PackageGroupAdapter(mActivity, mGroups, dishItemListener);
        mHolder.recycler_dish_group.setAdapter(mGroupAdapter);

        BigDecimal packTotalPrice;
        if (isFixedAmount)
            packTotalPrice = mPackage.getTCZJ();
        else
            packTotalPrice = getSelectedDishPrice();
        if (hasNoDishItem){
            mHolder.tv_confirm.setEnabled(false);
        }else {
            mHolder.tv_confirm.setEnabled(true);
        }
        mHolder.tv_package_price.setText(BigDecimalDisplay.toYuan(packTotalPrice));
        mHolder.tv_package_name.setText(mPackage.getMC());
        // Clearing a group drops its whole selection entry; nothing is redrawn when the group had
        // none.
        mGroupAdapter.setClearGroupListener(new UtilCallback<PackageDishGroup>() {
            @Override
            public void callback(PackageDishGroup param) {
                Map<String, PackageDish> dishMap = mSelectDishMap.get(param);
                if (dishMap != null) {
                    mSelectDishMap.remove(param);
                    refreshSelectList();
                }
            }
        });
    }

    /**
     * Creating a Builder already builds the dialog and runs initData, including its database read
     * and any alerts. The listener setters must be called before the buttons are used.
     */
    public static class Builder {
        private SelectTcDialog dialog;

        public Builder(ExActivity activity, IOrderPackage ioPackage) {
            dialog = new SelectTcDialog(activity, R.style.Theme_CPFF_Light_Dialog, ioPackage);
        }

        public Builder setOnConfirmListener(onConfirmListener listener) {
            dialog.mConfirmListener = listener;
            return this;
        }

        public Builder setCancelListener(DialogInterface.OnClickListener listener) {
            dialog.mCancelListener = listener;
            return this;
        }

        public Builder setTag(Object tag) {
            dialog.mTag = tag;
            return this;
        }

        public Builder show() {
            dialog.show();
            return this;
        }
    }

    /**
     * Flattens every group's chosen dishes into one list; the order follows HashMap iteration, not
     * the group order on screen.
     */
    private List<PackageDish> getSelectedList() {
        List<PackageDish> selectedList = new ArrayList<>();
        Set<Map.Entry<PackageDishGroup, Map<String, PackageDish>>> entries = mSelectDishMap.entrySet();
        for (Map.Entry<PackageDishGroup, Map<String, PackageDish>> entry : entries) {
            Map<String, PackageDish> selected = entry.getValue();
            if (selected != null && !selected.isEmpty()) {
                Collection<PackageDish> valueCollection = selected.values();
                List<PackageDish> dishes = new ArrayList<>(valueCollection);
                selectedList.addAll(dishes);
            }
        }
        return selectedList;
    }

    /**
     * The lookup matches dishNo against the getNumberUnit keys stored by the selection code.
     */
    public static boolean isDishSelected(PackageDishGroup group, String dishNo) {
        Map<String, PackageDish> dishMap = mSelectDishMap.get(group);
        if (dishMap == null)
            return false;
        return dishMap.containsKey(dishNo);
    }

    /**
     * Counts in one of two ways. For groups with a fractional-count dish or flagged isDefaultGroup
     * it returns the number of distinct dishes chosen; otherwise it sums their SL values. Chosen
     * dishes at 1 and 2 give 3 in the second case and 2 in the first.
     */
    public static float getGroupSelectedCount(PackageDishGroup group) {
        Map<String, PackageDish> dishMap = mSelectDishMap.get(group);
        float selectCount = 0;
        if (dishMap == null || dishMap.isEmpty())
            return selectCount;

        if (group.isHasMultiCountDish() || group.isDefaultGroup())
            return dishMap.size();

        Set<String> keySet = dishMap.keySet();
        for (String key : keySet) {
            PackageDish dish = dishMap.get(key);
            if (dish != null) {
                float dishCount = dish.getSL().floatValue();
                selectCount += dishCount;
            }
        }

        return selectCount;
    }

    /**
     * Both lists are cleared first, so a new dialog never keeps the previous dialog's groups or
     * choices.
     */
    private void initData() {
        mGroups.clear();
        mSelectDishMap.clear();

        List<PackageDish> dishList = DBInterface.readByWhere(PackageDish.class, "TCH = ?", mPackage.getBH());
        Map<String, List<PackageDish>> groupMap = new HashMap<>(5);

        for (PackageDish dish : dishList) {
            // Rows whose dish cannot be resolved are reported, kept out of every group and mark
            // the dialog so confirm stays disabled.
            if (dish.getDish() == null) {
                hasNoDishItem = true;
                AlertUtil.alert(mActivity, "菜品不存在或已停用，编号:[ " + dish.getCPH() + " ]");
                continue;
            }
            String groupNumber = dish.getCPZH();
            // Dishes with no group number go into one of two buckets, "-10" or "-20", depending on
            // whether they are flagged selected.
            if (StringUtil.isEmpty(groupNumber)) {
                if (dish.isSelected()) {
                    groupNumber = "-10";
                } else {
                    groupNumber = "-20";
                }
            }
            // Keeps the SL read from the database so later taps can add it again or reset to it.
            dish.setBaseCount(dish.getSL());
            List<PackageDish> groupItems = groupMap.get(groupNumber);
            if (groupItems == null) {
                groupItems = new ArrayList<>();
                groupMap.put(groupNumber, groupItems);
            }
            groupItems.add(dish);
        }

        mGroups.addAll(getDishGroupList(groupMap));
    }

    private List<PackageDishGroup> getDishGroupList(Map<String, List<PackageDish>> groupMap) {
        List<PackageDishGroup> groups = new ArrayList<>();

        Set<Map.Entry<String, List<PackageDish>>> entries = groupMap.entrySet();
        for (Map.Entry<String, List<PackageDish>> entry : entries) {
            PackageDishGroup group = generateDishGroup(entry.getKey(), entry.getValue());
            groups.add(group);
        }

        return groups;
    }


    /**
     * Works out the selectable amount passed to the group. It starts as the sum of ceil(SL) over
     * selected dishes, is replaced by the group size for "-10", and by the count of selected
     * dishes when any SL is fractional, except in "-20". Selected dishes at 1 and 1.5 give 1 + 2 =
     * 3, then 2 because 1.5 is fractional.
     */
    private PackageDishGroup generateDishGroup(String groupNumber, List<PackageDish> list) {
        Map<String, PackageDish> selectedMap = new HashMap<>();

        int groupSize = list.size();
        float canSelectSize = 0;
        boolean hasMultiCountDish = false;
        int dishFenShu = 0;
        for (PackageDish dish : list) {
            float dishCount = dish.getSL().floatValue();

            int intCount = (int) dishCount;
            if (intCount != dishCount)
                hasMultiCountDish = true;

            if (dish.isSelected()) {
                dishFenShu++;
                canSelectSize += Math.ceil(dishCount);
                selectedMap.put(dish.getNumberUnit(), dish);
            }
        }

        if ("-10".equals(groupNumber))
            canSelectSize = groupSize;

        if (hasMultiCountDish && !"-20".equals(groupNumber)) {
            canSelectSize = dishFenShu;
        }

        PackageDishGroup group = new PackageDishGroup(groupNumber, groupSize, canSelectSize, list, hasMultiCountDish);
        if (!selectedMap.isEmpty()) {
            // Only groups with pre-selected dishes get an entry, matching the "no entry" case in
            // the click handler.
            mSelectDishMap.put(group, selectedMap);
        }
        return group;
    }

    /**
     * Only forwards to the cancel listener with which set to 0; the dialog does not close itself
     * here.
     */
    public void on_delete_btn_click() {
        mCancelListener.onClick(this, 0);
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * Groups needing a positive count must match it exactly; groups needing zero or less accept
     * any choice, including none. Fixed-amount pricing runs before the title dish is inserted at
     * index 0, so the title dish is never rescaled.
     */
    public void on_tv_confirm_click() {
        final List<PackageDish> dishes = new ArrayList<>();
        for (PackageDishGroup group : mGroups) {
            float selectCount = getGroupSelectedCount(group);
            float needCount = group.getNeedSelectCount();

            Map<String, PackageDish> selected = mSelectDishMap.get(group);
            if (needCount > 0) {
                if (selected == null || selected.isEmpty()) {
                    AlertUtil.toast(group.getDishGroupNumber() + "未选择完成");
                    return;
                }

                if (needCount > selectCount) {
                    AlertUtil.toast(group.getDishGroupNumber() + "未选择完成");
                    return;
                }

                if (needCount < selectCount) {
                    AlertUtil.toast(group.getDishGroupNumber() + "最多可选" + needCount + "份");
                    return;
                }
            }

            if (selected != null && !selected.isEmpty()) {
                Collection<PackageDish> valueCollection = selected.values();
                List<PackageDish> selectedDishes = new ArrayList<>(valueCollection);
                dishes.addAll(selectedDishes);
            }
        }

        if (dishes.isEmpty()) {
            AlertUtil.toast("请选择菜品。");
            return;
        }

        if (isFixedAmount) {
            calculateDishPrice(dishes);
        }
        //加一个标签菜品
        final PackageDish dish;
        dish = IOrderPackage.getPackageTitleDish(mPackage);
        dishes.add(0, dish);
        mConfirmListener.onSelect(this, dishes);
    }

    /**
     * Scales each price by TCZJ divided by the selection total, taken to 5 decimals rounded down.
     * Every dish but the last gets a whole-number price rounded down, and the last takes the
     * remainder at one decimal. With TCZJ 100 and dishes at 40 × 2 and 30 × 1, the ratio is
     * 0.90909. The first dish becomes 36, adding 72, and the second becomes (100 − 72) / 1 = 28.0,
     * so the total is exactly 100.
     */
    private void calculateDishPrice(List<PackageDish> dishes) {
        sortDishes(dishes);

        BigDecimal actualTotalPrice = mPackage.getTCZJ();
        BigDecimal dishTotalPrice = getDishTotalPrice(dishes);

        BigDecimal disCountValue = BigDecimal.ONE;
        // If either total is not positive, the ratio stays 1 and the prices are left as they are.
        if (actualTotalPrice.compareTo(BigDecimal.ZERO) > 0 && dishTotalPrice.compareTo(BigDecimal.ZERO) > 0)
            disCountValue = actualTotalPrice.divide(dishTotalPrice, 5, RoundingMode.DOWN);
        if (disCountValue.compareTo(BigDecimal.ONE) == 0) {
            return;
        }

        BigDecimal addPrice = BigDecimal.ZERO;
        for (int i = 0; i < dishes.size(); i++) {
            PackageDish dish = dishes.get(i);
            BigDecimal price;
            if (dish.getSL().compareTo(BigDecimal.ZERO) <= 0)
                continue;

            // Sorting by SL first means the dish with the smallest count absorbs the rounding
            // remainder.
            if (i < dishes.size() - 1) {
                price = dish.getJG().multiply(disCountValue).setScale(0, RoundingMode.DOWN);
                BigDecimal dishAmount = price.multiply(dish.getSL());
                addPrice = addPrice.add(dishAmount);
            } else {
                BigDecimal leftAmount = actualTotalPrice.subtract(addPrice);
                price = leftAmount.divide(dish.getSL(), 1, RoundingMode.DOWN);
            }
            dish.setJG(price);
        }
    }

    private void sortDishes(List<PackageDish> dishes) {
        // Orders dishes by SL, largest first.
        Collections.sort(dishes, (o1, o2) -> {
            BigDecimal count1 = o1.getSL();
            BigDecimal count2 = o2.getSL();
            if (count1.compareTo(count2) > 0) {
                return -1;
            } else {
                return 1;
            }
        });
    }

    /**
     * Sums SL × JG over the list; a null or empty list gives zero.
     */
    private BigDecimal getDishTotalPrice(List<PackageDish> dishes) {
        BigDecimal totalPrice = BigDecimal.ZERO;
        if (dishes == null || dishes.isEmpty())
            return totalPrice;

        for (PackageDish dish : dishes) {
            BigDecimal count = dish.getSL();
            BigDecimal price = dish.getJG();
            totalPrice = totalPrice.add(count.multiply(price));
        }
        return totalPrice;
    }

    /**
     * Receives the package title dish at index 0 followed by the chosen dishes.
     */
    public interface onConfirmListener {
        void onSelect(SelectTcDialog dialog, List<PackageDish> dishes);
    }

    public static class Holder implements VHolder {
        @VInjectClick
        public View delete_btn;

        public RecyclerView recycler_dish_group;
        public TextView tv_package_name;
        public TextView tv_package_price;
        @VInjectClick
        public View tv_confirm;
    }
}
