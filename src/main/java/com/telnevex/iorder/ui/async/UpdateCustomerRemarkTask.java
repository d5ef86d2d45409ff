/*
 * Sends a customer remark update built from two strings given to execute, and hands the raw HTTP
 * result to the callback.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

public class UpdateCustomerRemarkTask extends AsyncTask<String, Void, HttpResult<String>> {
    private UtilCallback<HttpResult<String>> callback;

    public UpdateCustomerRemarkTask(UtilCallback<HttpResult<String>> callback) {
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(String... strings) {
        // execute must receive at least two strings, or this throws
        // ArrayIndexOutOfBoundsException; any extra strings are ignored.
        return HttpAccess.updateCustomerRemark(strings[0], strings[1]);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
