/*
 * Fetches table statuses for one group id in the background and hands the raw HTTP result to the
 * callback. Unlike the reservation tasks, no session credentials are sent with this request.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

public class GetTableStatusTask extends AsyncTask<Void, Void, HttpResult<String>> {
    private String groupId;
    private UtilCallback<HttpResult<String>> callback;

    public GetTableStatusTask(String groupId, UtilCallback<HttpResult<String>> callback) {
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        return HttpAccess.getTableStatus(groupId);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
