/*
 * Lists pending pre-orders fetched through PreOrderChecker, shows one pre-order's dishes and
 * customer details, and either turns it into dishes on a table's bill or voids it. Control runs
 * from execute (fetch, then a picker dialog) to onPreOrderSelected (detail dialog), then to
 * submitPreOrder, which finds a table and checks its state in onReadDishTableAndState. After that,
 * checkBillAndOpenTableOrIntoBill reuses or opens a bill before handlePreOrder or
 * handleOpenBillInfo move dishes onto it. Voiding goes through destroy and deletePreOrder. Two
 * static caches, for table names and cancel reasons, are filled lazily and shared by all calls.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.bean.KeyCharSequence;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.InnerMethodUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.CancelPreOrderReason;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.OpenUser;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.PreOrder;
import com.telnevex.iorder.dto.PreOrderDetail;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.PreBill;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.BillInfoActivity;
import com.telnevex.iorder.ui.MainActivity;
import com.telnevex.iorder.ui.SendTakeDishListActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.UtilCheckAndSelectBillInfo;
import com.telnevex.iorder.ui.UtilOpenDishTable;
import com.telnevex.iorder.ui.UtilTableState;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

/**
 * 用来接受各种预点单
 */
public class PreBookTicketHandler {

    /**
     * Entry point: queries pre-orders off the UI thread behind a progress dialog, then alerts if
     * there are none or opens a picker listing them; picking one leads on to onPreOrderSelected.
     */
    public static void execute(final ExActivity activity) {

        new AsyncTask<Void, Void, List<PreOrder>>() {

            // Created in onPreExecute and cancelled in onPostExecute, so the spinner covers the
            // whole background query.
            AbProgressDialog progressBar;

            protected void onPreExecute() {
                progressBar = AbProgressDialog.show(activity, null, "查询中...");
            }

            @Override
            protected List<PreOrder> doInBackground(Void... voids) {
                // Runs on the worker thread; the returned list is handed unchanged to
                // onPostExecute on the UI thread.
                return PreOrderChecker.getInstance(activity).getPreOrderList();
            }

            @Override
            protected void onPostExecute(List<PreOrder> preOrders) {
                progressBar.cancel();

                // An empty result ends the flow with an alert; otherwise the list goes on to build
                // the picker.
                if (!preOrders.isEmpty()) {
                    onGetPreOrderList(preOrders);
                } else {
                    AlertUtil.alert(activity, "没有新的预点单");
                }
                super.onPostExecute(preOrders);
            }

            // Checks the list again for null or empty before building the picker dialog through
            // InnerMethodUtil.
            private void onGetPreOrderList(final List<PreOrder> list) {
                if (list == null || list.size() == 0) {
                    AlertUtil.alert(activity, "没有找到预点单.");
                } else {
                    InnerMethodUtil.execute(new InnerMethodUtil.Callback<Object, Object>() {
                        @Override
                        public Object callback(Object... tags) {
                            run();
                            return null;
                        }

                        // Builds a non-cancelable list dialog whose rows come from the adapter
                        // below; clicking a row opens that pre-order's detail dialog, and the
                        // confirm button only marks the dialog closable.
                        private void run() {
                            //不能点空白取消对话框,避免点错了,漏接
                            AlertDialog.createBuilder(activity)
                                    .setTitle("预点单列表")
                                    .setAdapter(new BaseAdapter() {
                                        // Holds the same list the click listener indexes, so a
                                        // row's position and the "which" passed to onClick refer
                                        // to the same PreOrder.
                                        List<PreOrder> mList = list;

                                        @Override
                                        public int getCount() {
                                            return mList.size();
                                        }

                                        @Override
                                        public PreOrder getItem(int position) {
                                            return mList.get(position);
                                        }

                                        @Override
                                        public long getItemId(int position) {
                                            return position;
                                        }

                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            EntityHolder holder;
                                            // Standard row recycling: a new row is inflated and
                                            // its holder stored as the tag, while a reused row
                                            // reads its holder back from the tag.
                                            if (convertView == null) {
                                                convertView = View.inflate(activity, R.layout.iorder_pre_order_item, null);
                                                holder = ViewHolderUtils.initViewHolder(convertView, EntityHolder.class);
                                                convertView.setTag(holder);
                                            } else {
                                                holder = (EntityHolder) convertView.getTag();
                                            }
                                            PreOrder item = getItem(position);
                                            StringBuilder sb = new StringBuilder();
                                            if (StringUtil.isNotEmpty(item.Contact)) {
                                                sb.append("联系人:");
                                                sb.append(item.Contact);
                                                sb.append("   ");
                                            }
                                            if (StringUtil.isNotEmpty(item.Mobile)) {
                                                sb.append("电话:");
                                                sb.append(item.Mobile);
                                            }
                                            // Contact and phone are joined into one line and the
                                            // row is hidden when both are empty. For example,
                                            // Contact "Li" with no Mobile gives "联系人:Li   ", which
                                            // still shows because the trimmed text is not empty.
                                            if (sb.toString().trim().length() > 0) {
                                                holder.contact_info.setText(sb.toString());
                                                ViewUtils.setVisibility(holder.contact_info, View.VISIBLE);
                                            } else {
                                                ViewUtils.setVisibility(holder.contact_info, View.GONE);
                                            }
                                            // With a table number the row shows the cached table
                                            // name (or the number itself if no name is found);
                                            // without one it shows the "table to be chosen" label.
                                            if (StringUtil.isNotEmpty(item.TableNO)) {
                                                holder.table_no.setText("台名：" + getTableName(item.TableNO));
                                                ViewUtils.setVisibility(holder.table_no, View.VISIBLE);
                                            } else {
                                                holder.table_no.setText("待选台");
                                            }

                                            // A missing Source still shows the row, with an
                                            // "unknown" label, so every card has a source line.
                                            if (item.Source != null) {
                                                holder.source.setText("来源：" + item.getSourceLabel());
                                                ViewUtils.setVisibility(holder.source, View.VISIBLE);
                                            } else {
                                                holder.source.setText("来源：未知");
                                                ViewUtils.setVisibility(holder.source, View.VISIBLE);
                                            }

                                            // The ticket number shown is the pre-order's _ID, the
                                            // same id later sent when voiding.
                                            holder.ticket_no.setText("单号：" + item._ID);
                                            holder.create_time.setText("预点时间：" + item.CreateTime);
                                            return convertView;
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Marks the picker closable, then opens the chosen
                                            // pre-order's detail dialog on top of it.
                                            DialogUtils.MakeCanCancelDialog(dialog);
                                            PreOrder preOrder = list.get(which);
                                            onPreOrderSelected(activity, preOrder);
                                        }
                                    })
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The only button; it just allows the non-cancelable
                                            // picker to close.
                                            DialogUtils.MakeCanCancelDialog(dialogInterface);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });

                }
            }

        }.execute();
    }


