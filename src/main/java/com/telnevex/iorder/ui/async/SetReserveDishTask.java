/*
 * Saves the dish list for a reservation together with a BigDecimal amount, sending the session's
 * operator ID and password, and passes the raw HTTP result to the callback. The list and amount
 * are kept by reference, so any changes made to them before the background step runs are what gets
 * sent.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.ReserveDish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.List;

public class SetReserveDishTask extends AsyncTask<Void, Void, HttpResult<String>> {
    private String reserveId;
    private Session session;
    private BigDecimal bcAmount;
    private List<ReserveDish> dishList;
    private UtilCallback<HttpResult<String>> callback;

    public SetReserveDishTask(String reserveId, Session session, BigDecimal bcAmount,
                              List<ReserveDish> dishList,
                              UtilCallback<HttpResult<String>> callback) {
        this.reserveId = reserveId;
        this.session = session;
        this.bcAmount = bcAmount;
        this.dishList = dishList;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        // The argument order here is id, amount, credentials, then list, which differs from the
        // constructor's order.
        return HttpAccess.setReserveDish(reserveId, bcAmount,
                session.getOperatorID(), session.getPwd(), dishList);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
