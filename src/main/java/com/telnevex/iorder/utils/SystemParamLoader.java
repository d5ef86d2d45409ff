/*
 * Supplies the app's SystemParam record and keeps it in a static field after the first database
 * read. load reads it on a background task and passes the result, which may be null, to the
 * callback. loadHttp fetches the parameters from the server and parses the XML reply into a
 * SystemParam. It then stores the record and clears the cache, so the next read picks up the saved
 * row.
 */
package com.telnevex.iorder.utils;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.os.AsyncTask;

public class SystemParamLoader {

    private static SystemParam mSystemParam;

    public static void load(final UtilCallback<SystemParam> callback) {
        new AsyncTask<Integer, Void, SystemParam>() {

            @Override
            protected SystemParam doInBackground(Integer... params) {
                return read();
            }

            @Override
            protected void onPostExecute(SystemParam result) {
                callback.callback(result);
            }


        }.execute(0);
    }

    /**
     * Reads lazily through DBInterface.readByMaxId. A null result is not cached, so later calls
     * query the database again.
     */
    public static SystemParam read() {
        if (mSystemParam == null) {
            mSystemParam = DBInterface.readByMaxId(SystemParam.class);
        }
        return mSystemParam;
    }

    /**
     * Forces the next read to go back to the database.
     */
    public static void clearCache() {
        mSystemParam = null;
    }

    public static void loadHttp(final UtilCallback<SystemParam> callback) {
        new AsyncTask<Integer, Void, SystemParam>() {

            @Override
            protected SystemParam doInBackground(Integer... params) {
                // A failure at either the HTTP level or in the XML head yields null.
                HttpResult<String> result = HttpAccess.getSystemParam();
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        // XPathUtils.format maps the body nodes of the reply onto SystemParam
                        // fields.
                        return XPathUtils.format(SystemParam.class, head.getBodyNodeList());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(SystemParam result) {
                // On null the callback is never invoked, so callers get no failure signal. On
                // success the row is saved before the cache is cleared, so a following read sees
                // it.
                if (result != null) {
                    DBInterface.saveOrUpdate(result);
                    clearCache();
                    callback.callback(result);
                }
            }


        }.execute(0);
    }
}
