/*
 * onCreate injects the views, sets the login-tip checkbox and calls refreshUI. refreshUI reads
 * every TableGroup from the local DB and builds one section per group holding its DishTables,
 * matched on LBH equal to the group's Bh. From then on, each table's on/off state lives only in
 * its table_name view's selected flag; mSelectedTableSet only seeds it. The on_<field>_click
 * methods match the @VInjectClick fields. They find their holders by walking up the view tree
 * through tags. Builder setters must run before show(), because onCreate and refreshUI read those
 * fields on first show.
 */
package com.telnevex.iorder.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.dialog.AbDialog;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * 订阅餐台设置：按餐台区域列出本地的全部餐台，勾选要接收预点单的餐台，并可设置登录时是否提示本设置。
 * 确定后把勾选的餐台（按显示顺序，可为空）和提示开关交给 OnSuccessListener。
 * 传入的已选列表为 null 时表示全部餐台已订阅，所有餐台预先选中。
 */
public class SubscribeDishTableSettingDialog extends AbDialog {

    public interface OnSuccessListener {
        void onSuccess(List<DishTable> subscribeList, boolean tipOnLogin);
    }

    private Holder mHolder;
    private final ExActivity activity;
    /**
     * null: every table is selected.
     */
    private HashSet<DishTable> mSelectedTableSet;
    /**
     * Read only in onCreate, so later changes don't reach the checkbox.
     */
    private boolean mTipOnLogin = true;
    /**
     * May be null; confirming still closes the dialog.
     */
    private OnSuccessListener mOnSuccessListener;

