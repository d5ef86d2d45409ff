/*
 * Tells the server to start cooking the given dishes of a bill, with a progress dialog shown in
 * the host activity while the call runs. A successful XML head shows a toast and calls back with
 * true. A failing head shows its ResultMsg in an alert and leaves the callback uncalled, so
 * callers never see false. On request failure the base class's handling runs and then the dialog
 * is closed.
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
 * 起菜任务
 */
public class StartCookDishTask extends HttpAsyncTask<Void, Void, String> {
    private String billNumber;
    private List<BillDish> dishList;
    private UtilCallback<Boolean> callback;

    public StartCookDishTask(String billNumber, List<BillDish> dishList, ExActivity activity,
                             UtilCallback<Boolean> callback) {
        super(activity);
        this.billNumber = billNumber;
        this.dishList = dishList;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        mActivity.showProgressDialog("起菜中...");
    }

    @Override
    protected HttpResult<String> doInBackground() {
        return HttpAccess.startCookDish(billNumber, dishList);
    }

    @Override
    protected void onSuccess(String result) {
        // Closing before the head is parsed dismisses the dialog on both the success and the
        // rejection branch.
        mActivity.closeProgressDialog();

        XMLHead head = XMLHead.parse(result);

        if (head.isSuccess()) {
            AlertUtil.toast("起菜成功");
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
