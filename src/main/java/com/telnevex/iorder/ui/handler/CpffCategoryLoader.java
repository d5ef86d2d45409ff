/*
 * Loads the visible dish groups from the category filter list in an HttpAsyncTask, showing the
 * given progress message, and passes them to the callback from onSuccess.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.util.List;

public class CpffCategoryLoader {
  public static void load(ExActivity activity, String progressMsg, UtilCallback<List<DishGroup>> callback) {
    new HttpAsyncTask<Void, Void, List<DishGroup>>(activity) {
      @Override
      protected HttpResult<List<DishGroup>> doInBackground() {
        // No request is made here; the local list is wrapped in an HttpResult because that is the
        // result type this task's doInBackground returns.
        List<DishGroup> list = CpffSettingFragment.getCpffCategoryFilterList(DishGroup.GKOption.SHOW);
        return new HttpResult<List<DishGroup>>(list);
      }

      @Override
      protected void onSuccess(List<DishGroup> result) {
        callback.callback(result);
      }
    }.setProgressMsg(progressMsg).execute();
  }
}
