/*
 * Lets the user pick a dining table and hands it back to the caller as an activity result.
 * onCreate registers this activity as the listener of both the table-list fragment and the
 * table-group dropdown handler. Choosing a group, or choosing a status in the popup, updates a
 * label and calls refreshTableAndState, which reloads the fragment using the handler's selected
 * group and the current status filter. When the fragment reports a chosen table, the table and its
 * state are put on the launching intent and the activity finishes with RESULT_OK.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.db.TableStatus;
import com.telnevex.iorder.ui.fragment.CpffTableListFragment;
import com.telnevex.iorder.ui.handler.CpffBackgroundHandler;
import com.telnevex.iorder.ui.handler.DishTableListHandler;
import com.soldeno.droppy.DroppyMenuPopup;
import com.soldeno.droppy.DroppyMenuSeparator;

import java.util.List;

public class CpffSelectATableActivity extends CpffExActivity
    implements DishTableListHandler.OnTableGroupSelectedListener, CpffTableListFragment.OnSelectedDishTableListener {

    private DishTableListHandler mDishTableListHandler;
    private Holder mHolder;

    /**
     * Status filter sent on every refresh; it starts at ALL and only the status popup's click
     * handler replaces it.
     */
    private TableStatus mTableStatus = TableStatus.ALL;
    private CpffTableListFragment mCpffTableListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_select_a_table);

        CpffBackgroundHandler.execute(this);

        mHolder = InjectHandler.init(this, Holder.class);
        mCpffTableListFragment =
            (CpffTableListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.table_list_items);

        mCpffTableListFragment.setPageSize(4, 3);
        mCpffTableListFragment.setOnSelectedDishTableListener(this);

        mDishTableListHandler = new DishTableListHandler(this);
        mDishTableListHandler.setOnTableGroupSelectedListener(this);

        // When the handler already has a selected group, onTableGroupSelected is reused so the
        // category label is set and the refresh is scheduled; otherwise only the refresh is
        // scheduled, and it passes a null group to the fragment.
        final TableGroup tableGroup = mDishTableListHandler.getSelected();
        if (tableGroup != null) {
            onTableGroupSelected(tableGroup);
        } else {
            // The first refresh is posted to run 200 ms later rather than inside onCreate.
            ExApplication.postDelayed(() -> refreshTableAndState(), 200);
        }
    }

    @Override
    public void onDishTableSelected(DishTable dishTable, TableState state) {
        // The intent that started this activity is reused as the result, so the caller gets back
        // its own extras plus "dish_table" and "table_state".
        Intent intent = getIntent();
        // The cast picks the Parcelable overload of putExtra for the table.
        intent.putExtra("dish_table", (Parcelable) dishTable);
        intent.putExtra("table_state", state);

        this.setResult(RESULT_OK, intent);
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    @Override
    public void onTableGroupSelected(TableGroup item) {
        mHolder.tv_table_category.setText(item.getMc());

        ExApplication.postDelayed(() -> refreshTableAndState(), 200);
    }

    public void on_refresh_btn_click() {
        refreshTableAndState();
    }

    /**
     * Single reload path for the list: it passes the handler's current group, the current status
     * filter and true to the fragment.
     */
    final void refreshTableAndState() {
        mCpffTableListFragment.refresh(mDishTableListHandler.getSelected(), mTableStatus, true);
    }

    public void on_root_view_click() {
        ActivityAnimationSwitcherUtils.finish(this);
    }

    public void on_ll_table_category_click(View v) {
        mDishTableListHandler.show(v);
    }

    /**
     * A new popup is built on each click. Each menu item's id is its index in statusList, so the
     * click handler maps the id straight back to a status; for example, tapping the third row
     * gives id 2 and sets mTableStatus to statusList.get(2).
     */
    public void on_ll_table_status_click(View v) {
        DroppyMenuPopup.Builder popupBuilder =
            new DroppyMenuPopup.Builder(getExActivity(), v);

        List<TableStatus> statusList = TableStatus.getStatusList();

        popupBuilder.setOnClick((droppyMenuItem, id) -> {
            mTableStatus = statusList.get(id);
            mHolder.tv_table_status.setText(mTableStatus.getName());
            refreshTableAndState();
        });

        for (int i = 0; i < statusList.size(); i++) {
            final TableStatus tableStatus = statusList.get(i);
            // Each row reuses the font-menu item layout and is restyled in code: 150dp minimum
            // width, normal 16sp gray text with 15dp left padding, and the favourite icon hidden.
            popupBuilder.addMenuItem(R.layout.popup_font_menu_item, i, view -> {
                view.setMinimumWidth(ViewUtils.dp2px(150));
                TextView tvTitle = ((TextView) view.findViewById(R.id.tv_title));
                tvTitle.setText(tableStatus.getName());
                tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tvTitle.setTextColor(RUtils.getColor(R.color.gray3));
                tvTitle.setTextSize(16);
                tvTitle.setPadding(ViewUtils.dp2px(15), 0, 0, 0);
                view.findViewById(R.id.fav_icon).setVisibility(View.GONE);
            });
        }
        popupBuilder.addMenuItem(new DroppyMenuSeparator());
        popupBuilder.show();
    }

    @Override
    protected void onResumeFirst() {
        super.onResumeFirst();
    }

    /**
     * Fields are filled by InjectHandler.init by name; the click-annotated ones match the
     * on_<field>_click methods of this activity.
     */
    public static class Holder implements VHolder {
        @VInjectClick
        private TextView refresh_btn;
        private TextView tv_table_status;
        private TextView tv_table_category;
        @VInjectClick
        private View root_view;
        @VInjectClick
        private View ll_table_category;
        @VInjectClick
        private View ll_table_status;
    }
}
