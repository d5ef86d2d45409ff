/*
 * Shows the tables of one table group as a paged grid of colored cells and keeps their live status
 * current. A refresh asks GetTableStatusTask for the group's states, reads the group's tables and
 * filters them by the host activity's visit and status filters. onDishTablesChanged then builds
 * the pager pages, fullPageDishTable fills each page with cells, and refreshTableState paints each
 * cell and the five status counters. The latest states are kept in mTableStateList and
 * mCurrentTableState, so selection marks, pre-order marks and keyword search can repaint without a
 * new query. Keyword search swaps mDishTables for a result list drawn from a cached all-groups
 * query, and swaps it back when the keyword is cleared.
 */
package com.telnevex.iorder.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.PinyinUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.OpenUser;
import com.telnevex.iorder.db.TableFilter;
import com.telnevex.iorder.db.TableGroup;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.db.VisitCountEntity;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.MainActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilTableState;
import com.telnevex.iorder.ui.async.GetTableStatusTask;
import com.telnevex.iorder.ui.handler.DishTableListHandler;
import com.telnevex.iorder.ui.handler.PreOrderChecker;
import com.telnevex.iorder.ui.handler.TableGroupIndexHandler;
import com.telnevex.iorder.utils.DensityUtil;
import com.telnevex.iorder.utils.XPathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableGroupFragment extends ExFragment {
    /**
     * Pixel value of 18dp, computed in onCreate; used as the member badge top margin when a
     * visit-count label occupies the top left corner of a cell.
     */
    private static int DP_18;
    /**
     * Static flag shared by all instances: refreshTableStatus sets it when no active MainActivity
     * can refresh at once, and onResume consumes it to reload the current group.
     */
    public static boolean mRefreshTableStatus = false;
    private Holder mHolder;
    private PreOrderChecker mPreOrderChecker;
    //表格组
    private TableGroup mTableGroup;
    private OnSelectedDishTableListener mOnSelectedDishTableListener;
    private TableGroupIndexHandler mTableGroupIndexHandler;
    //页面列表
    private ArrayList<View> mListPager = new ArrayList<View>();
    //桌位列表
    private ArrayList<DishTable> mDishTables = new ArrayList<DishTable>();
    //桌位视图列表
    private ArrayList<View> mTableViews = new ArrayList<View>();
    //桌位实时状态列表
    private HashMap<String, TableState> mTableStateList = new HashMap<String, TableState>();
    /**
     * Tables marked by markSelectedTable; refreshTableState shows selected_mark on every cell
     * whose table this list contains, compared through contains.
     */
    private List<DishTable> selected = new ArrayList<>();
    /**
     * Copy of the state list from the last successful refresh of the current group, reused to
     * repaint cells after selection or pre-order changes without a new query.
     */
    private List<TableState> mCurrentTableState = new ArrayList<>();
    private boolean isSelectTable = false;
    /**
     * Only cells holding a real table carry an EntityHolder tag, so taps on empty padding cells do
     * nothing; the state passed on is looked up by table number and is null when no state came
     * back for that table.
     */
    private View.OnClickListener mOnTableEntityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EntityHolder holder = (EntityHolder) v.getTag();
            if (holder != null) {
                DishTable table = holder.table;
                if (mOnSelectedDishTableListener != null) {
                    TableState state = mTableStateList.get(table.getBh());
                    mOnSelectedDishTableListener.onDishTableSelected(table, state);
                }
            }
        }
    };
    /**
     * Tables of every group, read lazily by the first search and then kept for the fragment's
     * lifetime.
     */
    private List<DishTable> mAllDishTables = null;
    /**
     * States from a query with an empty group number, stamped with mAllTableStateLastQueryTime;
     * searchByKeyword reuses them for up to 180 seconds.
     */
    private List<TableState> mAllTableState = new ArrayList<>();
    private long mAllTableStateLastQueryTime = 0;
    /**
     * The list shown before the current search started, restored when the keyword becomes empty;
     * null until a search has run.
     */
    private ArrayList<DishTable> mBeforeSearchTables = null;
    /**
     * Reused search result list; while a search is shown mDishTables points at this same instance,
     * which is how searchByKeyword tells a first search from a follow-up one.
     */
    private ArrayList<DishTable> mSearchTables = new ArrayList<>();
    /**
     * Pager position saved when a search starts, restored together with mBeforeSearchTables.
     */
    private int mBeforeSelectIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreOrderChecker = PreOrderChecker.getInstance(getExActivity());
        DP_18 = DensityUtil.dp2px(getContext(), 18);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root view is inflated once and reused when the view is recreated, so the holder and
        // index handler are only built the first time.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.iorder_table_group_pagers,
                    container, false);
            mHolder = ViewHolderUtils.initViewHolder(mRoot, Holder.class);
            mTableGroupIndexHandler = new TableGroupIndexHandler(mRoot);
            // If a group was already shown before this view was rebuilt, a reload is flagged so
            // onResume repaints it.
            mRefreshTableStatus = mTableGroup != null;
        }
        ViewUtils.RemoveParent(mRoot);
        return mRoot;
    }

    public void setOnSelectedDishTableListener(OnSelectedDishTableListener listener) {
        mOnSelectedDishTableListener = listener;
    }

    /**
     * Refreshes right away through MainActivity when it is the given activity and reports itself
     * active; otherwise only raises the static flag so the next onResume reloads.
     */
    public static void refreshTableStatus(Activity activity) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.isActivity()) {
                mainActivity.refreshTableGroup();
                return;
            }
        }

        mRefreshTableStatus = true;
    }

    public void setSelectTable(boolean selectTable) {
        isSelectTable = selectTable;
    }

    /**
     * 餐台被点击时的回调
     */
    public interface OnSelectedDishTableListener {
        public void onDishTableSelected(DishTable dishTable, TableState tableState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before posting so repeated resumes do not queue several reloads; the
        // reload runs 200 ms later with the loading dialog shown.
        if (mRefreshTableStatus) {
            mRefreshTableStatus = false;

            ExApplication.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh(mTableGroup, true);
                }
            }, 200);
        }
    }

    /**
     * status_1 to status_5 are the idle, opened, booked, pre-settled and unconfirmed counters
     * filled by refreshTableState through refreshStatusTextNumber.
     */
    public static class Holder implements ViewHolder {
        public ViewPager pagers;
        private TextView status_1;
        private TextView status_2;
        private TextView status_3;
        private TextView status_4;
        private TextView status_5;
    }

    /**
     * Fetches states asynchronously for a group number; readySearchData passes an empty number to
     * get states for all tables. The callback gets onFind with the parsed list or onError with the
     * transport or server message; nothing is reported when the activity is gone, and a successful
     * list is dropped while the activity is finishing.
     */
    public void loadAndRefreshTableStatus(String tableGroupId, final FindGroupTableStateCallback callback) {
        new GetTableStatusTask(tableGroupId, new UtilCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void callback(Object obj) {
                HttpResult r = (HttpResult) obj;
                ExActivity exActivity = getExActivity();
                if (exActivity == null) {
                    return;
                }

                if (r != null && r.isSuccess()) {
                    XMLHead head = XMLHead.parse((String) r.getData());
                    if (head.isSuccess()) {
                        List<TableState> list = XPathUtils.formatList(TableState.class, head.getBodyNodeList());

                        if (!exActivity.isFinishing()) {
                            // Outside table selection mode an idle state is appended for the
                            // direct-dish table, which gets no server state of its own, so its
                            // cell renders like an idle table.
                            if (!isSelectTable) {
                                TableState tableState = TableState.idle();
                                tableState.TH = DishTable.DIRECT_DISH_TABLE.BH;
                                list.add(tableState);
                            }
                            callback.onFind(list);
                        }
                    } else {
                        callback.onError(head.ResultMsg);
                    }
                } else {
                    String msg;
                    if (r == null) {
                        msg = "NULL Result";
                    } else {
                        msg = r.getMsg();
                    }

                    callback.onError(msg);
                }
            }
        }).execute();
    }

    public interface FindGroupTableStateCallback {
        void onFind(List<TableState> tableStatuses);

        void onError(String msg);
    }

    /**
     * 刷新桌位状态
     *
     * @param list
     */
    private void refreshTableState(List<TableState> list) {
        // New states are indexed by table number so each cell finds its own directly; a later
        // entry with the same number replaces an earlier one.
        HashMap<String, TableState> maps = new HashMap<String, TableState>();
        for (TableState tableStatus : list) {
            maps.put(tableStatus.getTh(), tableStatus);
        }

        for (View view : mTableViews) {
            EntityHolder holder = (EntityHolder) view.getTag();
            TableState oldState = mTableStateList.get(holder.table.getBh());
            TableState newState = maps.get(holder.table.getBh());
            // A cell is repainted only when its state changed; equal old and new states skip the
            // work. onDishTablesChanged clears mTableStateList first, so every freshly built cell
            // has no old state and gets painted.
            if (!(oldState != null && oldState.equals(newState))) {
                refreshTableViewState(holder, newState);
            }
            // Selection and pre-order marks are refreshed for every cell on every call, because
            // they change independently of the server state.
            if (selected.contains(holder.table)) {
                ViewUtils.setVisibility(holder.selected_mark, View.VISIBLE);
            } else {
                ViewUtils.setVisibility(holder.selected_mark, View.GONE);
            }

            if (mPreOrderChecker.hasPreOrder(holder.table.getBh())) {
                holder.pre_order_tip_mark.setVisibility(View.VISIBLE);
            } else {
                holder.pre_order_tip_mark.setVisibility(View.GONE);
            }
        }

        // The stored map is replaced only after the loop, since the loop compares each cell
        // against the previous states.
        mTableStateList.clear();
        mTableStateList.putAll(maps);
        refreshStatusTextNumber(maps);
    }

    public void findTableSate(String tableNO, final UtilTableState.FindTableStateCallback callback) {
        UtilTableState.findTableSate(mTableStateList, getExActivity(), tableNO, callback);
    }

    /**
     * Counts states by category, skipping the direct-dish table. The categories overlap: a
     * pre-settled opened table adds to both the pre-settled and opened counts. A zero count shows
     * only the label; for example three idle tables give "空闲(3)" and none give "空闲".
     */
    private void refreshStatusTextNumber(HashMap<String, TableState> maps) {
        Set<String> keySet = maps.keySet();
        int unOpen = 0;            //空闲
        int openCount = 0;        //正在使用
        int prebookCount = 0;    //预订
        int settleCount = 0;    //预结台

        int unConfirmCount = 0; //挂单未确认

        for (String key : keySet) {
            TableState state = maps.get(key);
            if (DishTable.isDirectDishTable(state.getTh())) {
                continue;
            }

            if ("1".equals(state.getSfyj())) {    //预结
                settleCount++;
            }

            // A non-empty Qrzl value counts as an unconfirmed order whatever the table's status.
            if (state.getQrzl().length() > 0) {
                unConfirmCount++;
            }

            if (state.getZt().equals("1")) {    //空闲
                unOpen++;
            }
            if (state.getZt().equals("3")) {  //开台
                openCount++;
            }
            if (state.getZt().equals("2")) { //预定
                prebookCount++;
            }
        }

        mHolder.status_1.setText(String.format("空闲%s", unOpen > 0 ? "(" + unOpen + ")" : ""));
        mHolder.status_2.setText(String.format("开台%s", openCount > 0 ? "(" + openCount + ")" : ""));
        mHolder.status_3.setText(String.format("预订%s", prebookCount > 0 ? "(" + prebookCount + ")" : ""));
        mHolder.status_4.setText(String.format("预结%s", settleCount > 0 ? "(" + settleCount + ")" : ""));
        mHolder.status_5.setText(String.format("未确认%s", unConfirmCount > 0 ? "(" + unConfirmCount + ")" : ""));
    }

    /**
     * Paints one cell from its state. The four corner labels are cleared and hidden first so
     * nothing from an earlier state is left behind. A null state shows an error text and disables
     * the cell. Otherwise the background color is chosen in layers: by status first, then
     * pre-settlement overrides it for ordinary tables, and an unconfirmed order overrides
     * everything.
     */
    private void refreshTableViewState(EntityHolder holder, TableState tableState) {
        if (holder == null) {
            return;
        }

        ViewUtils.setText(holder.left_top, "");
        ViewUtils.setVisibility(holder.left_top, View.INVISIBLE);

        ViewUtils.setText(holder.left_bottom, "");
        ViewUtils.setVisibility(holder.left_bottom, View.INVISIBLE);

        ViewUtils.setText(holder.right_top, "");
        ViewUtils.setVisibility(holder.right_top, View.INVISIBLE);

        ViewUtils.setText(holder.right_bottom, "");
        ViewUtils.setVisibility(holder.right_bottom, View.INVISIBLE);

        if (tableState == null) {
            holder.container.setVisibility(View.VISIBLE);
            holder.tv_rs.setText("餐台状态错误");
            holder.entity_view.setEnabled(false);
        } else {
            if (mActivity == null) {
                return;
            }
            Resources resources = getExResources();
            holder.entity_view.setEnabled(true);
            int clBackground = getExResources().getColor(R.color.ts_default);
            if ("3".equals(tableState.getZt())) { //开台
                clBackground = resources.getColor(R.color.ts_opened);
            } else if ("0".equals(tableState.getZt())) { //损坏
                clBackground = resources.getColor(R.color.ts_broken);
                holder.btn.setEnabled(false);
            } else if ("1".equals(tableState.getZt())) {  //空闲
                clBackground = resources.getColor(R.color.ts_in_idle);
            } else if ("4".equals(tableState.getZt())) {  //清台
                clBackground = resources.getColor(R.color.ts_clearing);
            } else if ("2".equals(tableState.getZt())) { //预定
                clBackground = resources.getColor(R.color.ts_prebook);
                // A booked table shows the booker's name with the last four phone digits, for
                // example a phone ending in 5678 gives the name followed by "(5678)"; with no
                // phone only the name is shown.
                String tel = StringUtil.rightSubstring(tableState.getDh(), 4);
                if (StringUtil.isNotEmpty(tel)) {
                    tel = "(" + tel + ")";
                } else {
                    tel = "";
                }
                holder.left_bottom.setText(tableState.getYdr() + tel);
                ViewUtils.setVisibility(holder.left_bottom, View.VISIBLE);
            }

            holder.fav_mark_current_table.setVisibility(View.GONE);
            // The current-table marker is only considered for states other than broken "0" and
            // idle "1", and only for the table number MainActivity reports as current.
            if (!("0".equals(tableState.getZt()) || "1".equals(tableState.getZt()))) {
                String currentTableNo = MainActivity.getCurrentTableNo();
                if (StringUtil.isNotEmpty(currentTableNo) && currentTableNo.equals(tableState.getTh())) {
                    holder.fav_mark_current_table.setVisibility(View.VISIBLE);
                }
            }

            // The direct-dish table only gets a gray name and never takes the pre-settlement color
            // or label.
            if (holder.table.isDirectDishTable()) {
                holder.name.setTextColor(RUtils.getColor(R.color.gray31));
            } else if ("1".equals(tableState.getSfyj())) {   //预结
                clBackground = resources.getColor(R.color.ts_pre_settle);
                holder.left_bottom.setText(tableState.getYjy() + "(" + tableState.getYjsj() + ")");
                ViewUtils.setVisibility(holder.left_bottom, View.VISIBLE);
            }

            if (tableState.isWait()) {
                holder.tv_state.setVisibility(View.VISIBLE);
            } else {
                holder.tv_state.setVisibility(View.GONE);
            }

            if (StringUtil.isNotEmpty(tableState.getKhxm())) { //显示会员信息
                holder.rl_member_info.setVisibility(View.VISIBLE);
                String memberName = tableState.getKhxm();
                if (memberName.length() > 5) {
                    memberName = memberName.substring(0, 6);
                }
                holder.tv_member_info.setText(memberName);
            } else {
                holder.rl_member_info.setVisibility(View.GONE);
            }

            // Checked after all other color choices, so an unconfirmed order wins over every
            // status color.
            if (tableState.getQrzl().length() > 0) {   //有未确认的
                clBackground = resources.getColor(R.color.ts_unconfirmed);
            }

            holder.btn.setBackgroundColor(clBackground);

            String rs = tableState.getRs();    //就餐人数
            // Guest count and amount are shown only for a guest count that is neither null nor
            // "0"; the amount appears in the bottom right only when it is non-empty.
            if (!"0".equals(rs) && rs != null) {
                String amountStr = tableState.getXfje();
                if (StringUtil.isNotEmpty(amountStr)) {
                    amountStr = "￥" + amountStr;
                    holder.right_bottom.setText(amountStr);
                    ViewUtils.setVisibility(holder.right_bottom, View.VISIBLE);
                }
                holder.tv_rs.setVisibility(View.VISIBLE);
                holder.tv_rs.setText(rs + "人");
            } else {
                holder.right_bottom.setText("");
                holder.tv_rs.setVisibility(View.GONE);
            }

            String openTimeStr = tableState.getKtsj();
            // Top right shows the opening time if there is one, otherwise the seat count when it
            // is set and not "0", otherwise it stays hidden.
            if (StringUtil.isNotEmpty(openTimeStr)) {
                holder.right_top.setText(openTimeStr);
                ViewUtils.setVisibility(holder.right_top, View.VISIBLE);
            } else if (!("0".equals(holder.table.getZws()) || StringUtil.isEmpty(holder.table.getZws()))) {
                holder.right_top.setText(holder.table.getZws() + "座");
                ViewUtils.setVisibility(holder.right_top, View.VISIBLE);
            } else {
                holder.right_top.setText("");
                ViewUtils.setVisibility(holder.right_top, View.INVISIBLE);
            }

            // The member badge sits 2 px from the top unless a visit-count label takes the top
            // left corner, in which case it moves down to DP_18 to clear that label.
            int rlMemberTopMargin = 2;  //member RelativeLayout top margin
            OpenUser openUser = tableState.getOpenUser();
            if (openUser != null) {
                Integer count = openUser.getVisitCount();
                if (count != null && count > 0) {
                    String visitCount;
                    // One visit means a new guest; more visits show the count, for example 3 gives
                    // "熟客(3次)".
                    if (count == 1) {
                        visitCount = "新客";
                    } else {
                        visitCount = "熟客(" + count + "次)";
                    }

                    ViewUtils.setVisibility(holder.left_top, View.VISIBLE);
                    holder.left_top.setText(visitCount);
                    rlMemberTopMargin = DP_18;
                }
            }
            if (holder.rl_member_info.getVisibility() == View.VISIBLE) {
                // The margin is changed on the badge's existing layout params, and only while the
                // badge is visible.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.rl_member_info.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.setMargins(0, rlMemberTopMargin, 0, 0);
                }
            }

            holder.tv_master_table.setVisibility(View.GONE);
            // A non-empty ZTMC names the master table this table belongs to, shown with a "主台："
            // prefix.
            if (StringUtil.isNotEmpty(tableState.getZTMC())) {
                holder.tv_master_table.setVisibility(View.VISIBLE);
                holder.tv_master_table.setText("主台：" + tableState.getZTMC());
            }
        }
    }

    public TableGroup getCurrentTableGroup() {
        return mTableGroup;
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * Reloads the current group with the loading dialog; does nothing until a group has been shown
     * once.
     */
    public void refresh(boolean toastMessage) {
        if (mTableGroup != null) {
            refresh(mTableGroup, true, toastMessage);
        }
    }

    /**
     * Same reload with no dialog and no error alert.
     */
    public void refreshNotShowLoading() {
        if (mTableGroup != null) {
            refresh(mTableGroup, false);
        }
    }

    public void refresh(TableGroup tableGroup, boolean alert) {
        refresh(tableGroup, alert, false);
    }

    /**
     * Core reload. The dialog and error alerts follow alert, the success toast follows
     * toastMessage. On success the page index is computed before mTableGroup is replaced, so
     * reloading the same group keeps the pager on its page while switching groups starts at page
     * 0.
     */
    public void refresh(final TableGroup tableGroup, final boolean alert, final boolean toastMessage) {
        if(mActivity == null || tableGroup == null) {
            return;
        }

        if (alert) {
            showProgressDialog("获取餐台状态...");
        }

        loadAndRefreshTableStatus(tableGroup.getBh(), new FindGroupTableStateCallback() {
            @Override
            public void onFind(List<TableState> stateList) {
                int selectItemIndex = genSelectIndex(tableGroup);

                //只有查询出来的桌位列表,才缓存到全局
                if (StringUtil.isEmpty(tableGroup.BH)) {
                    // A group with an empty number stands for all tables, so its states also
                    // refresh the search cache and its timestamp.
                    onLoadAllTableState(stateList);
                }

                mTableGroup = tableGroup;
                // Tables and pages are only rebuilt once the view exists; the state list below is
                // stored either way.
                if (mHolder != null) {
                    List<DishTable> tables = DishTableListHandler.readByGroupNumber(tableGroup.getBh());
                    if (tables == null) {
                        tables = new ArrayList<DishTable>();
                    }

                    mDishTables.clear();
                    // Selection mode shows the group's tables unfiltered and without the
                    // direct-dish table.
                    if (isSelectTable) {
                        mDishTables.addAll(tables);
                    } else { //正常的列表
                        if (!ParamSettingFragment.isHideDirectDishTable()) {  //是否显示直通车餐台
                            // The direct-dish table is placed first unless the setting hides it.
                            tables.add(0, DishTable.DIRECT_DISH_TABLE);
                        }

                        // These defaults mean no filtering; a host activity implementing
                        // TableFilter supplies its current visit and status filters instead.
                        String visitFilter = VisitCountEntity.all;
                        String statusFilter = "-1";
                        if (mActivity instanceof TableFilter) {
                            TableFilter filter = (TableFilter) mActivity;
                            visitFilter = filter.getVisitFilter();
                            statusFilter = filter.statusFilter();
                        }

                        List<DishTable> canShowStates = filterTable(tables, stateList, visitFilter, statusFilter);
                        mDishTables.addAll(canShowStates);
                    }

                    onDishTablesChanged(selectItemIndex, stateList);
                }
                closeProgressDialog();

                mCurrentTableState.clear();
                mCurrentTableState.addAll(stateList);

                ExActivity activity = getExActivity();
                if (activity.isActivity() && toastMessage) {
                    AlertUtil.toast("刷新成功");
                }

                if (activity instanceof MainActivity && activity.isActivity()) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.onRefreshTableStatusDone();
                }
            }

            @Override
            public void onError(String msg) {
                closeProgressDialog();
                // Silent refreshes drop errors; only a refresh that showed a dialog alerts the
                // message.
                if (alert) {
                    alert(msg);
                }
            }
        });
    }

    /**
     * Rebuilds all pager pages from mDishTables, then repaints states. Page geometry comes from
     * ParamSettingFragment as columns then rows, and each page holds columns times rows tables in
     * list order.
     */
    private void onDishTablesChanged(int selectItemIndex, List<TableState> stateList) {
        mListPager.clear();
        mTableViews.clear();

        //有页面样式设定
        int[] pageLayouts = ParamSettingFragment.getSettingPageLayout(getExActivity());
        int pageHSize = pageLayouts[0];
        int pageVSize = pageLayouts[1];
        int pageCount = pageHSize * pageVSize;

        // There is always at least one page, even with no tables. For example, 5 tables on a 2x2
        // layout gives 2 pages, and 4 tables give 1 page.
        int pageSize = Math.max(1, (mDishTables.size() + pageCount - 1) / pageCount);
        // Table i*pageCount+j lands on page i, so the last page may hold fewer; for example 5
        // tables on 2x2 put tables 0 to 3 on page 0 and table 4 on page 1.
        for (int i = 0; i < pageSize; i++) {  //页
            LinearLayout page = (LinearLayout) View.inflate(getExActivity(), R.layout.iorder_table_group_page, null);
            page.setLayoutParams(newLinearLayoutLayoutParams());

            List<DishTable> pageList = new ArrayList<>();
            for (int j = 0; j < pageCount; j++) {
                int index = i * pageCount + j;
                if (index >= mDishTables.size()) {
                    break;
                }
                pageList.add(mDishTables.get(index));
            }

            fullPageDishTable(page, pageList, pageHSize, pageVSize);

            mListPager.add(page);
        }

        // A new adapter makes the pager drop every old page; the index handler is told the new
        // page count.
        mHolder.pagers.setAdapter(new PagerViewAdapter());
        mTableGroupIndexHandler.onPageCountChanged(mListPager.size());

        // The saved page is kept only if it still exists after the rebuild; otherwise the first
        // page is shown.
        if (selectItemIndex < pageSize) {
            mHolder.pagers.setCurrentItem(selectItemIndex);
        } else {
            mHolder.pagers.setCurrentItem(0);
        }

        // Clearing the old states forces refreshTableState to repaint every newly inflated cell.
        mTableStateList.clear();
        if (getExActivity().isActivity()) {
            refreshTableState(stateList);
        }
    }

    /**
     * 显示时过滤符合要求的桌位
     *
     * @param tables      指定桌台组的所有桌台
     * @param states      当前返回的所有的桌台状态
     * @param visitFilter 过滤条件
     */
    private List<DishTable> filterTable(List<DishTable> tables, List<TableState> states, String visitFilter, String status) {
        if (VisitCountEntity.all.equals(visitFilter)) { //全部
            if ("-1".equals(status)) {
                return tables;
            } else if ("1".equals(status)) {
                return getIdleTables(tables, states);
            } else {
                return getTablesByStatus(tables, states, status);
            }
        }

        Map<String, List<TableState>> groupByVisitMap = groupTableByVisitCount(states);
        List<DishTable> canShowList = new ArrayList<>();
        List<TableState> filterVisitList = groupByVisitMap.get(visitFilter);
        if (filterVisitList != null && !filterVisitList.isEmpty()) {
            return getTablesByStatus(tables, filterVisitList, status);
        }

        return canShowList;
    }

    /**
     * Keeps tables whose number appears among the states matching status, where "-1" matches every
     * state; tables with no state are dropped. The result keeps the order of tables.
     */
    private List<DishTable> getTablesByStatus(List<DishTable> tables, List<TableState> states, String status) {
        List<String> inStatusNo = new ArrayList<>();
        for (TableState state : states) {
            if ("-1".equals(status) || state.getZt().equals(status)) { //全部
                inStatusNo.add(state.getTh());
            }
        }

        List<DishTable> result = new ArrayList<>();
        for (DishTable table : tables) {
            if (inStatusNo.contains(table.getBh())) {
                result.add(table);
            }
        }
        return result;
    }


    /**
     * Idle is worked out by exclusion: a table is dropped only when a state with a status other
     * than "1" names it, so tables with no state at all are kept as idle.
     */
    private List<DishTable> getIdleTables(List<DishTable> tables, List<TableState> states) {
        List<String> busyTables = new ArrayList<>();
        for (TableState state : states) {
            if (!state.getZt().equals("1")) { //空闲桌
                //空闲桌为除了busyTables返回的餐台之外的所有桌
                busyTables.add(state.getTh());
            }
        }

        List<DishTable> result = new ArrayList<>();
        for (DishTable table : tables) {
            if (busyTables.contains(table.getBh())) {
                continue;
            }

            result.add(table);
        }
        return result;
    }

    /**
     * Buckets states by their OpenUser visit count: 1 goes to first, 2 to second, 3 or more to
     * thirdOrMore. States without an OpenUser or with a count below 1 fall in no bucket.
     */
    private Map<String, List<TableState>> groupTableByVisitCount(List<TableState> stateList) {
        Map<String, List<TableState>> map = new HashMap<>();
        if (stateList == null || stateList.isEmpty()) {
            return map;
        }

        for (TableState state : stateList) {
            OpenUser user = state.getOpenUser();
            if (user != null) {
                if (user.visit_count == 1) {
                    List<TableState> old = map.get(VisitCountEntity.first);
                    if (old == null) {
                        old = new ArrayList<>();
                    }
                    old.add(state);
                    map.put(VisitCountEntity.first, old);
                } else if (user.visit_count == 2) {
                    List<TableState> old = map.get(VisitCountEntity.second);
                    if (old == null) {
                        old = new ArrayList<>();
                    }
                    old.add(state);
                    map.put(VisitCountEntity.second, old);
                } else if (user.visit_count >= 3) {
                    List<TableState> old = map.get(VisitCountEntity.thirdOrMore);
                    if (old == null) {
                        old = new ArrayList<>();
                    }
                    old.add(state);
                    map.put(VisitCountEntity.thirdOrMore, old);
                }
            }
        }

        return map;
    }

    /**
     * Returns the pager's current page when the same group number is shown again, else 0; before
     * any group has loaded it is 0.
     */
    private int genSelectIndex(TableGroup tableGroup) {
        int pageIndex = 0;
        if (mTableGroup != null) {
            if (mTableGroup.getBh().equals(tableGroup.getBh())) {
                pageIndex = mHolder.pagers.getCurrentItem();
            } else {
                pageIndex = 0;
            }
        }

        return pageIndex;
    }

    /**
     * Serves the prebuilt page views from mListPager; instantiateItem returns the page view
     * itself, so identity is enough for isViewFromObject.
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

        /**
         * The size check covers the pager destroying a position after mListPager has been rebuilt
         * with fewer pages.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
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
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        return llp;
    }

    /**
     * Fills a page with pageVSize rows of pageHSize cells. Every grid slot gets a cell view so the
     * weights keep the grid even; slots beyond the page's tables are invisible and untagged, and
     * only tagged cells enter mTableViews for state painting.
     */
    private void fullPageDishTable(LinearLayout page, List<DishTable> tables, int pageHSize, int pageVSize) {
        // Rows from this index on are hidden; for example 3 tables on a 2x2 page give 3/2+1 = 2 so
        // both rows stay, while 1 table gives 1 and hides the second row.
        int rows = tables.size() / pageHSize + 1;
        for (int i = 0; i < pageVSize; i++) { //行
            LinearLayout item = (LinearLayout) View.inflate(
                    getExActivity(), R.layout.iorder_table_group_page_item, null);
            item.setLayoutParams(newLinearLayoutLayoutParams());

            for (int j = 0; j < pageHSize; j++) { //列
                int index = i * pageHSize + j;
                DishTable table = null;
                if (index < tables.size()) {
                    table = tables.get(index);
                }

                View entity = View.inflate(
                        getExActivity(), R.layout.iorder_table_group_page_entity, null);
                entity.setOnClickListener(mOnTableEntityClickListener);
                EntityHolder holder = ViewHolderUtils.initViewHolder(entity, EntityHolder.class);
                holder.entity_view = entity;
                holder.table = table;
                entity.setLayoutParams(newLinearLayoutLayoutParams());
                ViewUtils.setVisibility(holder.name, View.VISIBLE);
                String tableName;
                if (table == null) {
                    tableName = "";
                } else {
                    tableName = table.getMc();
                }
                holder.name.setText(tableName);
                item.addView(entity);

                if (table == null) {
                    entity.setVisibility(View.INVISIBLE);
                } else {
                    entity.setTag(holder);
                    mTableViews.add(entity);
                }
            }

            if (i >= rows) {
                item.setVisibility(View.INVISIBLE);
            }

            page.addView(item);
        }
    }

    /**
     * table stays null for padding cells, which never get this holder as their tag.
     */
    public static class EntityHolder implements ViewHolder {
        private View container;

        private TextView tv_rs;//就餐人数

        private View entity_view;

        private View fav_mark_current_table;    //当前选中的餐台mark

        private DishTable table;

        private TextView left_top;

        private TextView left_bottom;

        private TextView right_top;

        private TextView right_bottom;

        private View btn;

        private TextView name;

        private View selected_mark;

        private TextView tv_state;

        private View rl_member_info;

        private TextView tv_member_info;

        private View pre_order_tip_mark;

        private TextView tv_master_table; //主台
    }

    /**
     * Duplicates are ignored; the repaint uses the last state list so the mark appears without a
     * new query.
     */
    public void markSelectedTable(DishTable table) {
        if (!selected.contains(table)) {
            selected.add(table);
            refreshTableState(mCurrentTableState);
        }
    }

    public void markUnSelectedTable(DishTable table) {
        if (selected.contains(table)) {
            selected.remove(table);
            refreshTableState(mCurrentTableState);
        }
    }

    /**
     * Repaints pre-order marks from the stored states; does nothing before the first successful
     * refresh.
     */
    public void refreshForPreOrder() {
        if (mCurrentTableState != null && mCurrentTableState.size() > 0) {
            refreshTableState(mCurrentTableState);
        }
    }

    /**
     * An empty keyword restores the list and page from before the search, if a search ran.
     * Otherwise all-groups data is loaded when absent or older than 180 seconds, and
     * readySearchData calls back in. Fresh data is matched on number, name, full pinyin or pinyin
     * initials, and shown from page 0 with the all-groups states.
     */
    public void searchByKeyword(String keyword) {
        if (StringUtil.isEmpty(keyword)) {
            if (mBeforeSearchTables == null) {
                return;
            }

            mDishTables = mBeforeSearchTables;
            onDishTablesChanged(mBeforeSelectIndex, mCurrentTableState);
            return;
        }


        if (mAllDishTables == null) {
            readySearchData(keyword);
        } else {
            if (System.currentTimeMillis() - mAllTableStateLastQueryTime > 180 * 1000) { //超过三分钟
                readySearchData(keyword);
            } else {
                ArrayList<DishTable> searchResult = new ArrayList<>();
                for (DishTable table : mAllDishTables) {
                    if (table.BH != null && table.BH.contains(keyword)) {
                        searchResult.add(table);
                        continue;
                    }

                    if (table.MC != null && table.MC.contains(keyword)) {
                        searchResult.add(table);
                        continue;
                    }

                    if (PinyinUtil.contains(table.MC_PY_FULL, keyword)) {
                        searchResult.add(table);
                        continue;
                    }

                    if (PinyinUtil.contains(table.MC_PY_INITIAL, keyword)) {
                        searchResult.add(table);
                        continue;
                    }
                }

                mSearchTables.clear();
                mSearchTables.addAll(searchResult);
                // The pre-search list and page are saved only on the first search; later searches
                // already show mSearchTables and must not overwrite the saved list with it.
                if (mDishTables != mSearchTables) {
                    mBeforeSelectIndex = genSelectIndex(mTableGroup);
                    mBeforeSearchTables = mDishTables;
                    mDishTables = mSearchTables;
                }
                onDishTablesChanged(0, mAllTableState);
            }
        }
    }

    /**
     * Queries states with an empty group number, loads all tables once, stamps the cache and
     * repeats the search, which now finds fresh data and filters. Errors only show a toast.
     */
    private void readySearchData(final String keyword) {
        loadAndRefreshTableStatus("", new FindGroupTableStateCallback() {
            @Override
            public void onFind(List<TableState> list) {
                if (mAllDishTables == null) {
                    mAllDishTables = DishTableListHandler.readByGroupNumber("");
                }
                onLoadAllTableState(list);
                searchByKeyword(keyword);
            }

            @Override
            public void onError(String msg) {
                AlertUtil.toast(msg);
            }
        });
    }

    /**
     * The timestamp is what searchByKeyword compares against its 180 second limit.
     */
    private void onLoadAllTableState(List<TableState> list) {
        mAllTableState = list;
        mAllTableStateLastQueryTime = System.currentTimeMillis();
    }
}