    public SubscribeDishTableSettingDialog(ExActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_subscribe_dish_table_setting_dialog);
        DialogUtils.setWidthRate(this, 0.98f);
        mHolder = InjectHandler.init(this, Holder.class);
        mHolder.tv_title.setText("订阅餐台");
        mHolder.cb_tip_on_login.setChecked(mTipOnLogin);
        refreshUI();
    }

    private void refreshUI() {
        // Clears previous sections so a rebuild does not duplicate them.
        mHolder.ll_dish_table_group.removeAllViews();
        LinearLayout.LayoutParams gLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Every table cell is 67×40 dp, with 5 dp left and top margins.
        FlowLayout.LayoutParams flLP = new FlowLayout.LayoutParams(ViewUtils.getDipPx(activity.getResources(), 67.0F),
                ViewUtils.getDipPx(activity.getResources(), 40.0F));
        flLP.leftMargin = ViewUtils.getDipPx(activity.getResources(), 5.0F);
        flLP.topMargin = ViewUtils.getDipPx(activity.getResources(), 5.0F);

        List<TableGroup> groups = DBInterface.readAll(TableGroup.class);
        for (TableGroup group : groups) {
            List<DishTable> tables = DBInterface.readByWhere(DishTable.class, "LBH=?", group.getBh());
            // Groups without tables get no section, so every section has at least one cell.
            if (tables == null || tables.isEmpty()) {
                continue;
            }
            View groupView = View.inflate(activity, R.layout.iorder_subscribe_dish_table_setting_entity, null);
            HolderEntity holder = InjectHandler.init(this, groupView, HolderEntity.class);
            // The tag lets getHolderFromView and on_fav_check_click get back from a view to its
            // section holder.
            groupView.setTag(holder);
            holder.fl_tables.removeAllViews();
            holder.tv_title.setText(group.getMc());

            for (DishTable table : tables) {
                View tableView = View.inflate(activity, R.layout.iorder_subscribe_dish_table_setting_entity_1, null);
                HolderEntity1 entity1Holder = InjectHandler.init(this, tableView, HolderEntity1.class);
                // The DishTable is kept on the holder so confirming can return the model object,
                // not just its name.
                entity1Holder.table = table;
                tableView.setTag(entity1Holder);
                // Sets the initial state from mSelectedTableSet; after this the view flag is
                // authoritative.
                entity1Holder.table_name.setSelected(isSelectedTable(table));
                entity1Holder.table_name.setText(table.getMc());
                holder.fl_tables.addView(tableView, flLP);
            }
            // Must run after the cells are added, since isAllSelected counts the section's
            // children.
            refreshSelectAll(holder);
            mHolder.ll_dish_table_group.addView(groupView, gLP);
        }
    }

    private boolean isSelectedTable(DishTable table) {
        // A null set means every table starts selected.
        return mSelectedTableSet == null || mSelectedTableSet.contains(table);
    }

    /**
     * Checked reads "全不选" (the next click clears the group), unchecked reads "全选".
     */
    private void refreshSelectAll(HolderEntity holder) {
        boolean allSelected = isAllSelected(holder);
        holder.btn_select_all.setChecked(allSelected);
        holder.btn_select_all.setText(allSelected ? "全不选" : "全选");
    }

    /**
     * True when every cell in the section is selected; a section with no cells counts as all
     * selected.
     */
    private boolean isAllSelected(HolderEntity holder) {
        int childCount = holder.fl_tables.getChildCount();
        for (int i = 0; i < childCount; i++) {
            HolderEntity1 entity1Holder = (HolderEntity1) holder.fl_tables.getChildAt(i).getTag();
            if (!entity1Holder.table_name.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Toggles one table, then updates its section's select-all box to match.
     */
    public void on_table_name_click(View v) {
        HolderEntity1 entity1Holder = getHolderFromView(v, HolderEntity1.class);
        if (entity1Holder == null) return;
        entity1Holder.table_name.setSelected(!entity1Holder.table_name.isSelected());
        // Walks up from the cell. Its own HolderEntity1 tag doesn't match, so the walk reaches the
        // section view.
        HolderEntity holder = getHolderFromView(entity1Holder.table_name, HolderEntity.class);
        if (holder != null) {
            refreshSelectAll(holder);
        }
    }

    public void on_btn_select_all_click(View v) {
        HolderEntity holder = getHolderFromView(v, HolderEntity.class);
        if (holder == null) return;
        // With 2 of 3 selected, select is true and all 3 become selected. With all 3 selected, it
        // is false and the section is cleared.
        boolean select = !isAllSelected(holder);
        int childCount = holder.fl_tables.getChildCount();
        for (int i = 0; i < childCount; i++) {
            HolderEntity1 entity1Holder = (HolderEntity1) holder.fl_tables.getChildAt(i).getTag();
            entity1Holder.table_name.setSelected(select);
        }
        refreshSelectAll(holder);
    }

    @SuppressWarnings("unchecked")
    private <T> T getHolderFromView(View v, Class<T> holderClass) {
        if (v == null) return null;
        Object tag = v.getTag();
        if (tag != null && holderClass.isAssignableFrom(tag.getClass())) {
            return (T) tag;
        }
        Object parent = v.getParent();
        if (parent instanceof View) {
            return getHolderFromView((View) parent, holderClass);
        }
        return null;
    }

    public void on_tv_cancel_click() {
        // Cancel and close both dismiss without calling the listener.
        super.cancel();
    }

    public void on_fav_close_click() {
        super.cancel();
    }

    /**
     * The selected tables in display order (may be empty) and the tip switch go to the listener
     * after the dialog closes.
     */
    public void on_fav_check_click() {
        // Walks the sections and cells in display order, collecting the selected tables; the list
        // may be empty.
        List<DishTable> list = new ArrayList<>();
        int groupCount = mHolder.ll_dish_table_group.getChildCount();
        for (int i = 0; i < groupCount; i++) {
            HolderEntity holder = (HolderEntity) mHolder.ll_dish_table_group.getChildAt(i).getTag();
            int childCount = holder.fl_tables.getChildCount();
            for (int j = 0; j < childCount; j++) {
                HolderEntity1 entity1Holder = (HolderEntity1) holder.fl_tables.getChildAt(j).getTag();
                if (entity1Holder.table_name.isSelected()) {
                    list.add(entity1Holder.table);
                }
            }
        }
        // Read before the dialog is cancelled; the listener is called only after it has closed.
        boolean tipOnLogin = mHolder.cb_tip_on_login.isChecked();
        super.cancel();
        if (mOnSuccessListener != null) {
            mOnSuccessListener.onSuccess(list, tipOnLogin);
        }
    }

    public static class Holder implements VHolder {
        public TextView tv_title;
        public LinearLayout ll_dish_table_group;
        public CheckBox cb_tip_on_login;
        @VInjectClick
        public View tv_cancel;
        @VInjectClick
        public View fav_check;
        @VInjectClick
        public View fav_close;
    }

    public static class HolderEntity implements VHolder {
        public FlowLayout fl_tables;
        @VInjectClick
        public CheckBox btn_select_all;
        public TextView tv_title;
    }

    public static class HolderEntity1 implements VHolder {
        /**
         * Set in code when the cell is built, not injected from the layout.
         */
        public DishTable table;
        @VInjectClick
        public TextView table_name;
    }

    public static class Builder {
        private final SubscribeDishTableSettingDialog dialog;

        public Builder(ExActivity activity) {
            dialog = new SubscribeDishTableSettingDialog(activity, R.style.Theme_CPFF_Light_Dialog);
            // The back key and outside touches cannot dismiss it; only the dialog's buttons close
            // it.
            dialog.setCancelable(false);
        }

        /**
         * null selects every table.
         */
        public Builder setSelectedTableList(Collection<DishTable> dishTableList) {
            // Copied into a HashSet, so contains() relies on DishTable's equals and hashCode.
            dialog.mSelectedTableSet = dishTableList == null ? null : new HashSet<>(dishTableList);
            return this;
        }

        public Builder setTipOnLogin(boolean tipOnLogin) {
            dialog.mTipOnLogin = tipOnLogin;
            return this;
        }

        public Builder setOnSuccessListener(OnSuccessListener listener) {
            dialog.mOnSuccessListener = listener;
            return this;
        }

        /**
         * The first show runs onCreate, which is where the settings made above take effect.
         */
        public Builder show() {
            dialog.show();
            return this;
        }
    }
}
