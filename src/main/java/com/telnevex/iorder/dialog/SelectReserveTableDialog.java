/*
 * Shows a dialog of dining tables grouped by table group, where the user toggles tables and
 * confirms to receive the chosen list. show() first puts up a loading progress dialog and
 * optionally fetches live table states into the static busy map. It then reads groups and their
 * tables from the local database on a background task, and only then does the real dialog appear,
 * whose first onCreate builds the views. Selection lives in each table view's selected state,
 * seeded from mSelectedTableSet (every table when none was given), while busy tables are drawn
 * disabled and unselected. Confirming walks the views, closes the dialog and hands the selected
 * tables to OnSuccessListener.
 */
package com.telnevex.iorder.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.IOrderReserveMainActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.async.GetTableStatusTask;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectReserveTableDialog extends AbDialog implements DialogInterface.OnCancelListener {
    /**
     * Static, so one map is shared by every instance: it maps a table number to its non-idle state
     * from the last status load. Each show() clears it, and it is refilled only when
     * needLoadTableStates is set.
     */
    private static Map<String, TableState> mUsedTableMap = new HashMap<>();
    private Holder mHolder;
    private ExActivity activity;
    /**
     * Groups with at least one table matching the database query, in database order. Paired with
     * mDishTableMap; both are null until the first load finishes.
     */
    private List<TableGroup> mTableGroupList;
    private HashMap<TableGroup, List<DishTable>> mDishTableMap;
    private OnSuccessListener mOnSuccessListener;
    private Reserve mReserve;
    private Integer mReserveId;
    /**
     * Set through the Builder. When false, show() skips the status request and busy checks rely on
     * IOrderReserveMainActivity alone.
     */
    private boolean needLoadTableStates = false;

    public SelectReserveTableDialog(ExActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_select_reserve_tables_dialog);
        DialogUtils.setWidthRate(this, 0.98f);
        mHolder = InjectHandler.init(this, Holder.class);
        mHolder.ll_dish_table_group.removeAllViews();
        setOnCancelListener(this);

        // By the time onCreate runs, mTableGroupList and mDishTableMap are already filled, since
        // super.show() is called only from the load callback in onLoadTableState.
        initDefSelectedTableSet(mDishTableMap);
        refreshUI(mTableGroupList, mDishTableMap);
    }

    /**
     * Despite the name, this only loads. The background step reads every TableGroup and, for each
     * group, the DishTable rows whose LBH equals the group's number and whose KYD is "1", dropping
     * groups with none. onPostExecute stores both results on the dialog and invokes the callback,
     * where the caller refreshes the views.
     */
    private void loadDataAndRefreshUI(final UtilCallback<Void> callback) {
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                List<TableGroup> tableGroupList = DBInterface.readAll(TableGroup.class);
                List<TableGroup> canSelectGroups = new ArrayList<>();
                HashMap<TableGroup, List<DishTable>> mapData = new HashMap<>();

                for (TableGroup group : tableGroupList) {
                    List<DishTable> list = DBInterface.readByWhere(DishTable.class, "LBH=? and KYD=?", group.getBh(), "1");
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    canSelectGroups.add(group);
                    mapData.put(group, list);
                }
                // Two results are packed into an Object array. onPostExecute unpacks them by index
                // with unchecked casts, so the order here and there must match.
                return new Object[]{canSelectGroups, mapData};
            }

            @Override
            protected void onPostExecute(Object[] objects) {
                mTableGroupList = (List<TableGroup>) objects[0];
                mDishTableMap = (HashMap<TableGroup, List<DishTable>>) objects[1];
                callback.callback(null);
            }
        }.execute();
    }

    /**
     * The map is cleared before the request starts. The callback runs whether or not the request
     * and the parsed head succeed; on failure the map stays empty, so no table counts as
     * server-busy.
     */
    private void loadTableStatus(UtilCallback<Void> callback) {
        mUsedTableMap.clear();
        new GetTableStatusTask("", ret -> {
            HttpResult result = (HttpResult) ret;
            if (result != null && result.isSuccess()) {
                XMLHead head = XMLHead.parse((String) result.getData());
                if (head.isSuccess()) {
                    List<TableState> list = XPathUtils.formatList(TableState.class, head.getBodyNodeList());
                    for (TableState state : list) {
                        // Only non-idle states are kept, keyed by table number, which isTableBusy
                        // matches against DishTable.getBh().
                        if (state.isIdle()) {
                            continue;
                        }
                        String tableNo = state.getTh();
                        mUsedTableMap.put(tableNo, state);
                    }
                }
            }
            callback.callback(null);
        }).execute();
    }

    /**
     * Tables to mark as selected when the views are built; null means no preset. Later toggles
     * change only view state, not this set.
     */
    private HashSet<DishTable> mSelectedTableSet;

    /**
     * Fills the set only when none was given, putting every loaded table in it. A set passed via
     * setSelectedTableList is kept as is: a caller passing two tables sees just those two
     * selected.
     */
    private void initDefSelectedTableSet(HashMap<TableGroup, List<DishTable>> mapData) {
        if (mSelectedTableSet == null) {
            mSelectedTableSet = new HashSet<>();

            for (TableGroup tableGroup : mapData.keySet()) {
                List<DishTable> dishTables = mapData.get(tableGroup);
                mSelectedTableSet.addAll(dishTables);

            }
        }
    }

    /**
     * Rebuilds only once both loaded collections exist.
     */
    private void refreshUI() {
        if (mTableGroupList != null && mDishTableMap != null) {
            refreshUI(mTableGroupList, mDishTableMap);
        }
    }

    /**
     * Discards all group views and inflates them again: one block per group, each holding a flow
     * of table cells 67 by 40 dp with 5 dp left and top margins. Every group and table view
     * carries its holder as a tag, which the click handlers and on_fav_check_click read back.
     */
    private void refreshUI(List<TableGroup> tableGroupList, HashMap<TableGroup, List<DishTable>> mapData) {
        mHolder.ll_dish_table_group.removeAllViews();
        LinearLayout.LayoutParams gLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        FlowLayout.LayoutParams flLP = new FlowLayout.LayoutParams(ViewUtils.getDipPx(activity.getResources(), 67.0F),
                ViewUtils.getDipPx(activity.getResources(), 40.0F));
        flLP.leftMargin = ViewUtils.getDipPx(activity.getResources(), 5.0F);
        flLP.topMargin = ViewUtils.getDipPx(activity.getResources(), 5.0F);

        for (TableGroup group : tableGroupList) {
            View _view_group = View.inflate(activity, R.layout.iorder_subscribe_dish_table_setting_entity, null);
            HolderEntity holder = InjectHandler.init(this, _view_group, HolderEntity.class);
            _view_group.setTag(holder);
            // 初始化
            holder.group = group;
            holder.fl_tables.removeAllViews();
            holder.tv_title.setText(group.getMc());

            // 餐台列表
            List<DishTable> dishTables = mapData.get(group);
            // Any busy or unselected table clears this flag, so a group whose tables are all busy
            // starts with its button unchecked.
            boolean isAllSelected = true;

            for (DishTable table : dishTables) {
                View _view_table = View.inflate(activity, R.layout.iorder_subscribe_dish_table_setting_entity_1, null);
                HolderEntity1 entity1Holder = InjectHandler.init(this, _view_table, HolderEntity1.class);
                entity1Holder.table = table;
                _view_table.setTag(entity1Holder);

                // Busy wins over the preset selection: such a cell is disabled and unselected, so
                // this build never shows it as selected.
                if (isTableBusy(table)) {
                    entity1Holder.table_name.setSelected(false);
                    entity1Holder.table_name.setEnabled(false);
                    isAllSelected = false;
                } else {
                    entity1Holder.table_name.setEnabled(true);
                    if (isSelectedTable(table)) {
                        entity1Holder.table_name.setSelected(true);
                    } else {
                        entity1Holder.table_name.setSelected(false);
                        isAllSelected = false;
                    }
                }
                entity1Holder.table_name.setText(table.getMc());
                holder.fl_tables.addView(_view_table, flLP);
            }

            holder.btn_select_all.setChecked(isAllSelected);

            // The button text names the action a press will take: "全不选" (select none) when
            // everything is selected, otherwise "全选" (select all).
            if (isAllSelected) {
                holder.btn_select_all.setChecked(true);
                holder.btn_select_all.setText("全不选");
            } else {
                holder.btn_select_all.setChecked(false);
                holder.btn_select_all.setText("全选");
            }
            mHolder.ll_dish_table_group.addView(_view_group, gLP);
        }
    }

    /**
     * Toggles one cell, then finds the enclosing group's holder by walking up from the cell and
     * resyncs that group's button state and text.
     */
    public void on_table_name_click(View v) {
        HolderEntity1 entity1Holder = getHolderFromView(v, HolderEntity1.class);
        if (entity1Holder != null) {
            entity1Holder.table_name.setSelected(!entity1Holder.table_name.isSelected());
            HolderEntity holderEntity = getHolderFromView(entity1Holder.table_name, HolderEntity.class);

            if (isAllSelected(holderEntity)) {
                holderEntity.btn_select_all.setChecked(true);
                holderEntity.btn_select_all.setText("全不选");
            } else {
                holderEntity.btn_select_all.setChecked(false);
                holderEntity.btn_select_all.setText("全选");
            }
        }
    }

    /**
     * Acts on the group the pressed button belongs to. If every non-busy table is already
     * selected, it clears them all; otherwise it selects them all. Busy tables are disabled and
     * left unselected either way, and the button then shows the opposite action.
     */
    public void on_btn_select_all_click(View v) {
        HolderEntity holder = getHolderFromView(v, HolderEntity.class);
        if (holder == null) return;

        int childCount = holder.fl_tables.getChildCount();

        boolean isAllSelected = isAllSelected(holder);

        for (int i = 0; i < childCount; i++) {
            HolderEntity1 entity1Holder = (HolderEntity1) holder.fl_tables.getChildAt(i).getTag();
            DishTable table = entity1Holder.table;

            if (isTableBusy(table)) {
                entity1Holder.table_name.setEnabled(false);
                entity1Holder.table_name.setSelected(false);
            } else {
                entity1Holder.table_name.setEnabled(true);
                if (isAllSelected) {
                    entity1Holder.table_name.setSelected(false);
                } else {
                    entity1Holder.table_name.setSelected(true);
                }
            }
        }

        if (isAllSelected) {
            holder.btn_select_all.setChecked(false);
            holder.btn_select_all.setText("全选");
        } else {
            holder.btn_select_all.setChecked(true);
            holder.btn_select_all.setText("全不选");
        }
    }

    /**
     * Busy tables are skipped, so a group of three tables with one busy and two selected counts as
     * all selected. A group with no cells returns true.
     */
    private boolean isAllSelected(HolderEntity holder) {
        int childCount = holder.fl_tables.getChildCount();

        boolean isAllSelected = true;
        for (int i = 0; i < childCount; i++) {
            HolderEntity1 entity1Holder = (HolderEntity1) holder.fl_tables.getChildAt(i).getTag();

            if (!entity1Holder.table_name.isSelected() && !isTableBusy(entity1Holder.table)) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

    /**
     * Checks this view's tag and then each ancestor's, returning the first tag that is an instance
     * of holderClass, or null once the top of the hierarchy is reached. A table cell's tag is a
     * HolderEntity1, and its group view higher up carries the HolderEntity.
     */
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

    /**
     * A table is busy if the last status load reported it non-idle, or if
     * IOrderReserveMainActivity.isTableBusy says so for this table number and the reserve id,
     * which may be null.
     */
    private boolean isTableBusy(DishTable table) {
        return mUsedTableMap.containsKey(table.getBh())
                || IOrderReserveMainActivity.isTableBusy(table.getBh(), mReserveId);
    }

    /**
     * A null set counts every table as selected.
     */
    private boolean isSelectedTable(DishTable table) {
        return mSelectedTableSet == null || mSelectedTableSet.contains(table);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    public void on_tv_cancel_click() {
        super.cancel();
    }

    public void on_fav_close_click() {
        super.cancel();
    }

    /**
     * Collects the selected cells in group order, then in cell order within each group. It closes
     * the dialog and only then passes the list to the listener; with nothing selected, the
     * listener gets an empty list.
     */
    public void on_fav_check_click() {
        List<DishTable> list = new ArrayList<>();
        int childCount = mHolder.ll_dish_table_group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View groupView = mHolder.ll_dish_table_group.getChildAt(i);
            HolderEntity holderEntity = getHolderFromView(groupView, HolderEntity.class);
            if (holderEntity != null) {
                int childCount1 = holderEntity.fl_tables.getChildCount();
                for (int j = 0; j < childCount1; j++) {
                    View tableView = holderEntity.fl_tables.getChildAt(j);
                    HolderEntity1 holderEntity1 = getHolderFromView(tableView, HolderEntity1.class);
                    if (holderEntity1 != null && holderEntity1.table_name.isSelected()) {
                        list.add(holderEntity1.table);
                    }
                }
            }
        }
        super.cancel();
        if (mOnSuccessListener != null) {
            mOnSuccessListener.onSuccess(list);
        }
    }

    /**
     * Overrides show() so the dialog appears only after its data is ready, with the progress
     * dialog on screen in the meantime.
     */
    @Override
    public void show() {
        ProgressDialogShowControl showControl = AbProgressDialog.show(activity, "加载桌台中...", 300);
        if (needLoadTableStates) {
            loadTableStatus(new UtilCallback() {
                @Override
                public void callback(Object o) {
                    onLoadTableState(showControl);
                }
            });
        } else {
            // Without a status load, the shared map is emptied so states left from an earlier
            // dialog do not mark tables busy.
            mUsedTableMap.clear();
            onLoadTableState(showControl);
        }
    }

    private void onLoadTableState(ProgressDialogShowControl showControl) {
        loadDataAndRefreshUI(new UtilCallback<Void>() {
            @Override
            public void callback(Void v) {
                showControl.cancel();
                // mHolder is null before the first onCreate, which builds the views itself. On
                // later shows it is set, and the existing views are rebuilt from the fresh data.
                if (mHolder != null) {
                    refreshUI();
                }
                // The qualified super call reaches Dialog's show() rather than this override, so
                // no second load starts.
                SelectReserveTableDialog.super.show();
            }
        });
    }

    public static class Holder implements VHolder {
        public LinearLayout ll_dish_table_group;
        @VInjectClick
        public TextView tv_cancel;
        public TextView tv_title;
        @VInjectClick
        public View fav_check;
        @VInjectClick
        public View fav_close;
    }

    /**
     * Per-group holder stored as the group view's tag; refreshUI sets group itself.
     */
    public static class HolderEntity implements VHolder {
        public TableGroup group;
        public FlowLayout fl_tables;
        @VInjectClick
        public CheckBox btn_select_all;

        public TextView tv_title;
    }

    /**
     * Per-table holder stored as the cell view's tag; refreshUI sets table itself.
     */
    public static class HolderEntity1 implements VHolder {
        public DishTable table;
        @VInjectClick
        public TextView table_name;
    }

    public static class Builder {
        private SelectReserveTableDialog dialog;

        private Builder(ExActivity activity, int theme) {
            dialog = new SelectReserveTableDialog(activity, theme);
        }

        public Builder(ExActivity activity) {
            this(activity, RUtils.getRStyleID("Theme_CPFF_Light_Dialog"));
            dialog.setCancelable(false);
        }

        /**
         * Copies the given tables into a new set, so later changes to the caller's collection do
         * not affect it. Passing null leaves every table preselected.
         */
        public Builder setSelectedTableList(Collection<DishTable> dishTableList) {
            if (dishTableList == null) {
                dialog.mSelectedTableSet = null;
            } else {
                dialog.mSelectedTableSet = new HashSet<>();

                for (DishTable table : dishTableList) {
                    dialog.mSelectedTableSet.add(table);
                }
            }
            return this;
        }

        /**
         * A null reserve leaves mReserveId unchanged, which is null on a new dialog.
         */
        public Builder setReserve(Reserve reserve) {
            dialog.mReserve = reserve;
            if (reserve != null) {
                dialog.mReserveId = reserve.getId();
            }
            return this;
        }

        public Builder setOnSuccessListener(OnSuccessListener listener) {
            dialog.mOnSuccessListener = listener;
            return this;
        }

        public Builder show() {
            dialog.show();
            return this;
        }

        public Builder needLoadTableStates(boolean need) {
            dialog.needLoadTableStates = need;
            return this;
        }
    }

    public interface OnSuccessListener {
        public void onSuccess(List<DishTable> dishTableList);
    }

}
