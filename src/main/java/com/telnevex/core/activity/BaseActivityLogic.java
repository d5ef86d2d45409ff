/*
 * Holds an Activity and forwards view lookup, intent access, starting and finishing to it, so
 * screen logic can live outside the Activity class. Subclasses implement onCreate and override
 * onViewClicked, which the shared onClickListener calls for any view it is set on.
 */
package com.telnevex.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telnevex.core.utils.AlertUtil;

public abstract class BaseActivityLogic {
  protected Activity activity;

  public BaseActivityLogic(Activity activity) {
    this.activity = activity;
  }

  /**
   * savedInstanceState is not kept; only the activity is stored, the same as the one-argument
   * constructor.
   */
  public BaseActivityLogic(Activity activity, Bundle savedInstanceState) {
    this.activity = activity;
  }

  public abstract void onCreate(Bundle savedInstanceState);

  public View findViewById(int rId) {
    return activity.findViewById(rId);
  }

  public Intent getIntent() {
    return activity.getIntent();
  }

  protected View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onViewClicked(v);
    }
  };

  protected void onViewClicked(View v) {

  }

  public void toastString(String msg) {
    AlertUtil.toast(msg);
  }

  public void startActivity(Intent intent) {
    activity.startActivity(intent);
  }

  public void finish() {
    activity.finish();
  }

}
