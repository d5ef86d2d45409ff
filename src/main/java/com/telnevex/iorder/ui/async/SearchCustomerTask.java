/*
 * Looks up a customer by telephone number. Unlike the tasks with a string result, the HTTP result
 * already carries a CustomerInfo, which the callback receives without further parsing.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.v3model.CustomerInfo;
import com.telnevex.os.AsyncTask;

public class SearchCustomerTask extends AsyncTask<Void, Void, HttpResult<CustomerInfo>> {

    private UtilCallback<HttpResult<CustomerInfo>> callback;

    private String telephone;

    public SearchCustomerTask(String telephone, UtilCallback<HttpResult<CustomerInfo>> callback) {
        this.callback = callback;
        this.telephone = telephone;
    }

    @Override
    protected HttpResult<CustomerInfo> doInBackground(Void... params) {
        // No credentials are sent, and the telephone string is not checked here, so an empty
        // number reaches the request as is.
        return HttpAccess.getCustomer(telephone);
    }

    @Override
    protected void onPostExecute(HttpResult<CustomerInfo> result) {
        callback.callback(result);
    }
}
