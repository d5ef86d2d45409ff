/*
 * Shows a full-screen dialog where the user picks dishes from a bill, either a whole department at
 * once or one dish at a time, and passes the result to a SelectDishesCallback. A Builder sets the
 * bill dishes, title, button text and callback before show. onCreate then runs initData, which
 * filters the dishes and buckets them by department name into StartDishGroup objects. The current
 * selection is held in two static maps keyed by department name and exposed through the static
 * selectedGroup and selectedDish queries. Both initData and cancel clear these maps, so only one
 * dialog's selection exists at a time.
 */
package com.telnevex.iorder.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.model.StartDishGroup;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.adapter.StartDishAdapter;
import com.telnevex.iorder.ui.adapter.StartDishGroupAdapter;
import com.telnevex.iorder.ui.adapter.StartDishItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectDishDialog extends AlertDialog {
    /**
     * Department name mapped to the chosen dishes, each inner map keyed by item id. It is static
     * so the static queries can read it.
     */
    private static Map<String, Map<String, DishListItem>> mSelectedMap = new HashMap<>(6);
    /**
     * Department name mapped to its group, filled by initData. selectedGroup reads the group size
     * from here.
     */
    private static Map<String, StartDishGroup> groupMap = new HashMap<>(4);
    private Holder mHolder;
    private StartDishGroupAdapter mGroupAdapter;
    private List<StartDishGroup> startDishGroups = new ArrayList<>();
    private StartDishAdapter mDishesAdapter;
    /**
     * Raw dishes given through Builder.setSelectDishes, before filtering.
     */
    private List<DishListItem> mBillDishes = new ArrayList<>();
    /**
     * Dishes that pass the filter in initData. The select-all button returns this list as is.
     */
    private List<DishListItem> mAllUseAbleDishes = new ArrayList<>();
    private SelectDishesCallback mCallback;
    private String title = "";
    private String selectAllText = "";
    private ExActivity mActivity;

    public SelectDishDialog(ExActivity context) {
        super(context, R.style.Dialog_FullScreen);
        this.mActivity = context;
    }

    // 分组菜品全部被选中了
    public static boolean selectedGroup(String groupName) {
        // For example, a group of 3 dishes with 3 item ids picked reports true, and with 2 picked
        // reports false.
        Map<String, DishListItem> dishMap = mSelectedMap.get(groupName);
        StartDishGroup group = groupMap.get(groupName);
        return dishMap != null && dishMap.size() >= group.getSize();
    }

    // 菜品被选中了
    public static boolean selectedDish(String groupName, String bh) {
        // No entry for the department means nothing in it has been picked.
        Map<String, DishListItem> dishMap = mSelectedMap.get(groupName);
        if (dishMap == null) {
            return false;
        }
        return dishMap.containsKey(bh);
    }

    public static Builder newBuilder(ExActivity activity) {
        return new Builder(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_start_dish);
        DialogUtils.fullScreen(this);
        // This must run before the adapters are built, because they are handed startDishGroups.
        this.initData();
        // The fields marked VInjectClick share their names with the on_..._click methods below.
        mHolder = InjectHandler.init(this, Holder.class);
        if (StringUtil.isNotEmpty(title)) {
            mHolder.tv_title.setText(title);
        }
        if (StringUtil.isNotEmpty(selectAllText)) {
            mHolder.tv_select_all_dish.setText(selectAllText);
        }
        // 菜品分组
        mGroupAdapter = new StartDishGroupAdapter(mActivity, startDishGroups);
        mHolder.recycler_group.setLayoutManager(new LinearLayoutManager(mActivity));
        // This one divider decoration is added to both lists.
        DividerItemDecoration decor = new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL);
        decor.setDrawable(RUtils.getDrawable(R.drawable.gray00));
        mHolder.recycler_group.addItemDecoration(decor);
        mHolder.recycler_group.setAdapter(mGroupAdapter);
        mGroupAdapter.setGroupClickListener(new StartDishGroupAdapter.OnGroupItemClickListener() {
            @Override
            public void onItemClick(StartDishGroup group) {
                // Toggles the whole group. For example, a group of 4 with 1 dish picked becomes
                // fully selected, while a group with all 4 picked has its entry removed, which
                // deselects every dish in it.
                String groupName = group.getGroupName();
                int groupSize = group.getSize();
                Map<String, DishListItem> dishMap = mSelectedMap.get(groupName);
                if (dishMap == null) {
                    dishMap = new HashMap<>(4);
                    mSelectedMap.put(groupName, dishMap);
                }
                if (dishMap.size() < groupSize) {
                    List<DishListItem> groupDishes = group.getDishes();
                    for (DishListItem dish : groupDishes) {
                        dishMap.put(dish.getItemId(), dish);
                    }
                } else {
                    mSelectedMap.remove(groupName);
                }
                // Both lists refresh, since group rows and dish rows reflect the same static map.
                mGroupAdapter.notifyDataSetChanged();
                mDishesAdapter.notifyDataSetChanged();
            }
        });
        // 菜品明细列表
        mDishesAdapter = new StartDishAdapter(mActivity, startDishGroups);
        LinearLayoutManager lm = new LinearLayoutManager(mActivity);
        mHolder.recycler_dish.setLayoutManager(lm);
        mHolder.recycler_dish.addItemDecoration(decor);
        mHolder.recycler_dish.setAdapter(mDishesAdapter);
        mDishesAdapter.setItemClickListener(new StartDishItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DishListItem dish) {
                // Toggles a single dish in its department's map. A dish with a null department
                // name changes nothing, but the lists still refresh.
                String dishItemId = dish.getItemId();
                String groupName = dish.getDeptName();
                if (groupName != null) {
                    Map<String, DishListItem> dishes = mSelectedMap.get(groupName);
                    if (dishes == null) {
                        dishes = new HashMap<>(4);
                        mSelectedMap.put(groupName, dishes);
                    }
                    DishListItem oldDish = dishes.get(dishItemId);
                    if (oldDish == null) {
                        dishes.put(dishItemId, dish);
                    } else {
                        dishes.remove(dishItemId);
                    }
                }
                mGroupAdapter.notifyDataSetChanged();
                mDishesAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 整合账单明细可用菜品数据，生成全部菜品，和分组菜品
     */
    private void initData() {
        // The static maps are cleared so a selection left by an earlier dialog does not appear.
        mSelectedMap.clear();
        groupMap.clear();
        // Department name mapped to its dishes, used only while building groups.
        Map<String, List<DishListItem>> waitMap = new HashMap<>(4);
        mAllUseAbleDishes.clear();
        for (DishListItem dish : mBillDishes) {
            // 无菜品ID 或者 套餐分组
            if (StringUtil.isEmpty(dish.getItemId())
                    || IOrderPackage.isPackageGroup(dish.getGroupNO())) {
                continue;
            }
            mAllUseAbleDishes.add(dish);
            // Dishes are bucketed by department name. HashMap order decides group order, not bill
            // order.
            List<DishListItem> waitDishes = waitMap.get(dish.getDeptName());
            if (waitDishes == null) {
                waitDishes = new ArrayList<>();
                waitMap.put(dish.getDeptName(), waitDishes);
            }
            waitDishes.add(dish);
        }

        // 生成分组对象
        for (Map.Entry<String, List<DishListItem>> entry : waitMap.entrySet()) {
            StartDishGroup group = new StartDishGroup(entry.getKey(), entry.getValue());
            startDishGroups.add(group);
            groupMap.put(entry.getKey(), group);
        }
    }

    @Override
    public void cancel() {
        // Close, select-all and confirm all end here, so the static selection is reset on each of
        // these paths.
        mSelectedMap.clear();
        groupMap.clear();
        super.cancel();
    }

    public void on_btn_close_click() {
        this.cancel();
    }

    public void on_tv_select_all_dish_click() {
        // The true flag reports that every usable dish was taken, whatever the user had picked.
        mCallback.onSelect(true, mAllUseAbleDishes);
        this.cancel();
    }

    public void on_tv_confirm_click() {
        // Collects every chosen dish across all departments. The result follows map iteration
        // order.
        Set<String> groupSet = mSelectedMap.keySet();
        List<DishListItem> dishes = new ArrayList<>();
        for (String groupName : groupSet) {
            Map<String, DishListItem> dishMap = mSelectedMap.get(groupName);
            if (dishMap != null) {
                Set<String> keySet = dishMap.keySet();
                for (String dishNo : keySet) {
                    DishListItem dish = dishMap.get(dishNo);
                    if (dish != null) {
                        dishes.add(dish);
                    }
                }
            }
        }
        // An empty selection keeps the dialog open and only shows a toast.
        if (dishes.isEmpty()) {   // 请选择需要操作的菜品
            AlertUtil.toast("请选择需要操作的菜品");
        } else {
            mCallback.onSelect(false, dishes);
            this.cancel();
        }
    }

    /**
     * Creates the dialog at once. Each setter writes the dialog's fields directly, and these must
     * be set before onCreate reads them.
     */
    public static class Builder {
        private SelectDishDialog mDialog;

        public Builder(ExActivity activity) {
            mDialog = new SelectDishDialog(activity);
        }

        public Builder setSelectDishes(List<? extends DishListItem> billDishes) {
            // An empty list is ignored, so any dishes set earlier stay in place.
            if (!billDishes.isEmpty()) {
                mDialog.mBillDishes.clear();
                mDialog.mBillDishes.addAll(billDishes);
            }
            return this;
        }

        public Builder setTitle(String title) {
            mDialog.title = title;
            return this;
        }

        public Builder setSelectAllDishBtnText(String selectAllText) {
            mDialog.selectAllText = selectAllText;
            return this;
        }

        public Builder setSelectedCallback(SelectDishesCallback callback) {
            mDialog.mCallback = callback;
            return this;
        }

        public SelectDishDialog build() {
            return mDialog;
        }

        public void show() {
            this.show(null);
        }

        public void show(Dialog parentDialog) {
            // Checks the unfiltered bill dishes. The toast text includes the title.
            if (mDialog.mBillDishes.isEmpty()) {
                AlertUtil.toast("没有可" + mDialog.title + "菜品");
                return;
            }
            // A given parent dialog is closed before this one opens.
            if (parentDialog != null) {
                DialogUtils.cancel(parentDialog);
            }
            this.build().show();
        }
    }

    /**
     * Views looked up for the dialog's layout. The three annotated fields receive click handling.
     */
    public static class Holder implements VHolder {
        public TextView tv_title;
        public RecyclerView recycler_group;
        public RecyclerView recycler_dish;

        @VInjectClick
        public View btn_close;

        @VInjectClick
        public TextView tv_select_all_dish;

        @VInjectClick
        public TextView tv_confirm;
    }
}
