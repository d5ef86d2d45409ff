/*
 * Loads the details of one reservation by its numeric id with the session's operator credentials
 * and returns the unparsed HTTP result through the callback.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

public class LoadReserveDetailTask extends AsyncTask<Void, Void, HttpResult<String>> {

    private Session session;
    /**
     * Held as a boxed Integer here, while the dish tasks for reservations take the id as a String.
     */
    private Integer reserveId;
    private UtilCallback<HttpResult<String>> callback;

    public LoadReserveDetailTask(Session session, Integer reserveId, UtilCallback<HttpResult<String>> callback) {
        this.session = session;
        this.reserveId = reserveId;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        return HttpAccess.getReserve(session.getOperatorID(), session.getPwd(), reserveId);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
