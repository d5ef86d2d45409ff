/*
 * Shows a user's settlement totals and lets them drill into their settled bills and reverse a
 * checkout. execute reads the session user to build a title, fetches clearing-account totals in
 * the background, and shows them in an alert whose callback opens the settled-bill list. Each step
 * (totals, bill list, one bill's dishes, cancel checkout) is its own AsyncTask. Each task shows a
 * progress dialog before the request, parses the XML reply in onPostExecute, and then opens the
 * next dialog or shows an error. A Boolean callback is passed from the bill list down to
 * cancelCheckout, so a successful reversal can make the list dialog cancellable again and close
 * it.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.content.DialogInterface;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.ClearingAccount;
import com.telnevex.iorder.db.PayedBill;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.adapter.BillDishListAdapter;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.List;

public class IOrderSoldStatusHandler {
    /**
     * Entry point with the default title and button text. Its callback cancels the totals dialog
     * before loading the settled-bill list.
     */
    public static void execute(ExActivity activity) {
        Session session = SessionHandler.readSession();
        String usrName = "";
        // A missing session or a null user name falls back to an empty name rather than failing.
        if (session != null && session.getUsrName() != null) {
            usrName = session.getUsrName();
        }

        usrName = usrName.trim();

        // A blank name, including one that was only spaces before trim, gives just the suffix. For
        // a name "A", the title is "A的" followed by the suffix.
        execute(activity, (StringUtil.isEmpty(usrName) ? "" : (usrName + "的")) + "结算情况", "查看账单明细", dialog -> {
            dialog.cancel();

            onLookPayedBillListInfoClicked(activity);
        });
    }

    /**
     * @param callback    账单查看的回调
     */
    public static void execute(ExActivity activity, String title, String btnText, UtilCallback<DialogInterface> callback) {
        // Loads the clearing-account summary and shows it under the given title. One dialog
        // listener passes the dialog itself to callback, so the caller decides whether to cancel
        // it; the other only cancels.
        new AsyncTask<Void, Void, HttpResult<String>>() {

            AbProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                mProgressDialog = AbProgressDialog.show(activity, null, "获取中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                return HttpAccess.clearingAccountSummary();
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {

                // If the activity is finishing, no dialog is shown on it.
                if (activity.isFinishing()) return;

                onLoadAccountSoldStatus(result);
            }

            private void onLoadAccountSoldStatus(HttpResult<String> result) {
                // A transport failure and a server-side failure (head not successful) each end in
                // a plain alert with its own message.
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    // The progress dialog is cancelled only after the reply is parsed, and before
                    // any alert opens over it.
                    mProgressDialog.cancel();

                    if (head.isSuccess()) {

                        // Only the nodes under ClearingAccounts become rows.
                        List<ClearingAccount> list = XPathUtils.formatList(ClearingAccount.class, head.getBodyNodeList("ClearingAccounts"));

                        StringBuilder sb = new StringBuilder();

                        for (ClearingAccount account : list) {
                            // Each account becomes one line: its NAME, a full-width colon, then
                            // AMOUNT plus 元 inside a red font tag. Two accounts give two lines.
                            sb.append(account.NAME).append("：").append("<font color=\"red\" size=\"6\">").append(account.AMOUNT).append("元</font>").append("\n");
                        }

                        // trim drops the final newline added after the last account. An empty list
                        // gives empty content, and the dialog still opens.
                        String content = sb.toString().trim();

                        AlertUtil.showAlertDialog(activity, title, content, true, true, (dialog, which) -> callback.callback(dialog)
                                , btnText, (dialog, which) -> dialog.cancel());
                    } else {
                        AlertUtil.alert(activity, head.ResultMsg);
                    }

                } else {
                    mProgressDialog.cancel();
                    AlertUtil.alert(activity, result.getMsg());
                }
            }
        }.execute();
    }

    /**
     * Fetches the bills the current user has settled and lists them. It is reached only through
     * the totals dialog's callback.
     */
    private static void onLookPayedBillListInfoClicked(ExActivity activity) {
        new AsyncTask<Void, Void, HttpResult<String>>() {

            AbProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                mProgressDialog = AbProgressDialog.show(activity, null, "获取中...");
            }

            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                return HttpAccess.getMyShroffedBill();
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {

                // Skips all UI work once the activity is finishing.
                if (activity.isFinishing()) return;

                onLoadPayedBillList(result);
            }

            private void onLoadPayedBillList(HttpResult<String> result) {
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    mProgressDialog.cancel();

                    if (head.isSuccess()) {

                        // Unlike the summary, this reads every body node rather than a named
                        // section.
                        List<PayedBill> list = XPathUtils.formatList(PayedBill.class, head.getBodyNodeList());

                        // An empty list shows nothing after the progress dialog closes; no alert
                        // is raised.
                        if (list.size() > 0) {
                            showPayedBillListDialog(list);
                        }

                    } else {
                        AlertUtil.alert(activity, head.ResultMsg);
                    }

                } else {
                    mProgressDialog.cancel();
                    AlertUtil.alert(activity, result.getMsg());
                }
            }

            // Builds the bill-list dialog. Tapping a row loads that bill's dishes while this
            // dialog stays up underneath.
            private void showPayedBillListDialog(List<PayedBill> list) {
                AlertDialog.createBuilder(activity)
                        .setTitleDivider(0.6f, RUtils.getColor(R.color.gray0))
                        .setListViewDivider(0.6f, RUtils.getColor(R.color.gray00))
                        .setTitle("已结算账单列表")
                        .setAdapter(new BaseAdapter() {

                            // The adapter keeps the same list that the click handler indexes. A
                            // row's position and the click's which therefore refer to the same
                            // bill.
                            List<PayedBill> mList = list;

                            @Override
                            public int getCount() {
                                return mList.size();
                            }

                            @Override
                            public PayedBill getItem(int position) {
                                return mList.get(position);
                            }

                            @Override
                            public long getItemId(int position) {
                                // Positions serve as ids because the list is fixed for the
                                // dialog's lifetime.
                                return position;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {

                                PayedEntityHolder holder;
                                // Rows are recycled: a fresh row is inflated and its holder stored
                                // in the tag, and a reused row gets its holder back from the tag.
                                if (convertView == null) {
                                    convertView = View.inflate(activity, R.layout.iorder_look_payed_bill_item, null);
                                    holder = ViewHolderUtils.initViewHolder(convertView, PayedEntityHolder.class);
                                    convertView.setTag(holder);
                                } else {
                                    holder = (PayedEntityHolder) convertView.getTag();
                                }


                                PayedBill item = getItem(position);

                                holder.index.setText(item.JZDLSH);
                                holder.table_no.setText(item.TMC);
                                // An empty or null SSJE shows as "0" plus 元, never as a bare
                                // suffix.
                                holder.payed_price.setText((StringUtil.isEmpty(item.SSJE) ? "0" : item.SSJE) + "元");
                                holder.bill_no.setText("单号：" + item.BH);
                                holder.payed_time.setText(item.JZSJ);

                                return convertView;
                            }
                        }, (dialog, which) -> {

                            // Marked not cancellable before the detail load starts. It is switched
                            // back only by the neutral button or by a successful checkout
                            // reversal.
                            DialogUtils.MakeNotCancelDialog(dialog);

                            PayedBill bill = list.get(which);

                            onPayedBillClicked(bill, (cancelDialog) -> {
                                // A null or false result leaves the list dialog open and
                                // non-cancellable. Only true re-enables cancelling and closes it.
                                if (cancelDialog != null && cancelDialog) {
                                    DialogUtils.MakeCanCancelDialog(dialog);
                                    DialogUtils.cancel(dialog);
                                }
                            });

                        })
                        .setNeutralButton("取消", (dialog, which) -> DialogUtils.MakeCanCancelDialog(dialog))
                        .show();

            }

            // Loads one bill's dishes by its number BH. callback is forwarded unchanged to
            // cancelCheckout from the dishes dialog.
            private void onPayedBillClicked(PayedBill bill, UtilCallback<Boolean> callback) {
                new AsyncTask<Void, Void, HttpResult<String>>() {

                    AbProgressDialog mProgressDialog;

                    @Override
                    protected void onPreExecute() {
                        mProgressDialog = AbProgressDialog.show(activity, null, "获取中...");
                    }

                    @Override
                    protected HttpResult<String> doInBackground(Void... params) {
                        return HttpAccess.getBillDishes(bill.BH);
                    }

                    @Override
                    protected void onPostExecute(HttpResult<String> result) {

                        // A finishing activity gets no dishes dialog or alert.
                        if (activity.isFinishing()) return;

                        onLoadBillInfo(bill, result);
                    }

                    private void onLoadBillInfo(PayedBill bill, HttpResult<String> result) {

                        if (result.isSuccess()) {
                            XMLHead head = XMLHead.parse(result.getData());
                            mProgressDialog.cancel();

                            if (head.isSuccess()) {
                                // Dishes are not checked for emptiness, so a bill with no dishes
                                // still opens an empty dishes dialog.
                                List<BillDish> list = XPathUtils.formatList(BillDish.class, head.getBodyNodeList());

                                alertBillDishList(bill, list);

                            } else {
                                AlertUtil.alert(activity, head.ResultMsg);
                            }

                        } else {
                            mProgressDialog.cancel();
                            AlertUtil.alert(activity, result.getMsg());
                        }
                    }


                    // Dishes dialog titled with the bill number. Its positive button starts the
                    // checkout reversal for this bill, and the status-tip view is added below the
                    // list.
                    private void alertBillDishList(PayedBill bill, List<BillDish> list) {
                        AlertDialog.createBuilder(activity)
                                .setTitleDivider(0.6f, RUtils.getColor(R.color.gray0))
                                .setListViewDivider(0.6f, RUtils.getColor(R.color.gray00))
                                .setTitle(bill.BH + "菜品列表")
                                .setAdapter(new BillDishListAdapter(activity, list), (dialog, which) -> {
                                    // Tapping a dish only marks this dialog not cancellable;
                                    // nothing else happens.
                                    DialogUtils.MakeNotCancelDialog(dialog);
                                })
                                .setView(View.inflate(activity, R.layout.iorder_bill_info_list_item_status_tip, null))
                                .setPositiveButton("取消结账", (dialog, which) -> cancelCheckout(activity, bill.BH, callback))
                                .setNeutralButton("关闭", (dialog, which) -> DialogUtils.MakeCanCancelDialog(dialog))
                                .show();

                    }

                }.execute();
            }

        }.execute();
    }

    /**
     * Asks the server to reverse the checkout of bill bh. It reports only success, by calling
     * callback with true. Every failure path ends in a toast and never invokes callback.
     */
    static void cancelCheckout(Activity activity, String bh, final UtilCallback<Boolean> callback) {
        new AsyncTask<Void, Void, HttpResult<String>>() {
            private AbProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                mProgressDialog = AbProgressDialog.show(activity, "", "正在取消账单...");
            }

            @Override
            protected HttpResult<String> doInBackground(Void... params) {
                return HttpAccess.cancelCheckout(bh);
            }

            @Override
            protected void onPostExecute(HttpResult<String> httpResult) {
                // Guarded because onPreExecute may not have set the dialog. It is closed before
                // any outcome is shown.
                if (mProgressDialog != null) mProgressDialog.cancel();
                if (httpResult.isSuccess()) {
                    String data = httpResult.getData();
                    // A successful request with an empty body is treated as a failure with a fixed
                    // message, not parsed.
                    if (StringUtil.isNotEmpty(data)) {
                        // Uses the V2 header format, unlike the loads above, which parse with
                        // XMLHead.
                        XMLHeadV2 result = XMLHeadV2.parse(data);
                        if (result.isSuccess()) {
                            // Table status is refreshed before the callback, so the tables reflect
                            // the reversed bill. The callback then closes the bill-list dialog.
                            TableGroupFragment.refreshTableStatus(activity);
                            callback.callback(true);
                            // The server's own message is toasted on success as well as on
                            // failure.
                            AlertUtil.toast(result.ResultMsg);
                        } else {
                            AlertUtil.toast(result.ResultMsg);
                        }
                    } else {
                        AlertUtil.toast("服务器返回空");
                    }
                } else {
                    AlertUtil.toast(httpResult.getMsg());
                }
            }
        }.execute();
    }

    /**
     * Row holder for the settled-bill list. It is built by ViewHolderUtils.initViewHolder from
     * this class and cached in each row's tag.
     */
    public static class PayedEntityHolder implements ViewHolder {
        public TextView bill_no;
        public TextView index;
        public TextView payed_price;
        public TextView payed_time;
        public TextView table_no;
    }
}
