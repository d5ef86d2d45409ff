/*
 * Charges a bill to a member card through a customer-selection dialog preset with the bill's
 * receivable amount, whose callback either pays or binds the chosen member to the bill. On the pay
 * action, loading a customer first binds them without UI, re-queries the bill and stores it in a
 * shared holder so the payment uses the refreshed amount. Payment may prompt for a password, then
 * posts to the server and reports "success" once the reply's XML head succeeds.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.lang.RefHolder;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.dialog.SelectVipCustomerDialog;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;

public class MemberCardPayHandler {
    public static void pay(ExActivity activity, BillInfo bill, UtilCallback<String> callback) {
        // Holder shared by the callbacks; it is replaced after the post-bind re-query, so payment
        // reads the latest bill.
        RefHolder<BillInfo> billInfo = new RefHolder<>(bill);
        new SelectVipCustomerDialog.Builder(activity, R.style.Theme_CPFF_Light_Dialog)
                .setPayAmount(billInfo.get().getYSJEDecimal())
                .setShowBindBtn(false)
                .setCallback(new SelectVipCustomerDialog.InputCallback() {

                    @Override
                    public void onLoadVipCustomer(SelectVipCustomerDialog dialog, final VipCustomer customer,
                                                  final UtilCallback<Void> callback) {
                        // The bind here passes a null activity, so it shows no progress, alerts or
                        // dialog cancel, and the re-query runs only after a successful bind.
                        if (dialog.isPayAction()) {
                            MemberCardPayHandler.onBindMemberSelected(
                                    null,
                                    dialog,
                                    bill.getBH(),
                                    customer,
                                    result -> BillInfo.query(null, bill.getBH(), queryResult -> {
                                        final BillInfo queryBill = queryResult;
                                        // If the bill is found, the holder and dialog amount are
                                        // updated before the load callback; otherwise only a toast
                                        // appears and the load callback never runs.
                                        if (queryBill != null) {
                                            billInfo.set(queryBill);
                                            dialog.setPayAmount(queryBill.getYSJEDecimal());
                                            callback.callback(null);
                                        } else {
                                            AlertUtil.toast("账单不存在");
                                        }
                                    }));
                        }
                    }

                    @Override
                    public void callback(SelectVipCustomerDialog dialog, VipCustomer customer, String scanPwd) {
                        if (dialog.isPayAction()) {
                            // Reads the holder, not the original bill, so a bill refreshed on load
                            // is the one paid.
                            onPayAction(dialog, customer, billInfo.get(), scanPwd);
                        } else if (dialog.isBindAction()) {
                            // With the activity passed, this bind shows progress and alerts, and
                            // the caller's callback receives "success" only on a successful bind.
                            MemberCardPayHandler.onBindMemberSelected(activity, dialog, bill.getBH(), customer, callback);
                        }
                    }

                    private void onPayAction(SelectVipCustomerDialog dialog, VipCustomer customer, BillInfo bill, String scanPwd) {
                        // 如果用户没有输入会员余额，那么输入金额为null，默认为应收金额
                        BigDecimal inputPayAmount = dialog.getInputPayAmount();
                        BigDecimal ysje = new BigDecimal(bill.YSJE);
                        if (inputPayAmount == null) {
                            inputPayAmount = ysje;
                        }
                        // 确保要支付的余额不超过应收金额
                        inputPayAmount = BigDecimalDisplay.min(inputPayAmount, ysje);
                        // A password scanned with the card skips the prompt; customers without a
                        // password pay with the empty or null scanPwd.
                        if (StringUtil.isEmpty(scanPwd) && customer.hasPwd()) {
                            inputPwdAndPay(dialog, customer, inputPayAmount);
                        } else {
                            pay(dialog, bill.BH, customer.KH, inputPayAmount, scanPwd);
                        }
                    }

                    private void inputPwdAndPay(SelectVipCustomerDialog selectVipCustomerDialog,
                                                VipCustomer c,
                                                BigDecimal amount) {
                        final EditText et = new EditText(activity);
                        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        AlertDialog.createBuilder(activity)
                                .setTitle("请输入密码")
                                .setView(et)
                                .setPositiveButton("确定", (dialog, which) -> {
                                    // The prompt closes before the request; the trimmed text is
                                    // sent even if empty, with the bill number of the bill first
                                    // passed to pay.
                                    DialogUtils.cancel(dialog);
                                    String text = et.getText().toString().trim();
                                    pay(selectVipCustomerDialog, bill.BH, c.KH, amount, text);
                                })
                                .setNeutralButton("取消", (dialog, which) -> DialogUtils.cancel(dialog))
                                .show();
                    }

                    private void pay(final SelectVipCustomerDialog dialog, String billNo, String cardNo, BigDecimal amount, String pwd) {
                        new HttpAsyncTask<Void, Void, Boolean>(activity) {
                            @Override
                            protected HttpResult<Boolean> doInBackground() {
                                final Session session = SessionHandler.readSession();
                                HttpResult<String> httpResult = HttpAccess.payInVipCard(session, billNo, cardNo, amount, pwd);
                                if (httpResult.isSuccess()) {
                                    XMLHead head = XMLHead.parse(httpResult.getData());
                                    if (head.isSuccess()) {
                                        return new HttpResult<>(true);
                                    }
                                    // A rejected XML head and a failed request both become a -1
                                    // ReturnCode carrying the matching message.
                                    return new HttpResult<>(new ReturnCode(-1, head.ResultMsg));
                                }
                                return new HttpResult<>(new ReturnCode(-1, httpResult.getMsg()));
                            }

                            @Override
                            protected void onSuccess(Boolean result) {
                                // Only a successful payment closes the selection dialog and
                                // reports "success".
                                DialogUtils.cancel(dialog);
                                callback.callback("success");
                            }
                        }.setProgressMsg("支付中...").execute();
                    }
                })
                .show();
    }

    /**
     * Reports "success" only when both the HTTP call and the XMLHeadV2 head succeed; failures
     * never reach the callback, and with a null activity they are silent.
     */
    public static void onBindMemberSelected(final ExActivity activity, final Dialog dialog, final String billNo, final VipCustomer customer, final UtilCallback<String> callback) {
        new AsyncTask<String, Void, HttpResult<String>>() {

            @Override
            protected void onPreExecute() {
                if (activity != null) {
                    activity.showProgressDialog("绑定中...");
                }
            }

            @Override
            protected HttpResult<String> doInBackground(String... params) {
                // Parameters arrive in execute order: bill number, then card number.
                return HttpAccess.bindVip(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                if (activity != null) {
                    activity.closeProgressDialog();
                    // The dialog is cancelled only when an activity is given, whatever the
                    // outcome.
                    DialogUtils.Cancel(dialog);
                }
                if (result.isSuccess()) {
                    XMLHeadV2 head = XMLHeadV2.parse(result.getData());
                    if (!head.isSuccess()) {
                        if (activity != null) {
                            activity.alert(head.ResultMsg);
                        }
                        return;
                    }
                    // The callback runs before the success alert; the table-refresh flag is set
                    // only when that alert's listener fires.
                    callback.callback("success");
                    if (activity != null) {
                        activity.alert(head.ResultMsg, (di, which) -> TableGroupFragment.mRefreshTableStatus = true);
                    }
                } else {
                    if (activity != null) {
                        activity.alert(result.getMsg());
                    }
                }
            }
        }.execute(billNo, customer.KH);
    }
}
