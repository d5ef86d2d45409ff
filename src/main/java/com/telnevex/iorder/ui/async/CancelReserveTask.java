/*
 * Cancels a reservation by numeric id on the server, sending the reason and the send-message flag
 * along with the session's operator credentials, then passes the unparsed HTTP result to the
 * callback.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

/**
 * 取消预约
 */
public class CancelReserveTask extends AsyncTask<Void, Void, HttpResult<String>> {

    /**
     * Unlike the other fields this one is public, so other code can read or replace the session
     * before doInBackground reads it.
     */
    public Session session;
    private int id;
    private String reason;
    private boolean sendMsg;
    private UtilCallback<HttpResult<String>> callback;

    public CancelReserveTask(Session session, int id, String reason, boolean sendMsg, UtilCallback<HttpResult<String>> callback) {
        this.session = session;
        this.id = id;
        this.reason = reason;
        this.sendMsg = sendMsg;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        return HttpAccess.cancelReserve(session.getOperatorID(), session.getPwd(), id, reason, sendMsg);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
