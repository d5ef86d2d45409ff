/*
 * Registers itself with the activity and dialog callback registries when constructed, and adjusts
 * windows as activities and dialogs are created. Before creation, a window is switched to full
 * screen and an activity is forced to landscape. This happens only when UtilPackage.isCpff() holds
 * and the source is neither one of the listed iOrder activities nor a dialog belonging to one. In
 * every other case canScale returns true and the window is left as it is. updateWindowToWidth is
 * the helper WindowWidthPreDrawListener calls to narrow a window.
 */
package com.telnevex.iorder.ui.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.telnevex.core.activity.ActivityCallbacks;
import com.telnevex.iorder.dialog.AbDialogCallbacks;
import com.telnevex.iorder.ui.AppPermissionActivity;
import com.telnevex.iorder.ui.BillInfoActivity;
import com.telnevex.iorder.ui.IOrderReserveDetailActivity;
import com.telnevex.iorder.ui.IOrderReserveMainActivity;
import com.telnevex.iorder.ui.MainActivity;
import com.telnevex.iorder.ui.MemberInfoActivity;
import com.telnevex.iorder.ui.SelectATableActivity;
import com.telnevex.iorder.ui.SelectBillDishActivity;
import com.telnevex.iorder.ui.SendTakeDishListActivity;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.qrcode.MipcaActivityCapture;
import com.qualenix.spring.annotation.Component;

@Component
public class CpffIOrderUIAdapter implements ActivityCallbacks.ActivityCallback, AbDialogCallbacks.ExDialogCallback {
  /**
   * Registration happens per instance, so each instance that is created receives both sets of
   * callbacks.
   */
  public CpffIOrderUIAdapter() {
    ActivityCallbacks.addCallback(this);
    AbDialogCallbacks.addCallback(this);
  }

  @Override
  public void beforeCreate(Dialog dialog) {
    handleAdapterBeforeCreate(dialog, dialog.getWindow());
  }

  @Override
  public void afterCreate(Dialog dialog) {

  }

  @Override
  public void beforeCreate(Activity activity) {
    handleAdapterBeforeCreate(activity, activity.getWindow());
  }

  @Override
  public void onStart(Activity activity) {
    handleAdapterAfterCreate(activity, activity.getWindow());
  }

  @Override
  public void afterCreate(Activity activity) {

  }

  @Override
  public void onStart(Dialog dialog) {
    handleAdapterAfterCreate(dialog, dialog.getWindow());
  }

  private void handleAdapterAfterCreate(Object source, Window window) {
    if (canScale(source)) {
      return;
    }
  }

  /**
   * Centers the window horizontally and sets its width in pixels, writing the params back through
   * setAttributes so the change is applied.
   */
  final void updateWindowToWidth(Window window, int width) {
    WindowManager.LayoutParams winLP = window.getAttributes();
    winLP.gravity = Gravity.CENTER_HORIZONTAL;
    winLP.width = width;
    window.setAttributes(winLP);
  }

  private void handleAdapterBeforeCreate(Object source, Window window) {
    if (canScale(source)) {
      return;
    }


    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if(source instanceof Activity){
      ((Activity) source).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
  }

  /**
   * True means leave the window untouched. That is every window outside the Cpff package, and
   * inside it only iOrder activities and their dialogs.
   */
  private boolean canScale(Object source) {
    if (!UtilPackage.isCpff()) {
      return true;
    }

    return isIOrderComponent(source);
  }

  private boolean isIOrderComponent(Object source) {
    if (isIOrderActivity(source)) {
      return true;
    }

    // A dialog counts when its owner activity is an iOrder activity, or, failing that, when its
    // context after unwrapping one ContextWrapper layer is one. If neither yields an Activity,
    // isIOrderActivity receives null and returns false.
    if (source instanceof Dialog) {
      Activity activity = ((Dialog) source).getOwnerActivity();
      if (activity == null) {
        Context context = ((Dialog) source).getContext();
        if (context instanceof ContextWrapper) {
          context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
          activity = (Activity) context;
        }
      }
      if (isIOrderActivity(activity)) {
        return true;
      }
    }

    return false;
  }

  /**
   * instanceof is false for null, so a null source never counts as an iOrder activity.
   */
  private boolean isIOrderActivity(Object source) {
    return source instanceof MainActivity
            || source instanceof BillInfoActivity
            || source instanceof SendTakeDishListActivity
            || source instanceof SelectATableActivity
            || source instanceof MemberInfoActivity
            || source instanceof MipcaActivityCapture
            || source instanceof SelectBillDishActivity
            || source instanceof IOrderReserveMainActivity
            || source instanceof IOrderReserveDetailActivity
            || source instanceof AppPermissionActivity
            ;
  }
}
