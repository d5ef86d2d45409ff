/*
 * Sends changes to an existing reservation and its table list with the session's operator
 * credentials and the SMS flag, then passes the unparsed HTTP result to the callback. It takes the
 * same inputs in the same order as AddReserveTask, and only the HttpAccess call differs.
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

/**
 * 修改预约信息
 */
public class UpdateReserveTask extends AsyncTask<Void, Void, HttpResult<String>> {

    private Session session;
    private boolean sendSms;
    private Reserve reserve;
    private List<ReserveTable> tableList;
    private UtilCallback<HttpResult<String>> callback;

    public UpdateReserveTask(Session session, boolean sendSms, Reserve reserve, List<ReserveTable> tableList, UtilCallback<HttpResult<String>> callback) {
        this.session = session;
        this.sendSms = sendSms;
        this.reserve = reserve;
        this.tableList = tableList;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        // The reservation and table list are held by reference, so edits made to them before this
        // runs are included in the request.
        return HttpAccess.updateReserve(session.getOperatorID(), session.getPwd(), sendSms, reserve, tableList);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
