/*
 * Gifts a quantity of one bill dish with the chosen reason. The quantity arrives as the first
 * argument to execute, while the dish and reason come from the constructor. doInBackground derives
 * the unit index from the local dish record, as the cancel task does, and sends it with the bill
 * number. The success alert refreshes the dish list only when dismissed, and failures only alert.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;

//菜品赠送任务
class PresentDishTask extends AsyncTask<BigDecimal, Void, HttpResult<String>> {
    final BillInfoActivity billInfoActivity;
    final BillDish billDish;
    final String selectedReason;

    PresentDishTask(BillInfoActivity billInfoActivity, BillDish billDish, String selectedReason) {
        this.billInfoActivity = billInfoActivity;
        this.billDish = billDish;
        this.selectedReason = selectedReason;
    }

    @Override
    protected void onPreExecute() {
        billInfoActivity.showProgressDialog("赠菜中..");
    }

    @Override
    protected HttpResult<String> doInBackground(BigDecimal... params) {
        String dishNO = billDish.getCPH();
        // The catalogue dish is found by the bill dish's CPH. A missing record or an unmatched DW
        // unit falls back to unit index "0".
        Dish dish = Dish.findByBH(dishNO);
        String billDishNO = billDish.getBH();

        String unitIndex = null;

        if (dish != null) {
            unitIndex = dish.getUnitIndex(billDish.getDW());
        }

        if (unitIndex == null) {
            unitIndex = "0";
        }

        // params[0] must be present: calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException. The quantity is formatted by BigDecimalDisplay before it
        // is sent.
        String num = BigDecimalDisplay.toString(params[0]);
        // Uses the activity's mBillInfo number, so that bill must be loaded before the task runs.
        HttpResult<String> httpResult = HttpAccess.presentDish(billInfoActivity.mBillInfo.getBH(), billDishNO, unitIndex, num, selectedReason);

        return httpResult;
    }

    @Override
    protected void onPostExecute(HttpResult<String> httpResult) {
        billInfoActivity.closeProgressDialog();
        if (httpResult.isSuccess()) {
            XMLHead xmlHead = XMLHead.parse(httpResult.getData());
            if (xmlHead.isSuccess()) {
                billInfoActivity.alert(xmlHead.ResultMsg,
                        (dialog, which) -> {
                            //提交成功后刷新账单菜品列表
                            billInfoActivity.refreshBillDishList();
                        });
            } else {
                billInfoActivity.alert(xmlHead.ResultMsg);
            }
        } else {
            billInfoActivity.alert(httpResult.getMsg());
        }
    }
}
