/*
 * Cancels the gift on one bill dish. doInBackground works out the dish's unit index from the local
 * dish record and sends the cancel request under the bill's number. onPostExecute closes the
 * progress dialog and alerts with the outcome. After a success, the dish list is refreshed only
 * when the user dismisses that alert. Values passed to execute are ignored.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.os.AsyncTask;

//取消赠菜任务
class CancelPresentDishTask extends AsyncTask<Integer, Void, HttpResult<String>> {

    final BillInfoActivity billInfoActivity;
    final BillDish billDish;

    CancelPresentDishTask(BillInfoActivity billInfoActivity, BillDish billDish) {
        this.billInfoActivity = billInfoActivity;
        this.billDish = billDish;
    }

    @Override
    protected void onPreExecute() {
        billInfoActivity.showProgressDialog("提交中..");
    }

    @Override
    protected HttpResult<String> doInBackground(Integer... params) {
        String dishNO = billDish.getCPH();
        // The catalogue dish is looked up by the bill dish's CPH. If there is no local record, or
        // getUnitIndex returns null for the DW unit, the index falls back to "0".
        Dish dish = Dish.findByBH(dishNO);
        String billDishNO = billDish.getBH();

        String unitIndex = null;

        if (dish != null) {
            unitIndex = dish.getUnitIndex(billDish.getDW());
        }

        if (unitIndex == null) {
            unitIndex = "0";
        }

        // Reads the activity's mBillInfo, so that bill must be set before the task runs.
        return HttpAccess.cancelPresentDish(billInfoActivity.mBillInfo.getBH(), billDishNO, unitIndex);
    }

    @Override
    protected void onPostExecute(HttpResult<String> httpResult) {
        billInfoActivity.closeProgressDialog();
        // A transport failure shows the HttpResult message, while a rejection from the server
        // shows the parsed header's ResultMsg.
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
