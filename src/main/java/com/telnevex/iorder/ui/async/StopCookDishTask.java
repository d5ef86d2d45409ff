/*
 * Asks the server to pause serving dishes for a whole bill behind a progress dialog in the host
 * activity; no dish list is sent. Unlike the other tasks, credentials come from a session read
 * inside doInBackground rather than one passed to the constructor. A successful XML head shows a
 * toast and calls back with true. A failing head shows its message and skips the callback. Request
 * failures close the dialog after the base handling.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.HttpAsyncTask;

public class StopCookDishTask extends HttpAsyncTask<Void, Void, String> {

    private String billNumber;
    private UtilCallback<Boolean> callback;

    public StopCookDishTask(String billNumber, ExActivity activity, UtilCallback<Boolean> callback) {
        super(activity);
        this.billNumber = billNumber;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        mActivity.showProgressDialog("暂停上菜...");
    }

    @Override
    protected HttpResult<String> doInBackground() {
        // The session is read on the background step at run time, so it reflects whatever session
        // is stored when the task executes.
        Session session = SessionHandler.readSession();
        return HttpAccess.stopCookDish(billNumber, session.getOperatorID(), session.getPwd());
    }

    @Override
    protected void onSuccess(String result) {
        mActivity.closeProgressDialog();

        XMLHead head = XMLHead.parse(result);

        if (head.isSuccess()) {
            AlertUtil.toast("修改成功");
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
