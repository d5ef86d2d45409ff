/*
 * Loads one bill by its number off the UI thread and then picks the next screen. doInBackground
 * fetches the bill header, and only when the lookup succeeds with exactly one bill does it also
 * fetch that bill's dishes. It returns both results as a two-slot array. onPostExecute closes the
 * progress dialog opened in onPreExecute and reads that array. It then opens BillInfoActivity,
 * opens SelectBillDishActivity for an empty bill, or shows the failure message in an alert.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.os.Handler;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.List;

final class BillInfoLoadTask extends AsyncTask<OpenBillInfo, Void, Object> {
    final ExActivity activity;
    /**
     * Compared against two literal source names in onPostExecute and also forwarded to
     * BillInfoActivity as the "from" extra.
     */
    final String from;
    final OpenBillInfo openBillInfo;
    /**
     * When true, the calling activity is finished one second after the bill screen starts, unless
     * it is MainActivity.
     */
    final Boolean finishOnInto;
    final boolean selectAutoAddDish;

    BillInfoLoadTask(ExActivity activity, String from, OpenBillInfo openBillInfo, Boolean finishOnInto, boolean selectAutoAddDish) {
        this.activity = activity;
        this.from = from;
        this.openBillInfo = openBillInfo;
        this.finishOnInto = finishOnInto;
        this.selectAutoAddDish = selectAutoAddDish;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgressDialog("正在检查菜单菜品...");
    }

    // 返回 {订单信息, 最后一次请求的结果}
    @Override
    protected Object doInBackground(OpenBillInfo... params) {
        // Requests use the argument passed to execute, while onPostExecute forwards the
        // constructor's openBillInfo field instead.
        OpenBillInfo openBillInfo = params[0];
        BillInfo resultBillInfo = null;
        // Reassigned below so that a lookup that matched no bill or several bills reaches
        // onPostExecute as a failed result carrying the message to show.
        HttpResult<String> result = HttpAccess.getBillInfoByBillNO(openBillInfo.getBillNO());

        if (result.isSuccess()) {
            XMLHead xmlHead = XMLHead.parse(result.getData());
            if (xmlHead.isSuccess()) {
                List<BillInfo> billInfoList = XPathUtils.formatList(BillInfo.class, xmlHead.getBodyNodeList());
                // Only a single match proceeds: for example, a lookup returning two bills leaves
                // resultBillInfo null and replaces result with a -1 ReturnCode. If the header
                // itself reports failure, result keeps the raw successful response, so
                // onPostExecute reparses it and alerts with the header's ResultMsg.
                if (billInfoList.size() == 0) {
                    result = new HttpResult<String>(new ReturnCode(-1, "没有找到订单"));
                } else if (billInfoList.size() == 1) {
                    resultBillInfo = billInfoList.get(0);
                } else {
                    result = new HttpResult<String>(new ReturnCode(-1, "这里不能使用台号"));
                }
            }
        }

        // Slot 0 is the bill (null on failure) and slot 1 is the last HttpResult: the lookup
        // result on failure, or the dish-list response once a bill was found.
        if (resultBillInfo == null) {
            return new Object[]{resultBillInfo, result};
        } else {
            return new Object[]{resultBillInfo, HttpAccess.getBillDishes(openBillInfo.getBillNO())};
        }

    }

    @Override
    protected void onPostExecute(Object v) {
        activity.closeProgressDialog();
        Object[] result = (Object[]) v;
        // By construction in doInBackground, slot 1 always holds an HttpResult<String>.
        HttpResult<String> httpResult = (HttpResult<String>) result[1];
        if (httpResult.isSuccess()) {
            XMLHead xmlHead = XMLHead.parse(httpResult.getData());

            if (xmlHead.isSuccess()) {
                // This branch is reached only after the dish request was made, so slot 0 holds the
                // found bill here.
                List<BillDish> billDishList = XPathUtils.formatList(BillDish.class, xmlHead.getBodyNodeList());
                BillInfo billInfo = (BillInfo) result[0];
                // An empty bill normally goes to dish selection, but the two named sources always
                // open the bill screen, even with no dishes.
                if (billDishList.size() > 0 || "select_bill_dish".equals(from) || "send_take_dish_list".equals(from)) {
                    intoBillInfoActivity(billInfo, openBillInfo, billDishList, finishOnInto);
                } else {
                    SelectBillDishActivity.into(activity, 0, openBillInfo, selectAutoAddDish, finishOnInto, null, true);
                }
            } else {
                activity.alert(xmlHead.ResultMsg);
            }
        } else {
            activity.alert(httpResult.getMsg());
        }
    }

    private void intoBillInfoActivity(BillInfo billInfo, OpenBillInfo mOpenBillInfo, List<BillDish> billDishList, Boolean finishOnInto) {
        // Any BillInfoActivity already open is passed to finishActivity before the new one starts.
        ExitActivity.finishActivity(new Class[]{BillInfoActivity.class});
        Intent intent = new Intent();
        // The dish list travels through putForwardParams rather than the Intent, while the bill,
        // the open-bill info and the source go as extras.
        activity.putForwardParams("bill_dish_list", billDishList);
        intent.putExtra("bill_info", billInfo);
        intent.putExtra("open_bill_info", mOpenBillInfo);
        intent.putExtra("from", from);
        intent.setClass(activity, BillInfoActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
        if (finishOnInto) {
            // The delay lets the new screen start before the caller is finished; a MainActivity
            // caller is left running.
            new Handler().postDelayed(() -> {
                if (!(activity instanceof MainActivity)) {
                    activity.finish();
                }
            }, 1000);
        }
    }
}
