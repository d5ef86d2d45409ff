/*
 * Background task that sends the edited people count, table card number and dining type for the
 * owner's bill. It reads the activity and bill from the owner's fields and shows a progress dialog
 * while the request runs.
 */
package com.telnevex.iorder.ui.handler;

import android.content.DialogInterface;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

class ModifyTableTask extends AsyncTask<String, Void, HttpResult<String>> {
	final IorderBillInfoModifyCallback owner;
	final UtilCallback callback;
	AbProgressDialog mProgressDialog;
	ModifyTableTask(IorderBillInfoModifyCallback owner, UtilCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = AbProgressDialog.show(owner.activity, null, "修改中..");
	}

	@Override
	protected HttpResult<String> doInBackground(String... params) {
		// Parameter positions follow the execute call in the owner's OK handler.
		String cusNumber = params[0];
		String tableCardNo = params[1];
		String diniType = params[2];
		return HttpAccess.modifyTable(owner.billInfo.getBH(), cusNumber, tableCardNo, diniType);
	}

	@Override
	protected void onPostExecute(HttpResult<String> result) {
		mProgressDialog.cancel();
		if (result.isSuccess()){
			XMLHead head = XMLHead.parse(result.getData());
            if (head.isSuccess()){
                // HAS_CHANGE reaches the caller only after the user clicks through this success
                // alert. The failure branches show a message and never call the callback.
                AlertUtil.alert(owner.activity, head.ResultMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.callback(IorderBillInfoModifyHandler.HAS_CHANGE);
					}
				});
            } else AlertUtil.alert(owner.activity, head.ResultMsg);
        } else AlertUtil.alert(owner.activity, result.getMsg());

	}
}
