/*
 * Runs a bill checkout in a background task behind a progress dialog, and reports the outcome as
 * one string whose prefix marks success or failure. doInBackground picks the quick or normal
 * checkout request. onPostExecute closes the dialog and parses the XML head. Only a successful
 * head leads to printing the checkout ticket before the callback fires.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.LocalPrintTicketUtil;
import com.telnevex.os.AsyncTask;

public class UtilPayBillCheckout {

	/**
	 * Callers tell the outcome apart by testing which of these two prefixes starts the callback
	 * string.
	 */
	public static final String SUCCESS_PREFIX = "success:";
	public static final String FAILURE_PREFIX = "failure:";

	/**
	 * 结账,成功后打印结账单,回调结账的ResultMsg
	 *
	 * @param isQuick  是否快速结账
	 * @param callback 字符串 success:里面的是执行成功信息,failure:里面的是执行错误信息
	 */
	public static void checkout(final Activity activity, String billNO, final Boolean isQuick, final UtilCallback<String> callback) {
		checkout(activity, null, billNO, isQuick, callback);
	}

	public static void checkout(final Activity activity, final Session session, final String billNO, final Boolean isQuick, final UtilCallback<String> callback) {
		new AsyncTask<Void, Void, HttpResult<String>>() {

			AbProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = AbProgressDialog.show(activity, null, "正在结账...");
			}

			@Override
			protected HttpResult<String> doInBackground(Void... params) {
				// isQuick is a Boolean that is unboxed here, so it must not be null.
				if (isQuick) {
					return HttpAccess.quickCheckout(session, billNO);
				} else {
					return HttpAccess.checkout(session, billNO);
				}
			}

			@Override
			protected void onPostExecute(HttpResult<String> result) {
				progressDialog.cancel();
				if (result.isSuccess()) {
					XMLHead head = XMLHead.parse(result.getData());
					if (head.isSuccess()) {
						// The success message is sent only after the print callback returns; the
						// string the print step passes back is ignored.
						LocalPrintTicketUtil.print(activity, PrintTicketType.CHECKOUT, billNO, new UtilCallback<String>() {
							@Override
							public void callback(String result) {
								callback.callback(SUCCESS_PREFIX + head.ResultMsg);
							}
						});
					} else {
						// The server replied but rejected the checkout, so its ResultMsg is the
						// failure text.
						callback.callback(FAILURE_PREFIX + head.ResultMsg);
					}
				} else {
					// The request itself failed, so the HttpResult message is used instead of a
					// parsed head.
					callback.callback(FAILURE_PREFIX + result.getMsg());
				}
			}
		}.execute();
	}
}
