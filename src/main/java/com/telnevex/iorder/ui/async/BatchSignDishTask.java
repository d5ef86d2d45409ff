/*
 * Marks a batch of dishes on a bill in one server call, with a progress dialog shown in the host
 * activity while the call runs. onSuccess parses the response as an XML head. Only a successful
 * head shows a toast and calls back with true. A failing head shows its ResultMsg in an alert and
 * leaves the callback uncalled, so callers never see false. On request failure the base class's
 * handling runs first and then the dialog is closed.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.util.List;

/**
 * 批量勾挑菜品任务
 */
public class BatchSignDishTask extends HttpAsyncTask<Void, Void, String> {
    private String billNumber;
    private List<BillDish> dishList;
    private UtilCallback<Boolean> callback;

    public BatchSignDishTask(String billNumber, List<BillDish> dishList, ExActivity activity,
                             UtilCallback<Boolean> callback) {
        super(activity);
        this.billNumber = billNumber;
        this.dishList = dishList;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        mActivity.showProgressDialog("勾挑中...");
    }

    @Override
    protected HttpResult<String> doInBackground() {
        return HttpAccess.batchSignDish(billNumber, dishList);
    }

    @Override
    protected void onSuccess(String result) {
        // Closing before the head is parsed dismisses the dialog on both the success and the
        // rejection branch.
        mActivity.closeProgressDialog();

        XMLHead head = XMLHead.parse(result);

        if (head.isSuccess()) {
            AlertUtil.toast("勾挑成功");
            callback.callback(true);
        } else
            AlertUtil.alert(mActivity, head.ResultMsg);
    }

    @Override
    protected void onFailure(int errCode, String errMsg) {
        super.onFailure(errCode, errMsg);
        mActivity.closeProgressDialog();
    }
}
