/*
 * Resolves the current state of one table. findTableSate first looks the table up by its number
 * and returns a state already held in the supplied map if there is one. Otherwise it fetches the
 * states of the table's whole group through loadAndRefreshTableStatus and picks the entry whose
 * table number matches. The group fetch reports through FindGroupTableStateCallback, and the final
 * result goes to FindTableStateCallback. The map is only read, never filled, in this code.
 */
package com.telnevex.iorder.ui;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.util.HashMap;
import java.util.List;

public class UtilTableState {


    public static void findTableSate(final ExActivity activity, final String tableNO, final FindTableStateCallback callback) {
        // A fresh empty map means this overload always fetches from the server.
        findTableSate(new HashMap<String, TableState>(), activity, tableNO, callback);
    }

    public static void findTableSate(HashMap<String, TableState> mTableStateList, final ExActivity activity, final String tableNO, final FindTableStateCallback callback) {

        final DishTable table = DishTable.findByBH(tableNO);

        // An unknown table number reports an error without any request or progress dialog.
        if (table == null)
            callback.onError("没有找到餐台");
        else {
            TableState tableState = mTableStateList.get(tableNO);
            if (tableState != null) {
                //已缓存该餐台状态
                callback.onFind(table, tableState);
            } else {
                final String title = "获取餐台状态中...";
                // The dialog is closed on both callback paths below, so every outcome of the fetch
                // dismisses it.
                activity.showProgressDialog(title);
                // The request is keyed by the table's getLbh value, so it returns the states of
                // the whole group rather than the one table.
                loadAndRefreshTableStatus(table.getLbh(), new FindGroupTableStateCallback() {
                    @Override
                    public void onFind(List<TableState> tableStateList) {
                        activity.closeProgressDialog();
                        if (tableStateList != null && tableStateList.size() > 0) {
                            for (TableState tableState : tableStateList) {
                                // The first entry whose getTh equals tableNO wins; a null or empty
                                // list or no match falls through to the error below.
                                if (tableNO.equals(tableState.getTh())) {
                                    callback.onFind(table, tableState);
                                    return;
                                }
                            }
                        }
                        callback.onError("餐台状态不正确");
                    }

                    @Override
                    public void onError(String errorMsg) {
                        activity.closeProgressDialog();
                        callback.onError(errorMsg);
                    }
                });

            }
        }
    }

    public static void loadAndRefreshTableStatus(final String tableGroupId, final FindGroupTableStateCallback callback) {
        new AsyncTask<String, Void, HttpResult<String>>() {
            @Override
            protected HttpResult<String> doInBackground(String... params) {
                // params[0] is the tableGroupId passed to execute below.
                return HttpAccess.getTableStatus(params[0]);
            }

            @Override
            protected void onPostExecute(HttpResult<String> searchResult) {
                // A transport failure reports the HttpResult message, and a server rejection
                // reports the head's ResultMsg.
                if (searchResult.isSuccess()) {
                    XMLHead h = XMLHead.parse(searchResult.getData());
                    if (h.isSuccess()) {
                        List<TableState> tableStateList = XPathUtils.formatList(TableState.class, h.getBodyNodeList());
                        // The whole parsed list is passed on unfiltered; choosing the table is
                        // left to the caller.
                        callback.onFind(tableStateList);
                    } else {
                        callback.onError(h.ResultMsg);
                    }
                } else {
                    callback.onError(searchResult.getMsg());
                }
            }
        }.execute(tableGroupId);
    }

    /**
     * Receives either the table together with its state or an error text.
     */
    public interface FindTableStateCallback {
        void onFind(DishTable dishTable, TableState tableState);

        void onError(String error);
    }

    /**
     * Receives either every state of a table group or an error text.
     */
    public interface FindGroupTableStateCallback {
        void onFind(List<TableState> tableStateList);

        void onError(String error);
    }
}
