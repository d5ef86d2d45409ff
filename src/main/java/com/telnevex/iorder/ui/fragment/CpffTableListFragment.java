/*
 * Shows one table group's dining tables as a paged grid in a ViewPager and colors each table by
 * its live state, which is fetched over HTTP. refresh, or onResume when the static flag is set,
 * starts loadAndRefreshTableStatus. That call parses the XML reply into a map keyed by table
 * number and hands it to onLoadTableStateList. onLoadTableStateList filters the group's locally
 * read tables by the chosen status, builds pages of pageHSize by pageVSize cells and installs a
 * fresh adapter. onTableAndStateReady then paints each filled cell and updates the five summary
 * labels, and tapping a filled cell passes its table and current state to the registered listener.
 */
package com.telnevex.iorder.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.db.TableStatus;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.handler.DishTableListHandler;
import com.telnevex.iorder.ui.handler.TableGroupIndexHandler;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CpffTableListFragment extends ExFragment {
    /**
     * The state passed on selection is null when the last status load returned no entry for that
     * table's number.
     */
    public interface OnSelectedDishTableListener {
        void onDishTableSelected(DishTable dishTable, TableState tableState);
    }

    private Holder mHolder;
    private TableGroup mTableGroup;
    /**
     * Group whose pages are currently in the pager; genSelectIndex compares against it so that
     * reloading the same group keeps the current page.
     */
    private TableGroup mShownTableGroup;

    /**
     * Status filter applied when pages are built; null or ALL shows every table in the group.
     */
    private TableStatus mTableStatus = TableStatus.ALL;
    /**
     * One view per page, read by PagerViewAdapter; it is rebuilt on every load before a new
     * adapter is set.
     */
    private ArrayList<View> mListPager = new ArrayList<View>();
    private ArrayList<DishTable> mDishTables = new ArrayList<DishTable>();
    /**
     * Only cells that hold a table, each tagged with its EntityHolder; onTableAndStateReady walks
     * this list to paint states.
     */
    private ArrayList<View> mTableViews = new ArrayList<View>();
    private OnSelectedDishTableListener mOnSelectedDishTableListener;

    /**
     * Keyed by the table number from the status reply, and looked up with each DishTable's number.
     */
    private HashMap<String, TableState> mTableStateMap = new HashMap<String, TableState>();

    private TableGroupIndexHandler mTableGroupIndexHandler;

    private int pageHSize = 5;// 每行5个店台
    private int pageVSize = 3;


    /**
     * Takes effect only for pages built by the next load; a 0 in either dimension makes the
     * page-count division throw ArithmeticException.
     */
    public void setPageSize(int hSize, int vSize) {
        this.pageHSize = hSize;
        this.pageVSize = vSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root is inflated once and reused when the view is recreated, and RemoveParent
        // detaches it from its old container so it can be returned again.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.cpff_table_list_pagers, container, false);
            mHolder = ViewHolderUtils.initViewHolder(mRoot, Holder.class);

            mTableGroupIndexHandler = new TableGroupIndexHandler(mRoot);

            // If a group was already set before the pager existed, the load is deferred to the
            // next onResume.
            mRefreshTableStatus = mTableGroup != null;
        }

        ViewUtils.RemoveParent(mRoot);
        return mRoot;
    }

    public void setOnSelectedDishTableListener(OnSelectedDishTableListener listener) {
        this.mOnSelectedDishTableListener = listener;
    }

    // 下一次onresume刷新桌位状态
    public static boolean mRefreshTableStatus = false;

    @Override
    public void onResume() {
        super.onResume();

        if (mRefreshTableStatus) {
            mRefreshTableStatus = false;
            // The load is posted to run 200 ms after resume instead of running immediately.
            ExApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAndRefreshTableStatus(true);
                }
            }, 200);
        }
    }

    /**
     * alert decides both whether a progress dialog is shown and whether failures are reported;
     * with alert false, a failed load leaves the previous state map and pages untouched without
     * notice.
     */
    private void loadAndRefreshTableStatus(final boolean alert) {
        new AsyncTask<String, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                if (alert) {
                    showProgressDialog("加载餐厅状态...");
                }
            }

            @Override
            protected HttpResult<String> doInBackground(String... params) {
                // mTableGroup must be non-null here, so refresh has to be called before any load.
                return HttpAccess.getTableStatus(mTableGroup.BH);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                // Closed on every result, including when no dialog was shown because alert was
                // false.
                closeProgressDialog();
                if (result.isSuccess()) {
                    XMLHead xml = XMLHead.parse(result.getData());
                    if (xml.isSuccess()) {
                        List<TableState> statusList = XPathUtils.formatList(TableState.class, xml.getBodyNodeList());
                        HashMap<String, TableState> map = new HashMap<>();
                        for (TableState tableStatus : statusList) {
                            // If two entries share a table number, the later one wins.
                            map.put(tableStatus.getTh(), tableStatus);
                        }
                        onLoadTableStateList(map);
                    } else if (alert) {
                        CpffTableListFragment.this.alert(xml.ResultMsg);
                    }
                } else if (alert) {
                    CpffTableListFragment.this.alert(result.getMsg());
                }

            }
        }.execute();
    }

    private void onLoadTableStateList(HashMap<String, TableState> tableStates) {
        mTableStateMap.clear();
        mTableStateMap.putAll(tableStates);

        // Must run before mShownTableGroup is overwritten, because genSelectIndex compares against
        // the group shown before this load.
        int selectItemIndex = genSelectIndex(mTableGroup);
        mShownTableGroup = mTableGroup;

        List<DishTable> srcTable = DishTableListHandler.readByGroupNumber(this.mTableGroup.getBh());
        if (srcTable == null) {
            srcTable = new ArrayList<DishTable>();
        }

        List<DishTable> disList = new ArrayList<DishTable>();
        if (mTableStatus == null || TableStatus.ALL.getID().equals(mTableStatus.getID())) {
            disList.addAll(srcTable);
        } else {
            // Under a filter, a table with no state entry is dropped, and so is one whose Zt
            // differs from the filter's ID.
            for (DishTable dt : srcTable) {
                TableState tableStatus = mTableStateMap.get(dt.BH);
                if (tableStatus != null && mTableStatus.getID().equals(tableStatus.getZt())) {
                    disList.add(dt);
                }
            }
        }

        mDishTables.clear();
        mDishTables.addAll(disList);

        mListPager.clear();
        mTableViews.clear();

        int pageSize = pageHSize * pageVSize;
        // There is always at least one page. For example, 0 tables gives 1 page, 15 tables at 5x3
        // gives 1 page, and 16 tables at 5x3 gives 2 pages.
        int pageCount = Math.max(1, (mDishTables.size() + pageSize - 1) / pageSize);

        for (int i = 0; i < pageCount; i++) {
            LinearLayout page = (LinearLayout) View.inflate(getActivity(),
                    R.layout.cpff_table_list_page, null);
            page.setLayoutParams(newLinearLayoutLayoutParams());

            List<DishTable> dishTables = new ArrayList<DishTable>();
            // Page i takes indices from i*pageSize; for example, 16 tables at 5x3 give page 0
            // indices 0 to 14 and page 1 index 15 only.
            for (int j = 0; j < pageSize; j++) {
                int index = i * pageSize + j;
                if (index < disList.size()) {
                    dishTables.add(disList.get(index));
                } else {
                    break;
                }
            }

            fullPageDishTable(page, dishTables, this.pageHSize, this.pageVSize);
            mListPager.add(page);
        }

        // A new adapter is set rather than notifying the old one, because the default
        // getItemPosition never reports pages as changed.
        mHolder.pagers.setAdapter(new PagerViewAdapter());
        mTableGroupIndexHandler.onPageCountChanged(mListPager.size());

        // The previous page is restored only if it still exists; for example, if the user was on
        // page 2 and the filter leaves 2 pages, the pager goes back to 0.
        if (selectItemIndex < pageCount) {
            mHolder.pagers.setCurrentItem(selectItemIndex);
        } else {
            mHolder.pagers.setCurrentItem(0);
        }


        onTableAndStateReady();

    }

    /**
     * Counts over every entry in the state map, not only the filtered tables on screen. One table
     * can add to several counters, such as open and pre-settled at once. A label shows its count
     * only when it is nonzero, e.g. "空闲(4)" versus "空闲".
     */
    private void refreshStatusTextNumber() {
        int idleCount = 0;
        int openCount = 0;
        int preOrderCount = 0;
        int closeTableCount = 0;
        int selfymd = 0;
        for (String key : mTableStateMap.keySet()) {
            TableState tableState = mTableStateMap.get(key);
            if (DishTable.isDirectDishTable(tableState.getDh())) {
                // 直接开台不在计算范围内
                continue;
            }
            if ("1".equals(tableState.getSfyj())) {
                closeTableCount++;
            }
            if (tableState.getQrzl().length() > 0) {
                selfymd++;
            }
            if (tableState.getZt().equals("1")) {
                idleCount++;
            }
            if (tableState.getZt().equals("3")) {
                openCount++;
            }

            if (tableState.getZt().equals("2")) {
                preOrderCount++;
            }

        }
        mHolder.status_1.setText(String.format("空闲%s", idleCount > 0 ? "(" + idleCount + ")" : ""));
        mHolder.status_2.setText(String.format("开台%s", openCount > 0 ? "(" + openCount + ")" : ""));
        mHolder.status_3.setText(String.format("预订%s", preOrderCount > 0 ? "(" + preOrderCount + ")" : ""));
        mHolder.status_4.setText(String.format("预结%s", closeTableCount > 0 ? "(" + closeTableCount + ")" : ""));
        mHolder.status_5.setText(String.format("未确认%s", selfymd > 0 ? "(" + selfymd + ")" : ""));
    }

    /**
     * A null state hides the cell's container. The color is chosen by Zt, then overridden by
     * pre-settlement, then by unconfirmed, so the last rule that matches wins.
     */
    private void refreshTableViewState(EntityHolder entityHolder,
                                       TableState tableState) {
        if (entityHolder == null) {
            return;
        }
        if (tableState == null) {
            entityHolder.container.setVisibility(View.INVISIBLE);
            return;
        }

        // 设置默认隐藏显示提示标签

        ViewUtils.setVisibility(entityHolder.left_top, View.INVISIBLE);
        // All four corner labels are hidden and cleared first, so a cell never keeps text from a
        // state that no longer applies.
        ViewUtils.setVisibility(entityHolder.left_bottom, View.INVISIBLE);
        ViewUtils.setVisibility(entityHolder.right_top, View.INVISIBLE);
        ViewUtils.setVisibility(entityHolder.right_bottom, View.INVISIBLE);

        entityHolder.left_top.setText("");
        entityHolder.left_bottom.setText("");
        entityHolder.right_top.setText("");
        entityHolder.right_bottom.setText("");

        //设置桌位颜色表示状态
        int colorStatus = getExResources().getColor(R.color.cpff_ts_default);
        if ("3".equals(tableState.getZt())) {
            colorStatus = getExResources().getColor(R.color.cpff_ts_opened);
        } else if ("0".equals(tableState.getZt())) {
            // The cell's button is disabled for state 0, and this method never enables it again.
            colorStatus = getExResources().getColor(R.color.cpff_ts_broken);
            // 设置不可选择
            entityHolder.btn.setEnabled(false);
        } else if ("1".equals(tableState.getZt())) {
            colorStatus = getExResources().getColor(R.color.cpff_ts_in_idle);
        } else if ("4".equals(tableState.getZt())) {
            // 结算中的桌位
            colorStatus = getExResources().getColor(R.color.cpff_ts_clearing);
        } else if ("2".equals(tableState.getZt())) {
            colorStatus = getExResources().getColor(R.color.cpff_ts_prebook);
            // 显示设置预定人
            entityHolder.left_bottom.setText(tableState.getYdr());
            ViewUtils.setVisibility(entityHolder.left_bottom, View.VISIBLE);
        }

        // For a booked table that is also pre-settled, the settlement info replaces the booker
        // name in left_bottom.
        if ("1".equals(tableState.getSfyj())) {// 表示预结账
            colorStatus = getExResources().getColor(R.color.cpff_ts_pre_settle);
            //预结显示预结员及预结时间
            entityHolder.left_bottom.setText(tableState.getYjy() + "("+ tableState.getYjsj()+")");
            ViewUtils.setVisibility(entityHolder.left_bottom, View.VISIBLE);

        }

        if (tableState.getQrzl().length() > 0) {// 预约未确认的桌位
            colorStatus = getExResources().getColor(R.color.cpff_ts_unconfirmed);
        }

        if (!StringUtil.isEmptyOrZero(tableState.getXfje())) {
            entityHolder.right_bottom.setText(tableState.getXfje() + "元");
            ViewUtils.setVisibility(entityHolder.right_bottom, View.VISIBLE);
        }
        // Guest count with open time takes priority in right_top; if there is none, the seat count
        // is shown; if neither is set, the label stays hidden.
        if (!StringUtil.isEmptyOrZero(tableState.getRs())) {//显示开台时间
            entityHolder.right_top.setText("(" + tableState.getKtsj() + ")" + tableState.getRs() + "人");
            ViewUtils.setVisibility(entityHolder.right_top, View.VISIBLE);

        } else if (!StringUtil.isEmptyOrZero(entityHolder.table.getZws())) {
            entityHolder.right_top.setText(entityHolder.table.getZws() + "座");
            ViewUtils.setVisibility(entityHolder.right_top, View.VISIBLE);
        }

        //设置背景色显示状态
        entityHolder.btn.setBackgroundColor(colorStatus);

    }


    public TableGroup getCurrentTableGroup() {
        return mTableGroup;
    }

    /**
     * Sets the group and status filter that the load reads; the group must be non-null.
     */
    public void refresh(TableGroup tableGroup, TableStatus tableStatus, boolean toast) {
        this.mTableGroup = tableGroup;
        this.mTableStatus = tableStatus;
        loadAndRefreshTableStatus(toast);
    }

    private void onTableAndStateReady() {
        for (View v : mTableViews) {
            EntityHolder entityHolder = (EntityHolder) v.getTag();
            refreshTableViewState(entityHolder,
                    mTableStateMap.get(entityHolder.table.getBh()));
        }
        refreshStatusTextNumber();
    }

    /**
     * Returns the pager's current page when the group last shown is tableGroup, otherwise 0. The
     * group's number must be non-null.
     */
    private int genSelectIndex(TableGroup tableGroup) {
        int result = 0;
        if (mShownTableGroup != null && mShownTableGroup.getBh().equals(tableGroup.getBh())) {
            result = mHolder.pagers.getCurrentItem();
        }
        return result;
    }

    /**
     * Pages are owned by mListPager and added to or removed from the pager by position, using the
     * View-based PagerAdapter callbacks.
     */
    class PagerViewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mListPager.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // The list may have been rebuilt with fewer pages since this position was created, so
            // positions past its end are skipped.
            if (mListPager.size() > position) {
                ((ViewPager) container).removeView(mListPager.get(position));
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListPager.get(position));
            return mListPager.get(position);
        }
    }

    private LinearLayout.LayoutParams newLinearLayoutLayoutParams() {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT with weight 1 makes siblings in a LinearLayout split the parent's space
        // evenly, so rows and cells keep equal sizes.
        llp.weight = 1.0f;
        return llp;
    }

    /**
     * Each page always gets pageVSize rows of pageHSize cells, so a partial page keeps the same
     * cell size; slots with no table are left invisible.
     */
    private void fullPageDishTable(LinearLayout page, List<DishTable> dishTables,
                                   int pageHSize, int pageVSize) {
        // This is the number of rows that have content, plus one. For example, 7 tables at 5 per
        // row give 7/5+1 = 2, so row 2 is hidden; 10 tables give 3, so row 2 stays visible but its
        // cells are already invisible.
        int pageDishTableCount = dishTables.size() / pageHSize + 1;

        for (int i = 0; i < pageVSize; i++) {
            LinearLayout row = (LinearLayout) View.inflate(getActivity(),
                    R.layout.cpff_table_list_page_item, null);
            row.setLayoutParams(newLinearLayoutLayoutParams());

            for (int j = 0; j < pageHSize; j++) {
                int index = i * pageHSize + j;
                DishTable dishTable = null;
                if (index < dishTables.size()) {
                    dishTable = dishTables.get(index);
                }

                View entity = View.inflate(getActivity(),
                        R.layout.iorder_table_group_page_entity, null);
                entity.setFocusable(true);
                // The click listener is attached to empty cells as well; they have no tag, so
                // onClick returns early for them.
                entity.setOnClickListener(mOnTableEntityClickListener);

                EntityHolder entityHolder = ViewHolderUtils.initViewHolder(entity,
                        EntityHolder.class);
                entityHolder.table = dishTable;
                entity.setLayoutParams(newLinearLayoutLayoutParams());

                entityHolder.name.setText(dishTable == null ? "" : dishTable.getMc());

                row.addView(entity);

                // Empty cells are neither tagged nor added to mTableViews, so painting and
                // selection skip them.
                if (dishTable == null) {
                    entity.setVisibility(View.INVISIBLE);
                } else {
                    entity.setTag(entityHolder);
                    mTableViews.add(entity);
                }
            }

            if (i >= pageDishTableCount) {
                row.setVisibility(View.INVISIBLE);
            }

            page.addView(row);
        }
    }

    private View.OnClickListener mOnTableEntityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EntityHolder entityHolder = (EntityHolder) v.getTag();
            if (entityHolder == null) {
                return;
            }

            DishTable dishTable = entityHolder.table;
            if (mOnSelectedDishTableListener != null) {
                // The state lookup may yield null if the last load had no entry for this table.
                TableState tableState = mTableStateMap.get(dishTable.getBh());
                mOnSelectedDishTableListener.onDishTableSelected(dishTable, tableState);
            }

        }
    };


    /**
     * Views for one table cell; the view fields are filled by ViewHolderUtils.initViewHolder, and
     * table is assigned in fullPageDishTable.
     */
    public static class EntityHolder implements ViewHolder {
        private TextView name;
        private View container;
        private DishTable table;
        private TextView left_top;
        private TextView left_bottom;
        private TextView right_top;
        private TextView right_bottom;

        private TextView tv_rs;
        private View pre_order_tip_mark;
        private View selected_mark;
        private View btn;
        private View entity_view;
        private TextView tv_state;
        private View fav_mark_current_table;
        private View rl_member_info;
        private TextView tv_member_info;

    }

    /**
     * status_1 to status_5 are the idle, opened, booked, pre-settled and unconfirmed summary
     * labels written by refreshStatusTextNumber.
     */
    public static class Holder implements ViewHolder {
        public ViewPager pagers;
        private TextView status_1;
        private TextView status_2;
        private TextView status_3;
        private TextView status_4;
        private TextView status_5;
    }
}
