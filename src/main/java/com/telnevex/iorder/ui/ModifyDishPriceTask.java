/*
 * Changes the quantity and price of one bill dish. Both values are fixed in the constructor and
 * formatted with BigDecimalDisplay before being sent with the bill number and the bill dish's
 * number; values passed to execute are ignored. Unlike the XMLHead-based tasks, the reply is
 * parsed with XMLHeadV2. A success alert refreshes the dish list only once it is dismissed.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;

/**
 * 修改菜品数量和价格
 */
class ModifyDishPriceTask extends AsyncTask<BigDecimal, Void, HttpResult<String>> {

    final BillInfoActivity billInfoActivity;
    final BillDish billDish;
    final BigDecimal quantity;
    final BigDecimal price;

    ModifyDishPriceTask(BillInfoActivity billInfoActivity, BillDish billDish, BigDecimal quantity, BigDecimal price) {
        this.billInfoActivity = billInfoActivity;
        this.billDish = billDish;
        this.quantity = quantity;
        this.price = price;
    }

    @Override
    protected void onPreExecute() {
        billInfoActivity.showProgressDialog("改数变价中...");
    }

    @Override
    protected HttpResult<String> doInBackground(BigDecimal... params) {
        String billDishBh = billDish.getBH();
        // Reads the activity's mBillInfo, which must be set before execute.
        HttpResult<String> httpResult = HttpAccess.modifyDishPriceQuantityV2(billInfoActivity.mBillInfo.getBH(), billDishBh,
                BigDecimalDisplay.toString(quantity),
                BigDecimalDisplay.toString(price));

        return httpResult;
    }

    @Override
    protected void onPostExecute(HttpResult<String> httpResult) {
        billInfoActivity.closeProgressDialog();
        // A transport failure alerts with getMsg, while a rejection from the server alerts with
        // the V2 header's ResultMsg; neither path refreshes the list.
        if (httpResult.isSuccess()) {
            XMLHeadV2 xmlHeadV2 = XMLHeadV2.parse(httpResult.getData());
            if (xmlHeadV2.isSuccess()) {
                billInfoActivity.alert(xmlHeadV2.ResultMsg,
                        (dialog, which) -> {
                            //提交成功后刷新账单菜品列表
                            billInfoActivity.refreshBillDishList();
                        });
            } else {
                billInfoActivity.alert(xmlHeadV2.ResultMsg);
            }
        } else {
            billInfoActivity.alert(httpResult.getMsg());
        }
    }
}
