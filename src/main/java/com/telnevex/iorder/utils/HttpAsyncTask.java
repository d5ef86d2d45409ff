/*
 * Base class for background HTTP calls. Subclasses implement the no-arg doInBackground returning
 * an HttpResult, and onPostExecute dispatches it to onSuccess or onFailure and then always to
 * onComplete. When a progress message is set, onPreExecute shows a progress dialog, after 500 ms
 * by default. The dialog is cancelled on completion, and also cancelled when the activity is
 * destroyed, through a registered listener.
 */
package com.telnevex.iorder.utils;

import android.os.Handler;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.http.ReturnCode;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.os.AsyncTask;

public abstract class HttpAsyncTask<Params, Progress, Result> extends
    AsyncTask<Params, Progress, HttpResult<Result>> {

  protected ExActivity mActivity = null;
  private AbProgressDialog mProgressDialog;
  private String mProgressMsg;

  protected Params[] params;
  private int mDelayed = 0;
  /**
   * Set in onPostExecute so that a delayed dialog is not shown once the result has arrived.
   * Example: a reply after 200 ms with a 500 ms delay shows no dialog.
   */
  private boolean isCallPostExecute = false;
  private ExActivity.OnActionListener onActionListener = new ExActivity.OnActionListener() {
    @Override
    public void onDestroy() {
      if (mProgressDialog != null) {
        mProgressDialog.cancel();
      }
      mProgressDialog = null;
    }
  };

  public HttpAsyncTask() {

  }

  public HttpAsyncTask(ExActivity activity) {
    mActivity = activity;
    if (mActivity != null) {
      mActivity.addOnActionListener(onActionListener);
    }
  }

  @Override
  protected void onPreExecute() {
    isCallPostExecute = false;
    // Without a progress message (or isShowProgressDialog) or a live activity, no dialog is shown.
    if (isShowProgressDialog() && mActivity != null && mActivity.isActivity()) {
      try {
        if (mDelayed > 0) {
          // The Handler binds to the looper of the thread calling onPreExecute, and any exception
          // while showing the dialog is swallowed.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!isCallPostExecute && mActivity.isActivity()) {
                showProgressDialog();
              }
            }
          }, mDelayed);
        } else {
          showProgressDialog();
        }
      } catch (Exception e) {
      }
    }
  }

  private void showProgressDialog() {
    if (mProgressDialog != null) {
      mProgressDialog.show();
    } else {
      mProgressDialog = AbProgressDialog.show(mActivity, null, mProgressMsg, false, true);
    }
  }

  protected Params firstParam(){
    if(params != null && params.length > 0){
      return params[0];
    }
    return null;
  }
  protected Params secondParam(){
    if(params != null && params.length > 1){
      return params[1];
    }
    return null;
  }
  protected Params thirdParam(){
    if(params != null && params.length > 2){
      return params[2];
    }
    return null;
  }

  @Override
  protected final HttpResult<Result> doInBackground(Params... params) {
    // The varargs are stored so that firstParam, secondParam and thirdParam can reach them from
    // the no-arg doInBackground.
    this.params = params;
    return doInBackground();
  }

  protected abstract HttpResult<Result> doInBackground();

  @Override
  protected void onPostExecute(HttpResult<Result> result) {
    isCallPostExecute = true;
    // The dialog is cancelled only while it is showing; subclasses can override
    // cancelProgressDialog to keep it open.
    if (mProgressDialog != null && mProgressDialog.isShowing() && cancelProgressDialog()) {
      try {
        mProgressDialog.cancel();
      } catch (Exception e) {
      }
    }
    // result must be non-null here.
    if (result.isSuccess()) {
      onSuccess(result.getData());
    } else {
      onFailure(result.getCode(), result.getMsg());
    }
    onComplete(result);
  }

  protected void onComplete(HttpResult<Result> result) {

  }

  protected boolean cancelProgressDialog() {
    return true;
  }

  protected abstract void onSuccess(Result result);

  /**
   * By default the error is shown as an alert, but only when an activity was given.
   */
  protected void onFailure(int errCode, String errMsg) {
    if (mActivity != null) {
      AlertUtil.alertError(mActivity, errMsg);
    }
  }

  public HttpAsyncTask<Params, Progress, Result> setProgressMsg(String string, int delayed) {
    mProgressMsg = string;
    mDelayed = delayed;
    return this;
  }

  public HttpAsyncTask<Params, Progress, Result> setProgressMsg(String string) {
    // Uses a default dialog delay of 500 ms.
    return setProgressMsg(string, 500);
  }

  protected HttpResult<Result> getErrorResult(String msg){
    return getErrorResult(-1, msg);
  }

  protected HttpResult<Result> getErrorResult(int ret, String msg){
    return new HttpResult<Result>(new ReturnCode(ret, msg));
  }


  /**
   * Runs all three steps synchronously on the current thread. params is not assigned here, so the
   * param helpers return null unless an earlier run set params.
   */
  public void executeCurrentThread(){
    onPreExecute();
    onPostExecute(doInBackground());
  }

  /**
   * Whether onPreExecute shows the progress dialog: by default when a progress message is set.
   */
  protected boolean isShowProgressDialog() {
    return mProgressMsg != null;
  }

  /**
   * The progress dialog, null until it is shown (or set).
   */
  public AbProgressDialog getProgressDialog() {
    return mProgressDialog;
  }

  public HttpAsyncTask<Params, Progress, Result> setProgressDialog(AbProgressDialog progressDialog) {
    this.mProgressDialog = progressDialog;
    return this;

  }
}
