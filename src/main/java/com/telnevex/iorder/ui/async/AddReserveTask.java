/*
 * Sends a new reservation and its table list to the server in the background, using the operator
 * ID and password from the session, and hands the raw HTTP result to the callback unchanged. The
 * task does no parsing and shows no errors itself, so the caller's callback must check the result
 * for success.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.db.ReserveTable;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

import java.util.List;

public class AddReserveTask extends AsyncTask<Void, Void, HttpResult<String>> {
    private Session session;
    private boolean sendSms;
    private Reserve reserve;
    private List<ReserveTable> tableList;
    private UtilCallback<HttpResult<String>> callback;

    public AddReserveTask(Session session, boolean sendSms, Reserve reserve, List<ReserveTable> tableList, UtilCallback<HttpResult<String>> callback) {
        this.session = session;
        this.sendSms = sendSms;
        this.reserve = reserve;
        this.tableList = tableList;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        // Credentials are read from the session when the task runs, not when it is built.
        return HttpAccess.addReserve(session.getOperatorID(), session.getPwd(), sendSms, reserve, tableList);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
