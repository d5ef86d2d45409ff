/*
 * Shows the reservation held on a dining table and lets staff mark it arrived, cancel it, or open
 * the table and go to ordering. The static into() fetches the reservation by table number in the
 * background and parses the XML reply. It hands the parsed info, the table and a listener to this
 * activity through forward params, then launches it. onCreate takes those params, fills the views
 * and the dish list, and asks for the table's bills to set the open-table label. Arrive and cancel
 * call the same server method with a flag, delete the table's OpenedTableSchedule row on success,
 * and notify the listener. Opening a table with no bill from here writes that row, which
 * hasSchedule() reads.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.OpenedTableSchedule;
import com.telnevex.iorder.db.ScheduledDish;
import com.telnevex.iorder.db.ScheduledInfo;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.jaeger.library.StatusBarUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Needs into() to have stored the forward params before launch; onCreate reads them and has no
 * other source for the reservation or table.
 */
public class PrebookInfoActivity extends ExActivity implements View.OnClickListener {

    private WmfTopBar mWmfTopBar;
    private Holder mHolder;
    private ScheduledInfo mScheduledInfo;
    /**
     * Starts as an empty list so the adapter's getCount() returns 0 when no reservation info
     * arrives. onCreate points it at the info's dishes otherwise, and the adapter reads whatever
     * list this field holds at call time.
     */
    private List<ScheduledDish> mScheduledDishList = new ArrayList<>();
    DishTable mDishTable;
    /**
     * The listener passed to into(). It gets onPrebookChanged() only after an arrive or cancel
     * succeeds and its dialog is dismissed, and may be null.
     */
    IntoListener mIntoListener;
    /**
     * Bills found for the table by checkBillInfo; null or empty means the table has none. Here it
     * only drives the open-table label.
     */
    private List<BillInfo> infos;

    //是否有预定
    public static boolean hasSchedule(String tableNo) {
        // True when at least one OpenedTableSchedule row exists for the table number; a null read
        // counts as no schedule. Rows are written by saveOpenedTableSchedule and deleted after
        // arrive or cancel succeeds.
        List<OpenedTableSchedule> list = DBInterface.readByWhere(OpenedTableSchedule.class, "tableNo = ?", tableNo);
        return list != null && !list.isEmpty();
    }

