/*
 * Requests reservation statistics for the session's operator and passes the unparsed HTTP result
 * to the callback once the background call returns.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

public class GetReserveStatisticsTask extends AsyncTask<Void, Void, HttpResult<String>> {

    private Session session;
    private UtilCallback<HttpResult<String>> callback;

    public GetReserveStatisticsTask(Session session, UtilCallback<HttpResult<String>> callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        // The only inputs are the operator ID and password; no date, meal section or other filter
        // is passed.
        return HttpAccess.getReserveStatistics(session.getOperatorID(), session.getPwd());
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
