/*
 * Shows a drop-down grid of the table groups the current operator may see, and remembers the
 * chosen group across launches. The constructor reads TableGroup rows, filters them through
 * OperatorDataFilter, binds them to the grid and restores the last selection from shared
 * preferences, falling back to the first group. show and hide slide the panel in and out, and
 * tapping the backdrop or losing grid focus hides it. Picking an item stores the group, persists
 * its BH and notifies the listener. The static readByGroupNumber loads DishTable rows for one
 * group or for every group the operator may access, sorted and with pinyin fields filled.
 */
package com.telnevex.iorder.ui.handler;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.PinyinUtil;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.dto.OperatorDataFilter;
import com.telnevex.iorder.dto.OperatorInfo;
import com.telnevex.iorder.utils.AnimationLoader;
import com.telnevex.iorder.utils.UtilPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DishTableListHandler extends BaseHandler implements View.OnClickListener, AdapterView.OnItemClickListener {

    private List<TableGroup> mTableGroupList;
    private TableGroupListAdapter mTableGroupListAdapter;
    private Holder mHolder;

    private OnTableGroupSelectedListener mOnTableGroupSelectedListener;

    private TableGroup selected;
    /**
     * Shared-preferences key under which the chosen group's BH is stored and read back.
     */
    private String table_group_selected_key = "table_group_selected";

    public DishTableListHandler(ExActivity activity) {
        setActivity(activity);
        mHolder = ViewHolderUtils.initViewHolder(activity.getWindow().getDecorView(), Holder.class);
        this.mTableGroupList = DBInterface.readAll(TableGroup.class);
        this.mTableGroupList = OperatorDataFilter.filterTableGroupList(mTableGroupList);
        this.mTableGroupListAdapter = new TableGroupListAdapter();
        mHolder.table_group_list.setAdapter(mTableGroupListAdapter);
        mHolder.table_group_list.setOnItemClickListener(this);
        // Hides the panel as soon as the grid loses focus. show requests focus for the grid, which
        // lets this listener fire later.
        mHolder.table_group_list.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hide();
            }
        });

        mHolder.iorder_table_group_list_screen.setOnClickListener(this);

        // With no groups, selected stays null and getSelected returns null.
        if (!mTableGroupList.isEmpty()) {
            String defaultID = mTableGroupList.get(0).getBh();

            // A stored BH that matches no group left after filtering falls through to the first
            // group below.
            defaultID = SharedPreferencesUtils.getMinJieKaiFaProperties(activity).getString(table_group_selected_key, defaultID);

            for (TableGroup group : mTableGroupList) {
                if (group.getBh().equals(defaultID)) {
                    selected = group;
                    break;
                }
            }
            if (selected == null) {
                selected = mTableGroupList.get(0);
            }
        }
    }

    /**
     * An empty group number means all tables. In the Cpff package that is every table. Otherwise
     * it is only the tables in groups listed in the operator's can_access_table_group, or every
     * table when that list is empty. If no operator info is found, the result is an empty list.
     */
    public static List<DishTable> readByGroupNumber(String groupNumber) {
        List<DishTable> dishTables = new ArrayList<>();
        if (StringUtil.isEmpty(groupNumber)) {
            if (UtilPackage.isCpff()) {
                dishTables = DBInterface.readAll(DishTable.class);
            } else {
                String operatorId = SessionHandler.readOperatorID();
                OperatorInfo info = OperatorInfo.get(operatorId);
                if (info != null) {
                    Set<String> itemSet = OperatorDataFilter.getSplitCommaItems(info.can_access_table_group);
                    if (!itemSet.isEmpty()) {
                        // Builds an IN list: items 01 and 02 give ('01','02'). The counter i keeps
                        // the comma off the last item.
                        StringBuilder numbers = new StringBuilder();
                        numbers.append("(");
                        int i = 0;
                        for (String number : itemSet) {
                            i++;
                            // escape quotes so a group number cannot break out of the SQL literal
                            numbers.append("'" + number.replace("'", "''") + "'");
                            if (i < itemSet.size()) {
                                numbers.append(",");
                            }
                        }
                        numbers.append(")");
                        String s = numbers.toString();
                        dishTables = DBInterface.readBySQL(DishTable.class, "SELECT * FROM DishTable where LBH in " + s);
                    } else {
                        dishTables = DBInterface.readAll(DishTable.class);
                    }
                }
            }

        } else {
            // A given group number is bound as a parameter rather than concatenated into the SQL.
            dishTables = DBInterface.readByWhere(DishTable.class, "LBH=?", groupNumber);
        }
        sortDishTables(dishTables);
        fillMcToPinyin(dishTables);
        return dishTables;
    }

    /**
     * Fills only missing pinyin fields from MC, so values already on a row are kept. count is the
     * number of fields filled, up to two per table, and is only logged.
     */
    private static void fillMcToPinyin(List<DishTable> dishTables) {
        Log.d("AADDDD", "fillMcToPinyin start " + System.currentTimeMillis());
        int count = 0;
        for (DishTable dish : dishTables) {
            if (dish.MC_PY_INITIAL == null) {
                dish.MC_PY_INITIAL = PinyinUtil.toPinyinInitial(dish.MC);
                count++;
            }
            if (dish.MC_PY_FULL == null) {
                dish.MC_PY_FULL = PinyinUtil.toPinyin(dish.MC);
                count++;
            }
        }
        Log.d("AADDDD", "fillMcToPinyin start end " + System.currentTimeMillis() + " count:" + count);
    }

    /**
     * Orders by LBH, then by BH, both compared as plain strings with null treated as empty. So
     * null values sort first, and BH "10" comes before "2".
     */
    private static void sortDishTables(List<DishTable> dishTables) {
        Collections.sort(dishTables, (d1, d2) -> {
            String lbh1 = StringUtil.nullToEmpty(d1.getLbh());
            String lbh2 = StringUtil.nullToEmpty(d2.getLbh());
            int compareResult = lbh1.compareTo(lbh2);
            if (compareResult == 0) {
                String bh1 = StringUtil.nullToEmpty(d1.getBh());
                String bh2 = StringUtil.nullToEmpty(d2.getBh());
                return bh1.compareTo(bh2);
            }
            return compareResult;
        });
    }

    /**
     * May be null when no table group was available at construction.
     */
    public TableGroup getSelected() {
        return selected;
    }

    /**
     * The panel is set GONE only in the animation callback, so isShown stays true while it slides
     * out.
     */
    public void hide() {
        if (ViewUtils.isVisible(mHolder.iorder_table_group_list_screen)) {
            AnimationLoader.startAnimation(mHolder.iorder_table_group_list_container, R.anim.slide_out_from_top, v -> {
                ViewUtils.setVisibility(mHolder.iorder_table_group_list_screen, View.GONE);
            });
        }
    }

    public boolean isShown() {
        return ViewUtils.isVisible(mHolder.iorder_table_group_list_screen);
    }

    /**
     * The view argument is not used. Visibility is set before the slide-in so the animation can be
     * seen. The grid becomes focusable and takes focus in the callback, which arms the focus-loss
     * hide.
     */
    public void show(View view) {
        if (!ViewUtils.isVisible(mHolder.iorder_table_group_list_screen)) {
            ViewUtils.setVisibility(mHolder.iorder_table_group_list_screen, View.VISIBLE);
            AnimationLoader.startAnimation(mHolder.iorder_table_group_list_container, R.anim.slide_in_from_top, v -> {
                mHolder.table_group_list.setFocusable(true);
                mHolder.table_group_list.requestFocus();
            });
        }
    }

    public void setOnTableGroupSelectedListener(OnTableGroupSelectedListener listener) {
        this.mOnTableGroupSelectedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the full-screen backdrop is registered with this listener, so a tap outside the
        // grid closes the panel.
        if (v.getId() == R.id.iorder_table_group_list_screen) {
            hide();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.table_group_list) {
            onTableGroupListItemClick(parent, view, position, id);
        }
    }

    /**
     * position indexes mTableGroupList directly, which matches the adapter because it serves the
     * same list in order. The choice is saved with apply(), which writes to disk asynchronously,
     * before the listener is told.
     */
    private void onTableGroupListItemClick(AdapterView<?> parent, View view, int position, long id) {
        hide();
        selected = mTableGroupList.get(position);
        SharedPreferencesUtils.getMinJieKaiFaProperties(activity).edit().putString(table_group_selected_key, selected.getBh()).apply();

        if (mOnTableGroupSelectedListener != null) {
            mOnTableGroupSelectedListener.onTableGroupSelected(selected);
        }
    }

    /**
     * ViewHolderUtils fills these views from the activity's decor view in the constructor.
     */
    public static class Holder implements ViewHolder {
        public GridView table_group_list;
        public View iorder_table_group_list_container;
        public View iorder_table_group_list_screen;
    }

    public interface OnTableGroupSelectedListener {
        void onTableGroupSelected(TableGroup tableGroup);
    }

    private class TableGroupListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTableGroupList.size();
        }

        @Override
        public TableGroup getItem(int position) {
            return mTableGroupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, matching how onTableGroupListItemClick indexes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and only their text is replaced with the group's MC.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.iorder_table_group_list_entity, null);
            }
            TextView tv = convertView.findViewById(R.id.text);
            TableGroup tableGroup = getItem(position);
            tv.setText(tableGroup.getMc());
            return convertView;
        }
    }
}