    /**
     * Every failure path calls onIntoFailure. A transport failure alerts the HTTP message, and a
     * failed XML head alerts ResultMsg. A reply that parses to null info calls onIntoFailure with
     * no alert. On success onIntoSuccess runs right after startActivity is requested.
     */
    public static void into(final ExActivity activity, final DishTable table, final IntoListener listener) {
        new AsyncTask<DishTable, Void, HttpResult<String>>() {
            @Override
            protected void onPreExecute() {
                activity.showProgressDialog("正在获取预订信息...");
            }

            @Override
            protected HttpResult<String> doInBackground(DishTable... params) {
                // Shadows the outer parameter but is the same object, since execute(table) passes
                // it in.
                DishTable table = params[0];
                return HttpAccess.getScheduled(table.getBh());
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                activity.closeProgressDialog();
                if (result.isSuccess()) {
                    // The same response text is parsed twice: first the head for the status, then
                    // the full reservation info.
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        ScheduledInfo info = ScheduledInfo.parse(result.getData());
                        if (info == null) {
                            listener.onIntoFailure();
                        } else {
                            // These three keys must match the takeForwardParams calls in onCreate.
                            // The listener travels this way because it is a live object, not an
                            // Intent extra.
                            activity.putForwardParams("scheduled_info", info);
                            activity.putForwardParams("scheduled_table", table);
                            activity.putForwardParams("scheduled_listener", listener);
                            Intent intent = new Intent();
                            intent.setClass(activity, PrebookInfoActivity.class);
                            activity.startActivity(intent);
                            ActivityAnimationSwitcherUtils.start(activity);
                            listener.onIntoSuccess();
                        }
                    } else {
                        activity.alert(head.ResultMsg);
                        listener.onIntoFailure();
                    }
                } else {
                    activity.alert(result.getMsg());
                    listener.onIntoFailure();
                }
            }
        }.execute(table);
    }

    @Override
    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        // Applies the translucent window decor before onCreate inflates the layout.
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_prebook_info);
        // Makes the status bar white with light mode, so its icons stay visible against the white
        // bar.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white),0);
        StatusBarUtil.setLightMode(this);
        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), "预订信息");
        mWmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThisActivity();
            }
        });

        mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);

        // The table has to be taken first because checkBillInfo needs its number.
        mDishTable = takeForwardParams("scheduled_table");

        checkBillInfo(mDishTable.getBh());

        mScheduledInfo = takeForwardParams("scheduled_info");
        mIntoListener = takeForwardParams("scheduled_listener");
        // Only replaces the dish list when info is present; otherwise the empty default stays.
        if (mScheduledInfo != null) {
            mScheduledDishList = mScheduledInfo.getDishes();
        }

        mHolder.ydr.setText(mScheduledInfo.getYDR());
        mHolder.dh.setText(mScheduledInfo.getDH());
        // For example, RS "8" and XS "2" show as "8人，共2席".
        mHolder.rs.setText(String.format("%s人，共%s席", mScheduledInfo.getRS(), mScheduledInfo.getXS()));
        mHolder.ydh.setText(mScheduledInfo.getYDH());
        mHolder.bz.setText(mScheduledInfo.getBZ());
        mHolder.ydct.setText(mScheduledInfo.getYdctListStr());
        mHolder.yddw.setText(mScheduledInfo.getDWMC());
        mHolder.bz.setText(mScheduledInfo.getBZ());
        mHolder.total_count_text.setText(String.format("共　：%s个菜", BigDecimalDisplay.toString(mScheduledInfo.getDishCount())));
        mHolder.total_price_text.setText(String.format("总计：%s元", BigDecimalDisplay.toString(mScheduledInfo.getTotalPrice())));

        // INVISIBLE keeps the row's space in the layout. The row is made visible only when YXY is
        // non-empty.
        mHolder.ll_yxy.setVisibility(View.INVISIBLE);
        if (StringUtil.isNotEmpty(mScheduledInfo.getYXY())) {
            mHolder.yxy.setText(mScheduledInfo.getYXY());
            mHolder.ll_yxy.setVisibility(View.VISIBLE);
        }

        mHolder.dd_yd_btn.setOnClickListener(this);
        mHolder.cancel_yd_btn.setOnClickListener(this);

        mHolder.list.setAdapter(new PrebookDishListAdapter());

        mHolder.ll_open_table.setOnClickListener(this);
    }

    /**
     * Sets the open-table button label from the bills returned for this table, whenever
     * UtilCheckBillInfo invokes the callback.
     */
    private void checkBillInfo(String tableNO) {
        final Session session = SessionHandler.readSession();
        UtilCheckBillInfo.check(this, session, tableNO, new UtilCallback<List<BillInfo>>() {
            @Override
            public void callback(List<BillInfo> retInfos) {
                infos = retInfos;
                // No bill gives "开台" (open table); any bill gives "点菜" (order dishes).
                if (infos == null || infos.isEmpty()) {
                    mHolder.tv_open_table.setText("开台");
                } else {
                    mHolder.tv_open_table.setText("点菜");
                }
            }
        });
    }

    /**
     * UtilCheckAndSelectBillInfo either reports that a new bill is needed (newBill), which opens
     * the table, or reports a selection (onSelect). A null selection opens the table and records
     * the reservation locally; a real bill opens BillInfoActivity.
     */
    private void checkBillAndOpenTableOrIntoBill(final DishTable table) {

        // This callback both handles the final result and is handed to openTable in the null case.
        // A local variable can't refer to itself in its own initializer, so getOpenTableCallback
        // returns this instead, and the open result comes back into this same method.
        final UtilCallback<OpenBillInfo> callback = new UtilCallback<OpenBillInfo>() {
            @Override
            public void callback(OpenBillInfo billInfo) {
                // Drops results that arrive after the activity started finishing, so no screen is
                // launched from a closing activity.
                if (isFinishing())
                    return;

                if (billInfo == null) {
                    openTable(table, getOpenTableCallback());
                    // Runs right after openTable is requested, not when the open completes.
                    saveOpenedTableSchedule(table);
                } else {
                    BillInfoActivity.into(getExActivity(), billInfo, false);
                }
            }

            private UtilCallback<OpenBillInfo> getOpenTableCallback() {
                return this;
            }
        };

        UtilCheckAndSelectBillInfo.execute(getExActivity(), null,
                table.getBh(), table.getMc(),
                new UtilCheckAndSelectBillInfo.Callback() {
                    @Override
                    public void newBill(ExActivity activity, Session session, String tableNO, String billNo) {
                        // This path opens the table without writing an OpenedTableSchedule row.
                        openTable(table, callback);
                    }

                    @Override
                    public void onSelect(ExActivity activity, Session session, String tableNO, String tableMc, BillInfo bill) {
                        if (isFinishing())
                            return;

                        if (bill == null) {
                            callback.callback(null);
                        } else {
                            // Wraps the chosen bill together with the table number and name as an
                            // OpenBillInfo.
                            callback.callback(BillInfo.toOpenBillInfo(table.getBh(), table.getMc(), bill));
                        }
                    }
                });
    }

    /**
     * Deletes before saving, so each call leaves a single row for this table that holds the
     * reservation's YDR, DH and YDH.
     */
    private void saveOpenedTableSchedule(DishTable table) {
        String tableNo = table.getBh();

        OpenedTableSchedule schedule = new OpenedTableSchedule(tableNo, mScheduledInfo.YDR, mScheduledInfo.DH, mScheduledInfo.YDH);
        DBInterface.deleteByWhere(OpenedTableSchedule.class, "tableNo = ?", tableNo);
        DBInterface.saveOrUpdate(schedule);
    }

    final void deleteOpenedTableSchedule(String tableNo) {
        DBInterface.deleteByWhere(OpenedTableSchedule.class, "tableNo = ?", tableNo);
    }

    public void openTable(DishTable table, UtilCallback<OpenBillInfo> callback) {
        // With auto-open enabled or on a direct-dish table, no open dialog is shown. A local bill
        // with a mock number goes straight to dish selection, and the callback is never invoked on
        // this path.
        if (ParamSettingFragment.quickDishIsAutoOpenTable() || table.isDirectDishTable()) {
            final OpenBillInfo billInfo = OpenBillInfo.create(table.getBh(), table.getMc(), "", null, null, null, "");
            billInfo.generateMockBillNumber();
            SelectBillDishActivity.into(getExActivity(), billInfo, false);
            return;
        }

        // Otherwise an open dialog titled with the table name plus "开台" is shown, and its result
        // is delivered to callback.
        UtilOpenDishTable.open(getExActivity(),
                R.style.Theme_CPFF_Light_Dialog,
                table.getMc() + "开台", null,
                table.getBh(), table.getMc(), true, callback);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dd_yd_btn) {
            onArrivePrebookBtnClicked();
        } else if (v.getId() == R.id.cancel_yd_btn) {
            onCancelPrebookBtnClicked();
        } else if (v.getId() == R.id.ll_open_table) {
            openTableOrTakeDish();
        }
    }

    private void openTableOrTakeDish() {
        checkBillAndOpenTableOrIntoBill(mDishTable);
    }

    private void finishThisActivity() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    /**
     * Asks for confirmation first, then calls scheduledArrive with true. The arrive button passes
     * false, and both share the same result handling.
     */
    private void onCancelPrebookBtnClicked() {
        alert("确定要取消预订吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Integer, Void, HttpResult<String>>() {

                    @Override
                    protected void onPreExecute() {
                        showProgressDialog("提交中...");
                    }

                    @Override
                    protected HttpResult<String> doInBackground(Integer... params) {
                        return HttpAccess.scheduledArrive(mDishTable.getBh(), true);
                    }

                    @Override
                    protected void onPostExecute(HttpResult<String> result) {
                        closeProgressDialog();
                        if (result.isSuccess()) {
                            XMLHead head = XMLHead.parse(result.getData());
                            if (head.isSuccess()) {
                                // The local row is deleted before the alert, so hasSchedule turns
                                // false even if the dialog is never dismissed.
                                deleteOpenedTableSchedule(mDishTable.getBh());
                                alert(head.ResultMsg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sets the static flag that TableGroupFragment reads to
                                        // refresh table status, finishes this screen, and only
                                        // then notifies the listener.
                                        TableGroupFragment.mRefreshTableStatus = true;
                                        ActivityAnimationSwitcherUtils.finish(getExActivity());
                                        if (mIntoListener != null) {
                                            mIntoListener.onPrebookChanged();
                                        }
                                    }
                                });
                            } else {
                                alert(head.ResultMsg);
                            }
                        } else {
                            alert(result.getMsg());
                        }
                    }
                }.execute(0);
            }
        }, true);
    }

    private void onArrivePrebookBtnClicked() {
        // The prompt names the person from YDR. Confirming calls scheduledArrive with false and
        // then follows the same success path as cancel.
        alert("确定为预订人：" + mScheduledInfo.getYDR() + " 开台并将预订菜品转入正式点菜吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Integer, Void, HttpResult<String>>() {

                    @Override
                    protected void onPreExecute() {
                        showProgressDialog("提交中...");
                    }

                    @Override
                    protected HttpResult<String> doInBackground(Integer... params) {
                        return HttpAccess.scheduledArrive(mDishTable.getBh(), false);
                    }

                    @Override
                    protected void onPostExecute(HttpResult<String> result) {
                        closeProgressDialog();
                        if (result.isSuccess()) {
                            XMLHead head = XMLHead.parse(result.getData());
                            if (head.isSuccess()) {
                                deleteOpenedTableSchedule(mDishTable.getBh());
                                alert(head.ResultMsg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TableGroupFragment.mRefreshTableStatus = true;
                                        ActivityAnimationSwitcherUtils.finish(getExActivity());
                                        if (mIntoListener != null) {
                                            mIntoListener.onPrebookChanged();
                                        }
                                    }
                                });
                            } else {
                                alert(head.ResultMsg);
                            }
                        } else {
                            alert(result.getMsg());
                        }
                    }
                }.execute(0);
            }
        }, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back uses the same animated finish as the top-bar button. Returning true consumes the
        // key, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityAnimationSwitcherUtils.finish(getExActivity());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Filled from the window's decor view by ViewHolderUtils in onCreate.
     */
    public static class Holder implements ViewHolder {
        private TextView ydr;
        private TextView dh;
        private TextView rs;
        private TextView ydh;
        private TextView bz;
        private TextView ydct;
        private TextView yddw;
        private TextView yxy;
        private TextView total_count_text;
        private TextView total_price_text;
        private ListView list;
        private View bottom_bar_container;
        private View bottom_bar;
        private View dd_yd_btn;
        private View cancel_yd_btn;
        private View ll_open_table;
        private View ll_yxy;
        private TextView tv_open_table;
    }

    /**
     * Reads mScheduledDishList on every call, so the rows show whatever list the field holds when
     * the list view asks.
     */
    public class PrebookDishListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mScheduledDishList.size();
        }

        @Override
        public ScheduledDish getItem(int position) {
            return mScheduledDishList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntityHolder holder;
            // Inflates and binds a row only when no recycled view is given; reused rows get their
            // holder back from the view tag.
            if (convertView == null) {
                convertView = View.inflate(getExActivity(), R.layout.iorder_prebook_dish_entity, null);
                holder = ViewHolderUtils.initViewHolder(convertView, EntityHolder.class);
                convertView.setTag(holder);
            } else {
                holder = (EntityHolder) convertView.getTag();
            }

            holder.position = position;

            ScheduledDish dish = getItem(position);
            holder.title.setText(dish.getMC());
            // The price is left blank unless JE is above zero. For example, 0 shows nothing, while
            // 12.5 shows its BigDecimalDisplay form.
            if (dish.getJE().compareTo(BigDecimal.ZERO) > 0) {
                holder.price.setText(BigDecimalDisplay.toString(dish.getJE()));
            } else {
                holder.price.setText("");
            }
            // Quantity and unit are joined with no space; SL 2 with DW "份" shows "2份".
            holder.count.setText(String.format("%s%s", BigDecimalDisplay.toString(dish.getSL()), dish.getDW()));

            return convertView;
        }
    }

    public static class EntityHolder implements ViewHolder {
        public TextView title;
        public TextView price;
        public TextView count;
        public int position;
    }

    /**
     * Callbacks for into(): onIntoSuccess or onIntoFailure once per fetch, and onPrebookChanged
     * after a successful arrive or cancel.
     */
    public interface IntoListener {
        void onIntoSuccess();

        void onIntoFailure();

        void onPrebookChanged();
    }
}
