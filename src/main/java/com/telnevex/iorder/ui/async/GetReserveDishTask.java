/*
 * Retrieves the dishes attached to a reservation, identified by a string id, using the session's
 * operator ID and password. The raw HTTP result goes to the callback without parsing.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

public class GetReserveDishTask extends AsyncTask<Void, Void, HttpResult<String>> {
    private String reserveId;
    private Session session;
    private UtilCallback<HttpResult<String>> callback;

    public GetReserveDishTask(String reserveId, Session session, UtilCallback<HttpResult<String>> callback) {
        this.reserveId = reserveId;
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        // The reserve id comes first here and the credentials after, unlike the reservation tasks
        // that pass credentials first.
        return HttpAccess.getReserveDishes(reserveId,
                session.getOperatorID(), session.getPwd());
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