    /**
     * Cache from table number (BH) to table name (MC). It is shared across all dialogs for the
     * life of the class, and it also stores empty lookups.
     */
    private static HashMap<String, String> mTableNameMap = new HashMap<String, String>();

    /**
     * Looks the name up in the cache first and queries DishTable only on a miss. An empty or
     * missing name falls back to the raw number, so "A01" with no MC row displays as "A01".
     */
    private static String getTableName(String tableNO) {
        String tableName = mTableNameMap.get(tableNO);
        if (tableName == null) {
            // Runs a synchronous database query on whatever thread calls this, which here is
            // adapter getView and dialog setup.
            Cursor cursor = DBInterface.rawQuery("SELECT MC FROM DishTable where BH=?", tableNO);
            tableName = DBInterface.cursorToString(cursor);
            mTableNameMap.put(tableNO, tableName);
        }
        // This check runs after caching, so an empty result is stored and the number is returned
        // again on every later call without a new query.
        if (StringUtil.isEmpty(tableName)) {
            return tableNO;
        }
        return tableName;
    }


    /**
     * Row views for one pre-order in the picker, filled by ViewHolderUtils.initViewHolder from the
     * inflated iorder_pre_order_item layout.
     */
    public static class EntityHolder implements ViewHolder {
        public TextView ticket_no;
        public TextView create_time;
        public TextView contact_info;
        public TextView table_no;
        public TextView source;
    }

