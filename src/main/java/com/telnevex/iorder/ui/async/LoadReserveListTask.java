/*
 * Loads the reservation list for one work date and meal section in the background, authenticated
 * with the session's operator ID and password. The raw HTTP result is forwarded to the callback.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

public class LoadReserveListTask extends AsyncTask<Void, Void, HttpResult<String>> {
    private String workDate;
    private Integer mealSectionNo;
    private Session session;
    private UtilCallback<HttpResult<String>> callback;

    public LoadReserveListTask(String workDate, Integer mealSectionNo, Session session, UtilCallback<HttpResult<String>> callback) {
        this.workDate = workDate;
        this.mealSectionNo = mealSectionNo;
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected HttpResult<String> doInBackground(Void... params) {
        // Credentials come first, then the date and the meal section. The date string is passed as
        // given, with no formatting or checking here.
        return HttpAccess.getReserveByMealSection(session.getOperatorID(), session.getPwd(), workDate, mealSectionNo);
    }

    @Override
    protected void onPostExecute(HttpResult<String> result) {
        callback.callback(result);
    }
}
