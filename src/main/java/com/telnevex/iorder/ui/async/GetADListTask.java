/*
 * Fetches the advertisement list as JSON in the background and, in onPostExecute, deserializes it
 * with Gson into an ADResult. The callback receives the ADPlace only when the JSON is non-empty,
 * parses without an exception and reports success. Every other outcome ends the task without
 * calling it.
 */
package com.telnevex.iorder.ui.async;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.model.ADPlace;
import com.telnevex.iorder.model.ADResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.os.AsyncTask;

public class GetADListTask extends AsyncTask<Void, Void, String> {

    private UtilCallback<ADPlace> callback;

    public GetADListTask(UtilCallback<ADPlace> callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        return HttpAccess.getADList();
    }

    @Override
    protected void onPostExecute(String json) {
        if (StringUtil.isNotEmpty(json)) {
            // The callback is inside the try, so an exception thrown by the callback is swallowed
            // along with parse errors.
            try {
                ADResult result = GsonUtil.fromJson(json, ADResult.class);
                if (result.getSuccess()) {
                    ADPlace adPlace = result.getAdPlace();
                    callback.callback(adPlace);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