    /**
     * Resolves the bill for the chosen table and then runs one shared callback. If
     * UtilCheckAndSelectBillInfo reports no bill, the table is opened first and the new bill comes
     * back through the callback; otherwise the existing BillInfo is converted to an OpenBillInfo
     * and passed in directly.
     */
    private static void checkBillAndOpenTableOrIntoBill(final ExActivity activity,
                                                        final PreBill preBill,
                                                        final List<PreOrderDetail> list,
                                                        final DishTable table, final boolean modify) {
        // Records the bill's table as the current table, then branches on the runtime type of
        // preBill: a PreOrder adds its details, an OpenBillInfo moves its dishes, and any other
        // PreBill type is ignored.
        UtilCallback<OpenBillInfo> callback = new UtilCallback<OpenBillInfo>() {
            @Override
            public void callback(OpenBillInfo billInfo) {
                // The activity may have closed while the table or bill step was in progress, so no
                // UI is touched after that.
                if (activity.isFinishing()) {
                    return;
                }
                MainActivity.setCurrentTableNo(billInfo.getTableNO());
                if (preBill instanceof PreOrder) {
                    handlePreOrder(activity, billInfo, (PreOrder) preBill, list, modify);
                } else if (preBill instanceof OpenBillInfo) {
                    handleOpenBillInfo(activity, billInfo, (OpenBillInfo) preBill);
                }
            }
        };
        // Passes table BH and MC so the bill lookup and any table opening refer to the table
        // chosen or found earlier.
        UtilCheckAndSelectBillInfo.execute(activity, null,
                table.getBh(), table.getMc(), new UtilCheckAndSelectBillInfo.Callback() {
                    @Override
                    public void onSelect(ExActivity activity, Session session, String tableNO, String tableMc, BillInfo bill) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        // A null bill means the table has no bill to reuse, so UtilOpenDishTable
                        // opens it and delivers the new bill to the same callback.
                        if (bill == null) {
                            UtilOpenDishTable.open(activity,
                                    R.style.Theme_CPFF_Light_Dialog,
                                    null,
                                    null,
                                    table.getBh(),
                                    table.getMc(), true, callback);
                        } else {
                            // An existing bill is wrapped with this table's BH and MC so later
                            // steps see the same table number as the open-table path.
                            callback.callback(BillInfo.toOpenBillInfo(table.getBh(), table.getMc(), bill));
                        }
                    }
                });
    }

    /**
     * Moves the dishes recorded under preBillInfo's bill onto openBillInfo's bill, sends them with
     * the source bill's request text, and on success clears the source's selection and opens the
     * target bill.
     */
    private static void handleOpenBillInfo(final ExActivity activity, final OpenBillInfo openBillInfo, final OpenBillInfo preBillInfo) {
        // Reads the source dishes in ascending order, so they are re-added in the same order.
        List<TakeDishInfo> dishInfoList = TakeDishManager.getTakeDishInfoListAsc(preBillInfo.billNO);
        for (TakeDishInfo info : dishInfoList) {
            // Each copy is moved to the new bill and has its id and ExDishNO cleared, so addDish
            // stores it as a new entry rather than matching the source row.
            info.setBillNO(openBillInfo.getBillNO());
            info.nullId();
            info.setExDishNO(null);
            TakeDishManager.addDish(info);
        }
        // A null request becomes an empty string because the send call takes the text as given.
        String billRequest = preBillInfo.getZDYQ();
        if (billRequest == null) {
            billRequest = "";
        }
        SendTakeDishListActivity.sendOpenBillInfo(activity, billRequest, openBillInfo, new UtilCallback<String>() {
            @Override
            public void callback(String result) {
                if (activity.isFinishing()) {
                    return;
                }
                // Only a result starting with "success:" counts as sent; any other string is shown
                // to the user as the error message.
                if (result.startsWith("success:")) {

                    UtilClearSelectBillDish.execute(activity, preBillInfo);
                    BillInfoActivity.into(activity,
                            openBillInfo, false, "send_take_dish_list", true);
                } else {
                    activity.alert(result);
                }
            }
        });
    }

    /**
     * Shows the table-state problem, and the alert's "other table" button restarts table selection
     * with the same pre-order, details and modify flag.
     */
    private static void alertTableStateError(final ExActivity activity, final PreBill preBill, final List<PreOrderDetail> list, String msg, final boolean modify) {
        AlertUtil.alert(activity, "提示", msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectATableForPreOrder(activity, preBill, list, modify);
            }
        }, "其他餐台", true);
    }


    /**
     * Opens table selection with an empty intent. The returned intent must carry "dish_table" and
     * "table_state" parcelables, which are passed to the state check.
     */
    public static void selectATableForPreOrder(final ExActivity activity, final PreBill preBill, final List<PreOrderDetail> list, final boolean modify) {
        Intent intent = new Intent();
        SelectATableHandler.select(activity, intent, new UtilCallback<Intent>() {
            @Override
            public void callback(Intent intent) {
                // If either extra is missing it arrives as null; a null state is reported as an
                // invalid table state in onReadDishTableAndState.
                DishTable table = intent.getParcelableExtra("dish_table");
                TableState state = intent.getParcelableExtra("table_state");
                onReadDishTableAndState(activity, preBill, list, table, state, modify);
            }
        });
    }

    /**
     * Gatekeeper on table status. A null state, code "0" (damaged) or code "2" (reserved) shows an
     * alert that offers another table. Codes "1", "3", "4" and any other value all go on to find
     * or open the bill.
     */
    public static void onReadDishTableAndState(final ExActivity activity, final PreBill preBill, List<PreOrderDetail> list, final DishTable table, TableState state, final boolean modify) {

        // Checked first, so the string comparisons below never run on a null state.
        if (state == null) {
            alertTableStateError(activity, preBill, list, "不正确的餐台状态", modify);
        } else if ("0".equals(state.getZt())) {
            alertTableStateError(activity, preBill, list, "餐台已损坏", modify);
        } else if ("2".equals(state.getZt())) {
            alertTableStateError(activity, preBill, list, "餐台已经被预订", modify);
        } else if ("3".equals(state.getZt())) {
            checkBillAndOpenTableOrIntoBill(activity, preBill, list, table, modify);
        } else if ("1".equals(state.getZt())) {
            checkBillAndOpenTableOrIntoBill(activity, preBill, list, table, modify);
        } else if ("4".equals(state.getZt())) {
            checkBillAndOpenTableOrIntoBill(activity, preBill, list, table, modify);
        } else {
            checkBillAndOpenTableOrIntoBill(activity, preBill, list, table, modify);
        }

    }


    /**
     * Shows the detail dialog without an open bill, so the negative button voids the pre-order
     * directly.
     */
    public static void onPreOrderSelected(ExActivity activity, PreOrder preOrder) {
        onPreOrderSelected(activity, preOrder, null);
    }

    /**
     * Builds the detail dialog: header with table, time, order number, customer and visit info; a
     * dish list; and a total line. "下单" submits straight away and "修改" submits for editing. The
     * negative button voids the order, or opens a menu when openBillInfo is given.
     */
    public static void onPreOrderSelected(final ExActivity activity, final PreOrder preOrder, OpenBillInfo openBillInfo) {
        // The detail list is read once here and shared by the adapter and both submit buttons, so
        // what is shown is what gets submitted.
        final List<PreOrderDetail> list = preOrder.getPreOrderDetailList(activity);
        View view = View.inflate(activity, R.layout.iorder_preorder_detail_dialog, null);
        ListView listView = view.findViewById(R.id.lv_list);
        TextView xjTextView = view.findViewById(R.id.tv_xj);
        TextView closeBtn = view.findViewById(R.id.tv_close);
        TextView mTitle = view.findViewById(R.id.tv_title);
        TextView tvTableNo = view.findViewById(R.id.tv_table_no);
        TextView tvTime = view.findViewById(R.id.tv_time);
        TextView tvContactInfo = view.findViewById(R.id.tv_contact_info);
        TextView tvOrderNumber = view.findViewById(R.id.tv_order_number);
        TextView tvVisitCount = view.findViewById(R.id.tv_visit_count);

        // Same rule as the picker rows: no table number shows the "to be chosen" label, otherwise
        // the cached name or the number.
        if (StringUtil.isEmpty(preOrder.TableNO)) {
            tvTableNo.setText("待选台");
        } else {
            tvTableNo.setText("桌台：" + getTableName(preOrder.TableNO));
        }
        tvOrderNumber.setText(preOrder._ID);
        tvTime.setText(preOrder.CreateTime);
        // Customer and visit lines are shown only when the pre-order has an OpenUser; otherwise
        // both are hidden.
        OpenUser openUser = preOrder.getOpenUser(activity);
        if (openUser != null) {
            tvContactInfo.setVisibility(View.VISIBLE);
            tvVisitCount.setVisibility(View.VISIBLE);
            StringBuilder conInfoSb = new StringBuilder();
            if (StringUtil.isNotEmpty(openUser.open_user_name)) {
                conInfoSb.append("联系人:");
                conInfoSb.append(openUser.open_user_name);
            }
            if (StringUtil.isNotEmpty(preOrder.Mobile)) {
                conInfoSb.append(" | ");
                conInfoSb.append(preOrder.Mobile);
            }
            tvContactInfo.setText(conInfoSb);

            StringBuilder visitInfoSb = new StringBuilder();
            Integer visitCount = openUser.getVisitCount();

            if (visitCount != null) {
                // A visit count of 1 reads as a new guest; any other count reads as "第N次", so 3
                // gives "第3次".
                if (visitCount == 1) {
                    visitInfoSb.append("新客");
                } else {
                    visitInfoSb.append("第");
                    visitInfoSb.append(visitCount);
                    visitInfoSb.append("次");
                }
            }
            Long previousTime = openUser.getPreviousVisitTime();
            Long lastVisitTime = openUser.getLastVisitTime();

            // The gap uses whole hours and whole days, truncated. For example, 90,000,000 ms is 25
            // hours, which is day 1, giving ",距上次1天"; 18,000,000 ms is 5 hours and day 0, giving
            // ",距上次5小时".
            if (previousTime != null && lastVisitTime != null) {
                Long difTime = lastVisitTime - previousTime;
                int hour = (int) (difTime / (1000 * 60 * 60));
                int day = hour / 24;
                visitInfoSb.append(",距上次");
                if (day > 0) {
                    visitInfoSb.append(day);
                    visitInfoSb.append("天");
                } else {
                    visitInfoSb.append(hour);
                    visitInfoSb.append("小时");
                }
            }
            tvVisitCount.setText(visitInfoSb.toString());
        } else {
            tvContactInfo.setVisibility(View.GONE);
            tvVisitCount.setVisibility(View.GONE);
        }
        // Payment status is appended to the title in brackets only when present, giving for
        // example "预点单菜品列表(paid)".
        String payStatus;
        if (StringUtil.isEmpty(preOrder.pay_status)) {
            payStatus = "";
        } else {
            payStatus = "(" + preOrder.pay_status + ")";
        }

        mTitle.setText("预点单菜品列表" + payStatus);
        xjTextView.setText(getXiaoJi(activity, preOrder));
        // The dialog is non-cancelable, and every closing path calls MakeCanCancelDialog before
        // cancel. Order and modify share submitPreOrder and differ only in the modify flag, which
        // later decides between sending immediately and opening the edit screen.
        final AlertDialog dialog = AlertDialog.createBuilder(activity)
                .setView(view)
                .setButtonTextSize(16)
                .setPositiveButton("下单", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                        submitPreOrder(preOrder, activity, list, false);
                    }
                })
                .setNeutralButton("修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                        submitPreOrder(preOrder, activity, list, true);
                    }
                })
                .setNegativeButton(openBillInfo != null ? "更多" : "作废", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The builder hands back the AlertDialog itself, so it is cast to find the
                        // pressed button for anchoring the popup menu.
                        AlertDialog dialog = (AlertDialog) d;
                        if (openBillInfo != null) {
                            showMenuForOpenBillInfo(activity, dialog, which, openBillInfo, preOrder);
                        } else {
                            destroy(activity, preOrder);
                        }
                    }
                })
                .setCancelable(false)
                .create();

        // Read-only list of the pre-order's dishes; rows are recycled through PreOrderDishHolder
        // kept in the view tag.
        BaseAdapter adapter = new BaseAdapter() {
            List<PreOrderDetail> mList = list;

            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public PreOrderDetail getItem(int position) {
                return mList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PreOrderDishHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.iorder_pre_order_detail_item, null);
                    holder = ViewHolderUtils.initViewHolder(convertView, PreOrderDishHolder.class);
                    convertView.setTag(holder);
                } else {
                    holder = (PreOrderDishHolder) convertView.getTag();
                }
                PreOrderDetail item = getItem(position);
                holder.name.setText(item.Name);
                // Both remark views are reset first because recycled rows keep their previous
                // visibility. Then either the cook-way remark or the spacer is shown, never both.
                holder.remark_sp.setVisibility(View.GONE);
                holder.remark.setVisibility(View.GONE);
                if (StringUtil.isNotEmpty(item.cook_way)) {
                    holder.remark.setVisibility(View.VISIBLE);
                    holder.remark.setText(new TakeDishRemark(activity, item.cook_way));
                } else {
                    holder.remark_sp.setVisibility(View.VISIBLE);
                }
                // Quantity and price both carry the dish unit, so Amount 2 and Price 12.5 in "份"
                // render as "2份" and "￥12.5/份".
                holder.count_unit.setText(BigDecimalDisplay.toString(item.Amount) + item.DishUnit);
                holder.price.setText("￥" + BigDecimalDisplay.toString(item.Price) + "/" + item.DishUnit);
                return convertView;
            }
        };
        listView.setAdapter(adapter);


        // The custom close text closes the dialog the same way as the buttons do, without
        // submitting or voiding.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.MakeCanCancelDialog(dialog);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * With a table number on the pre-order, its current state is looked up and checked; without
     * one, the user picks a table first. Lookup errors are only shown, and the flow stops.
     */
    public static void submitPreOrder(PreOrder preOrder, final ExActivity activity, final List<PreOrderDetail> list, final boolean modify) {
        if (!StringUtil.isEmpty(preOrder.TableNO)) {
            UtilTableState.findTableSate(activity, preOrder.TableNO, new UtilTableState.FindTableStateCallback() {
                @Override
                public void onFind(DishTable table, TableState state) {
                    onReadDishTableAndState(activity, preOrder, list, table, state, modify);
                }

                @Override
                public void onError(String error) {
                    AlertUtil.alert(activity, error);
                }
            });
        } else {
            selectATableForPreOrder(activity, preOrder, list, modify);
        }
    }

    /**
     * Opens a popup under the pressed negative button with two choices: void the pre-order
     * (item_0) or go into the already open bill (item_1).
     */
    private static void showMenuForOpenBillInfo(final ExActivity activity, final AlertDialog dialog, int which, final OpenBillInfo openBillInfo, final PreOrder preOrder) {
        // Marks the dialog as not closable while the popup is up; the menu handler turns closing
        // back on before cancelling.
        DialogUtils.MakeNotCancelDialog(dialog);
        Button button = dialog.getButton(which);
        PopupMenu popup = new PopupMenu(activity, button);
        popup.getMenuInflater().inflate(R.menu.iorder_preorder_more, popup.getMenu());
        // Any menu choice closes the detail dialog first. An id other than the two handled ones
        // only closes it.
        popup.setOnMenuItemClickListener((MenuItem item) -> {
            DialogUtils.MakeCanCancelDialog(dialog);
            dialog.cancel();
            if (item.getItemId() == R.id.item_0) {
                destroy(activity, preOrder);
            } else if (item.getItemId() == R.id.item_1) {
                BillInfoActivity.into(activity, openBillInfo, false);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Lazily built cancel reasons shared by all void actions; once built it is reused, even when
     * it holds no entries.
     */
    private static KeyCharSequence[] mCancelReasonArrays;

    /**
     * Reads every CancelPreOrderReason row once and maps each to a KeyCharSequence keyed by code,
     * with the reason as its text. Three rows, for example, give an array of length 3 in read
     * order.
     */
    private static KeyCharSequence[] getmCancelReasonArrays() {
        if (mCancelReasonArrays == null) {
            List<CancelPreOrderReason> reason = DBInterface.readAll(CancelPreOrderReason.class);
            mCancelReasonArrays = new KeyCharSequence[reason.size()];
            int i = 0;
            for (CancelPreOrderReason rsn : reason) {
                mCancelReasonArrays[i++] = new KeyCharSequence(rsn.getCode(), rsn.getReason());
            }
        }
        return mCancelReasonArrays;
    }

    /**
     * Voids a pre-order: if any cancel reasons are configured the user must pick one; otherwise a
     * plain confirm dialog is shown and no reason is sent.
     */
    private static void destroy(final ExActivity activity, final PreOrder preOrder) {
        final KeyCharSequence[] cancelReasonArrays = getmCancelReasonArrays();
        if (cancelReasonArrays.length > 0) {
            AlertUtil.selectItem(activity, "请选择作废原因", cancelReasonArrays, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index from the selection dialog matches the array passed to it, so the
                    // reason text and its code come from the same entry.
                    String cancelReason = cancelReasonArrays[which].toString();
                    String cancelReasonType = cancelReasonArrays[which].getKey();
                    deletePreOrder(activity, preOrder, cancelReason, cancelReasonType);
                }
            });
        } else {
            AlertUtil.confirm(activity, "您确定要作废这个预点单吗？", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deletePreOrder(activity, preOrder, null, null);
                }
            });
        }
    }

    /**
     * Sends the void request off the UI thread. On success it shows the server's ResultMsg from
     * the XML head and tells MainActivity to refresh its pre-order state; on failure it shows the
     * HTTP error message.
     */
    private static void deletePreOrder(final ExActivity activity, final PreOrder preOrder, String cancelReason, String cancelReasonType) {
        new AsyncTask<Void, Void, HttpResult<String>>() {
            AbProgressDialog dialog;

            protected void onPreExecute() {
                dialog = AbProgressDialog.show(activity, null, "正在作废...");
            }


            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                // Reason and type are null when no cancel reasons exist, as passed from the
                // confirm branch of destroy.
                return HttpAccess.deletePreOrder(preOrder._ID, cancelReason, cancelReasonType);
            }


            protected void onPostExecute(HttpResult<String> result) {
                dialog.cancel();
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    AlertUtil.alert(activity, head.ResultMsg);
                    // The refresh runs only when the caller is still a live MainActivity; other
                    // activities just get the message.
                    if (activity != null && activity.isActivity()) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).onPreOrderChanged();
                        }
                    }
                } else {
                    AlertUtil.alert(activity, result.getMsg());
                }
            }
        }.execute();
    }


    /**
     * Adds each detail of the pre-order to the bill as a take-dish, then either opens the send
     * screen for editing (modify) or sends at once. A send that fails removes the dishes tagged
     * with this pre-order again.
     */
    public static void handlePreOrder(final ExActivity activity,
                                      final OpenBillInfo billInfo,
                                      final PreOrder preOrder,
                                      List<PreOrderDetail> list,
                                      boolean modify) {
        // Details already recorded in any bill are skipped and logged, so resubmitting the same
        // pre-order does not add its dishes twice.
        for (PreOrderDetail detail : list) {
            if (TakeDishManager.existPreOrderDetail(detail._ID)) {
                Log.e("PreBookTicketHandler",
                        "PreOrder[" + preOrder._ID + "] PreOrderDetail[" + detail._ID + "] is exist in bill[" + billInfo.getBillNO() + "].");
                continue;
            }
            // Looks the dish up by its number; details whose dish is not found add nothing.
            Dish dish = DishListDataHandler.findDishByBH(detail.DishID);
            if (dish != null) {
                // Builds the take-dish from the menu dish, then overrides count, price and name
                // with the pre-order's values, so the bill keeps the ordered price rather than the
                // current menu price.
                TakeDishInfo info = TakeDishInfo.convertFromDish(dish, billInfo.billNO, billInfo.getTableNO());
                info.setCount(detail.Amount);
                info.setPrice(detail.Price);
                info.setName(detail.Name);
                if (StringUtil.isNotEmpty(detail.cook_way)) {
                    info.setCookWay(detail.cook_way.trim());
                }
                info.setPreOrderID(preOrder._ID);
                info.setPreOrderDetailID(detail._ID);
                // Tags the dish with the pre-order and detail ids, which are later used by the
                // duplicate check above and by the removal after a failed send.
                info.setAssistRemark(String.valueOf(System.currentTimeMillis()));
                TakeDishManager.addDish(info);
            } else {
                // Missing dishes are reported with a long toast unless the number is a special
                // dish per Dish.isSpecDish, in which case they are dropped silently.
                if (!Dish.isSpecDish(detail.DishID)) {
                    Toast.makeText(ExApplication.get(), "没有找到菜品,编号[" + detail.DishID + "].", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Modify mode recomputes the bill's MD5 before opening the send screen so the user can
        // edit the dishes before sending.
        if (modify) {
            billInfo.createMD5();
            SendTakeDishListActivity.into(activity, billInfo);
        } else {
            // Direct mode sends with an empty request text, then opens the bill on success.
            SendTakeDishListActivity.sendOpenBillInfo(activity, "", billInfo, new UtilCallback<String>() {
                @Override
                public void callback(String result) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    // Same success test as the open-bill path: the result must start with
                    // "success:".
                    if (result.startsWith("success:")) {
                        BillInfoActivity.into(activity, billInfo, false, "send_take_dish_list", true);
                    } else {
                        // sending failed: take back the dishes added from this pre-order
                        List<TakeDishInfo> dishInfoList = TakeDishManager.getTakeDishInfoList(billInfo.billNO);
                        for (TakeDishInfo takeDishInfo : dishInfoList) {
                            if (preOrder._ID.equals(takeDishInfo.getPreOrderID())) {
                                TakeDishManager.removeDish(takeDishInfo);
                            }
                        }
                        activity.alert(result);
                    }

                }
            });
        }
    }


    /**
     * Builds the total line by summing Amount × Price and Amount over the details, which are read
     * again from the pre-order. For example, 2 × 10 and 1 × 5.5 give "共计：25.5元， 3份菜。", with
     * formatting done by BigDecimalDisplay.
     */
    private static String getXiaoJi(Activity activity, PreOrder order) {
        String pattern = "共计：%s元， %s份菜。";
        BigDecimal totalPrice = BigDecimal.ZERO;
        BigDecimal count = BigDecimal.ZERO;
        List<PreOrderDetail> preOrderDetailList = order.getPreOrderDetailList(activity);
        for (PreOrderDetail item : preOrderDetailList) {
            // BigDecimal arithmetic keeps exact money totals; a null Amount or Price on any detail
            // would throw here.
            totalPrice = totalPrice.add(item.Amount.multiply(item.Price));
            count = count.add(item.Amount);
        }
        return String.format(pattern,
                BigDecimalDisplay.toString(totalPrice),
                BigDecimalDisplay.toString(count));
    }

    /**
     * Row views for one dish in the detail dialog, filled by ViewHolderUtils.initViewHolder from
     * iorder_pre_order_detail_item.
     */
    public static class PreOrderDishHolder implements ViewHolder {
        public TextView name;
        public View remark_sp;
        public TextView remark;
        public TextView price;
        public TextView count_unit;
        public ImageView dish_image;
    }

}
