/*
 * Loads a bill's details by bill number and delivers the first BillInfo parsed from the XML body
 * to the callback. A successful response with an empty body yields callback(null), so callers must
 * handle null. A failing head shows its message in an alert and the callback is not called. No
 * progress dialog is shown by this task.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.XPathUtils;

import java.util.List;

/**
 * 获取账单信息
 */
public class GetBillInfoTask extends HttpAsyncTask<Void, Void, String> {

    private String billNumber;
    private UtilCallback<BillInfo> callback;

    public GetBillInfoTask(ExActivity activity, String billNumber, UtilCallback<BillInfo> callback) {
        super(activity);
        this.billNumber = billNumber;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground() {
        return HttpAccess.getBillInfoByBillNO(billNumber);
    }

    @Override
    protected void onSuccess(String result) {
        XMLHead head = XMLHead.parse(result);
        if (head.isSuccess()) {
            // Only the first entry is used; a body that maps to three BillInfo rows still passes
            // on just infos.get(0).
            List<BillInfo> infos = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
            if (!infos.isEmpty()) {
                BillInfo billInfo = infos.get(0);
                callback.callback(billInfo);
            } else {
                callback.callback(null);
            }
        } else {
            AlertUtil.alert(mActivity, head.getResultMsg());
        }
    }
}
