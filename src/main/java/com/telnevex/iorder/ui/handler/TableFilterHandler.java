/*
 * Drives a filter panel that slides in from the top, with three three-column grids: table group,
 * visit count and table status. The constructor loads the table groups the operator may see and
 * restores the saved group choice. Visit count and status default to their first entries. Confirm
 * hides the panel, copies each adapter's selected position into the selection fields and hands
 * them to the listener. getFilterString turns a selection into a short label. The static
 * readByGroupNumber loads the tables for a group number, limited to the operator's accessible
 * groups when no number is given.
 */
package com.telnevex.iorder.ui.handler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableStatus;
import com.telnevex.iorder.db.VisitCountEntity;
import com.telnevex.iorder.dto.NameIDModel;
import com.telnevex.iorder.dto.OperatorDataFilter;
import com.telnevex.iorder.dto.OperatorInfo;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.TableFilterAdapter;
import com.telnevex.iorder.utils.AnimationLoader;
import com.telnevex.iorder.utils.UtilPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TableFilterHandler extends BaseHandler {
    /**
     * Filled once by the static block and shared by all instances. Adapter positions index into
     * it, and position 0 is the default.
     */
    private static List<VisitCountEntity> visitList=new ArrayList<>();
    /**
     * Preference key that initTableGroupList reads to restore the chosen group.
     */
    private String table_group_selected_key = "table_group_selected";
    private List<TableGroup> mTableGroupList = new ArrayList<>();
    private Holder mHolder;
    private TableFilterAdapter mGroupAdapter;//桌台分类
    private TableFilterAdapter mVisitCountdapter;//到店次数
    private TableFilterAdapter mStatusAdapter;//桌台状态

    private OnConfirmClickListener mConfirmListener;
    /**
     * The current selection. It is set during construction, replaced on each confirm and returned
     * by the getters.
     */
    private TableGroup mTableGroup;
    private TableStatus mTableStatus;
    private VisitCountEntity mVisitEntity;
    static {
        visitList.add(new VisitCountEntity("全部", VisitCountEntity.all));
        visitList.add(new VisitCountEntity("新客", VisitCountEntity.first));
        visitList.add(new VisitCountEntity("二次到店", VisitCountEntity.second));
        visitList.add(new VisitCountEntity("三次以上", VisitCountEntity.thirdOrMore));
    }


    public TableFilterHandler(ExActivity activity) {
        this.setActivity(activity);
        mHolder = ViewHolderUtils.initViewHolder(activity.getWindow().getDecorView(), Holder.class);
        // Closing only hides the panel. The selection fields keep their last confirmed values.
        mHolder.btn_close_filter.setOnClickListener(v -> {
            hide();
        });

        // The listener must be set through setOnFilterFinishListener before a confirm, and the
        // group list must be non-empty, because both are used here without checks.
        mHolder.btn_confirm_filter.setOnClickListener(v -> {
            hide();
            mTableGroup = mTableGroupList.get(mGroupAdapter.getSelectPosition());
            mVisitEntity = visitList.get(mVisitCountdapter.getSelectPosition());
            mTableStatus = TableStatus.getStatusList().get(mStatusAdapter.getSelectPosition());
            mConfirmListener.onConfirm(mTableGroup, mVisitEntity, mTableStatus);
        });

        // Must run before the group adapter is built, because it returns the position to
        // preselect.
        int firstSelectItem = initTableGroupList();
        mVisitEntity = visitList.get(0);
        mTableStatus = TableStatus.getStatusList().get(0);



        mGroupAdapter = new TableFilterAdapter(activity, mTableGroupList);
        mGroupAdapter.setSelectPosition(firstSelectItem);
        mHolder.table_category.setLayoutManager(new GridLayoutManager(activity, 3));
        mHolder.table_category.setAdapter(mGroupAdapter);
        mGroupAdapter.setOnItemClickListener(new UtilCallback<NameIDModel>() {
            @Override
            public void callback(NameIDModel param) {

            }
        });

        mVisitCountdapter = new TableFilterAdapter(activity, visitList);
        mVisitCountdapter.setSelectPosition(0);
        mHolder.customer_category.setLayoutManager(new GridLayoutManager(activity, 3));
        mHolder.customer_category.setAdapter(mVisitCountdapter);
        mVisitCountdapter.setOnItemClickListener(new UtilCallback<NameIDModel>() {
            @Override
            public void callback(NameIDModel param) {

            }
        });

        mStatusAdapter = new TableFilterAdapter(activity, TableStatus.getStatusList());
        mStatusAdapter.setSelectPosition(0);
        mHolder.table_status.setLayoutManager(new GridLayoutManager(activity, 3));
        mHolder.table_status.setAdapter(mStatusAdapter);
        mStatusAdapter.setOnItemClickListener(new UtilCallback<NameIDModel>() {
            @Override
            public void callback(NameIDModel param) {

            }
        });

    }

    /**
     * A non-empty group number matches tables on LBH. An empty number returns all tables when
     * isCpff holds. Otherwise it uses the operator's accessible groups, and it returns an empty
     * list if no operator info is found.
     */
    public static List<DishTable> readByGroupNumber(String bh) {
        List<DishTable> tables = new ArrayList<DishTable>();
        if (StringUtil.isEmpty(bh)) {
            if (UtilPackage.isCpff()) {
                tables = DBInterface.readAll(DishTable.class);
            } else {
                String operID = SessionHandler.readOperatorID();
                OperatorInfo operatorInfo = OperatorInfo.get(operID);
                if (operatorInfo != null) {
                    Set<String> split = OperatorDataFilter.getSplitCommaItems(operatorInfo.can_access_table_group);
                    if (!split.isEmpty()) {
                        StringBuilder queryBuilder = new StringBuilder();
                        queryBuilder.append("(");
                        // Counts the items written so far, so a comma goes between items but not
                        // after the last one. For a set holding A and B, the clause becomes
                        // ('A','B').
                        int size = 0;
                        for (String aSplit : split) {
                            size++;
                            // escape single quotes so the value stays a string literal
                            queryBuilder.append("'" + aSplit.replace("'", "''") + "'");
                            if (size < split.size()) {
                                queryBuilder.append(",");
                            }
                        }
                        queryBuilder.append(")");
                        tables = DBInterface.readBySQL(DishTable.class, "SELECT * FROM DishTable where LBH in " + queryBuilder.toString());
                    } else {
                        tables = DBInterface.readAll(DishTable.class);
                    }
                }
            }
        } else {
            tables = DBInterface.readByWhere(DishTable.class, "LBH=?", bh);
        }
        return tables;
    }

    public void setOnFilterFinishListener(OnConfirmClickListener filterListener) {
        mConfirmListener=filterListener;
    }
    /**
     * Builds the label from the adapters' current positions and leaves the stored selection fields
     * unchanged.
     */
    public String getFirstFilters(){
        TableGroup mTableGroup = mTableGroupList.get(mGroupAdapter.getSelectPosition());
        VisitCountEntity mVisitEntity = visitList.get(mVisitCountdapter.getSelectPosition());
        TableStatus mTableStatus = TableStatus.getStatusList().get(mStatusAdapter.getSelectPosition());
        return getFilterString(mTableGroup,mVisitEntity,mTableStatus);
    }

    /**
     * Each part is added only when it differs from its default, and the parts are joined with "|".
     * For example, a group named X with a non-empty number, visit "all" and a status with ID "-1"
     * gives "X". If no part is added, the fixed fallback label is returned.
     */
    public String getFilterString(TableGroup mTableGroup, VisitCountEntity mVisitEntity, TableStatus mTableStatus) {
        String filterString = null;
        String selectGroup = "";
        String visitCount = "";
        String tableStatus = "";
        // A group with an empty number adds nothing. The group number must not be null.
        if (!mTableGroup.getBh().equals("")) {
            selectGroup = mTableGroup.getName();
        }

        if (!mVisitEntity.getID().equals(VisitCountEntity.all)) {
            visitCount = mVisitEntity.getName();
        }

        if (!mTableStatus.getID().equals("-1")) {
            tableStatus = mTableStatus.getName();
        }

        StringBuilder stringBuilder = new StringBuilder();
        if (StringUtil.isNotEmpty(selectGroup)) {
            stringBuilder.append(selectGroup);
        }

        if (StringUtil.isNotEmpty(visitCount)) {

            if (stringBuilder.length() > 0) {
                stringBuilder.append("|");
            }
            stringBuilder.append(visitCount);
        }
        if (StringUtil.isNotEmpty(tableStatus)) {

            if (stringBuilder.length() > 0) {
                stringBuilder.append("|");
            }
            stringBuilder.append(tableStatus);
        }

        if (stringBuilder.length() > 0) {
            filterString = stringBuilder.toString();
        } else {
            filterString = "桌台筛选";
        }
        return filterString;
    }

    /**
     * Appends the filtered groups, then looks for the saved group number. If several groups match,
     * the last one wins. If none match, the first group is used. With no groups at all, it returns
     * 0 and leaves mTableGroup null.
     */
    private int initTableGroupList() {
        List<TableGroup> list = DBInterface.readAll(TableGroup.class);
        mTableGroupList.addAll(OperatorDataFilter.filterTableGroupList(list));
        int firstSelectItem = 0;
        if (!mTableGroupList.isEmpty()) {
            // The default is the first group's number, so the first entry matches when nothing has
            // been saved.
            String selectedKey = SharedPreferencesUtils.getMinJieKaiFaProperties(activity).getString(table_group_selected_key, mTableGroupList.get(0).getBh());
            for (int i = 0; i < mTableGroupList.size(); i++) {
                TableGroup temp = mTableGroupList.get(i);
                if (temp.getBh().equals(selectedKey)) {
                    mTableGroup = temp;
                    firstSelectItem = i;
                }
            }
            if (mTableGroup == null) {
                mTableGroup = mTableGroupList.get(0);
                firstSelectItem = 0;
            }
        }
        return firstSelectItem;
    }

    public TableGroup getSelected() {
        return mTableGroup;
    }
    public VisitCountEntity getSelectedVisit(){
        return mVisitEntity;
    }
    public TableStatus getSelectedStatus(){
        return mTableStatus;
    }

    /**
     * The container becomes GONE only in the animation's done callback, so it stays visible, and
     * isShown stays true, while the slide-out runs.
     */
    public void hide() {
        AnimationLoader.startAnimation(
                mHolder.iorder_table_group_list_container,
                R.anim.slide_out_from_top,
                o -> {
                    mHolder.iorder_table_group_list_container.setVisibility(View.GONE);
                }
        );
    }

    public boolean isShown() {
        return ViewUtils.isVisible(mHolder.iorder_table_group_list_container);
    }

    /**
     * Works as a toggle: if the panel is already visible, this hides it.
     */
    public void show(View btn) {
        showIOrder(btn);
    }

    private void showIOrder(View btn) {
        if (!ViewUtils.isVisible(mHolder.iorder_table_group_list_container)) {
            // Made visible before the animation starts so the slide-in is drawn. The done callback
            // sets it visible again.
            ViewUtils.setVisibility(mHolder.iorder_table_group_list_container, View.VISIBLE);
            AnimationLoader.startAnimation(mHolder.iorder_table_group_list_container, R.anim.slide_in_from_top, new AnimationLoader.DoneListener() {
                @Override
                public void onDone(View btn) {
                    mHolder.iorder_table_group_list_container.setVisibility(View.VISIBLE);
                }
            });

        } else {
            hide();
        }
    }

    private void showCpff(View btn) {
        if (!ViewUtils.isVisible(mHolder.iorder_table_group_list_container)) {
            int[] loc = {0, 0};
            btn.getLocationInWindow(loc);
            int btnCenterX = loc[0] + btn.getMeasuredWidth() / 2;
            int popupPaddingLeft = btnCenterX - ViewUtils.getDipPx(activity.getResources(), 100.0F);
            int popupPaddingTop = 0;
            mHolder.iorder_table_group_list_container.setPadding(popupPaddingLeft, popupPaddingTop, 0, 0);
            ViewUtils.setVisibility(mHolder.iorder_table_group_list_container, View.VISIBLE);
            AnimationLoader.startAnimation(mHolder.iorder_table_group_list_container, R.anim.slide_in_from_top, new AnimationLoader.DoneListener() {
                @Override
                public void onDone(View btn) {

                }
            });

        }
    }

    /**
     * Receives the three entries picked when the user confirms.
     */
    public interface OnConfirmClickListener {
        void onConfirm(TableGroup group, VisitCountEntity entity, TableStatus status);
    }

    public static class Holder implements ViewHolder {
        public View btn_close_filter;
        public View btn_confirm_filter;
        public RecyclerView table_category;
        public RecyclerView customer_category;
        public RecyclerView table_status;

        public View iorder_table_group_list_container;
    }
}
