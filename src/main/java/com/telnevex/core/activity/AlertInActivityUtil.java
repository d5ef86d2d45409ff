/*
 * Shows toasts and alert dialogs from any context. With an Activity the message appears there
 * directly; otherwise this class starts itself as a new-task activity carrying the text in extras
 * and shows the message once onStart runs. Click listeners cannot travel in an intent, so alert
 * stores them in two static maps under a random intentId that the intent carries. onStart looks
 * them up, and onDestroy removes them once the activity is finishing. When started only to host a
 * message, the activity finishes itself after a toast or after a dialog button is pressed.
 */
package com.telnevex.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.dialog.AlertDialog;

import java.util.HashMap;
import java.util.UUID;

/**
 * 当上下文是activity的时候展示对话框；上下文是service的时候以activity展示对话框
 */
public class AlertInActivityUtil extends Activity {

    /**
     * Only one dialog exists at a time. While this is set and its activity is not destroyed,
     * further alerts are dropped; each button handler clears it.
     */
    private static AlertDialog mAlertDialog = null;
    /**
     * Activity that shows mAlertDialog.
     */
    private static Activity mAlertActivity = null;
    /**
     * Keyed by intentId. Only non-null listeners are stored, so a lookup may return null.
     */
    private static HashMap<String, DialogInterface.OnClickListener> listener1Map = new HashMap<>();
    private static HashMap<String, DialogInterface.OnClickListener> listener2Map = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");

        String intentId = getIntent().getStringExtra("intentId");
        boolean isToast = getIntent().getBooleanExtra("isToast", false);

        // Kept until the host activity finishes, so a host recreated after rotation gets them
        // again.
        DialogInterface.OnClickListener listener1 = listener1Map.get(intentId);
        DialogInterface.OnClickListener listener2 = listener2Map.get(intentId);

        // A toast needs no window of its own, so the launched activity finishes right after
        // showing it.
        if (isToast) {
            if (getIntent().getBooleanExtra("toastLong", false)) {
                toastLongMessage(this, content, true);
            } else {
                toastMessage(this, content, true);
            }
        } else {
            String btnText1 = getIntent().getStringExtra("btnText1");
            String btnText2 = getIntent().getStringExtra("btnText2");
            alertMessage(this, title, content, true, btnText1, listener1, btnText2, listener2);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // Toast launches carry no intentId, so the key is null and both removals find nothing.
            String intentId = getIntent().getStringExtra("intentId");
            listener1Map.remove(intentId);
            listener2Map.remove(intentId);
        }
    }

    public static void toast(Context context, String content) {
        // From an Activity the toast shows directly and the caller is not finished, since
        // isNewActivity is false.
        if (context instanceof Activity) {
            toastMessage((Activity) context, content, false);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, AlertInActivityUtil.class);
            intent.putExtra("content", content);
            intent.putExtra("isToast", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void toastLong(Context context, String content) {
        if (context instanceof Activity) {
            toastLongMessage((Activity) context, content, false);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, AlertInActivityUtil.class);
            intent.putExtra("content", content);
            intent.putExtra("isToast", true);
            intent.putExtra("toastLong", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void alert(Context context, String title, String content) {
        alert(context, title, content, null, null, null, null);
    }

    public static void alert(Context context, String title, String content, String btnText1, DialogInterface.OnClickListener listener1, String btnText2, DialogInterface.OnClickListener listener2) {

        if (context instanceof Activity) {
            alertMessage((Activity) context, title, content, false, btnText1, listener1, btnText2, listener2);
        } else {

            // A fresh random key per launch keeps the listeners of concurrent alerts apart.
            String intentId = UUID.randomUUID().toString();

            if (listener1 != null) {
                listener1Map.put(intentId, listener1);
            }

            if (listener2 != null) {
                listener2Map.put(intentId, listener2);
            }

            Intent intent = new Intent();
            intent.setClass(context, AlertInActivityUtil.class);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("intentId", intentId);

            // Empty labels are left out; onStart then reads null, which alertMessage treats as
            // empty.
            if (StringUtil.isNotEmpty(btnText1)) {
                intent.putExtra("btnText1", btnText1);
            }

            if (StringUtil.isNotEmpty(btnText2)) {
                intent.putExtra("btnText2", btnText2);
            }

            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    public static void toastMessage(final Activity instance, String content, final boolean isNewActivity) {
        AlertUtil.toast(instance, content);
        if (isNewActivity)
            instance.finish();
    }

    public static void toastLongMessage(final Activity instance, String content, final boolean isNewActivity) {
        AlertUtil.toastLong(instance, content);
        if (isNewActivity)
            instance.finish();
    }

    private static void alertMessage(final Activity activity, String title, String content, final boolean isNewActivity,
                                     String btnText1, final DialogInterface.OnClickListener listener1,
                                     String btnText2, final DialogInterface.OnClickListener listener2) {

        // mAlertActivity is set together with mAlertDialog, so it is only read when a dialog
        // exists. A host that was destroyed while its dialog was up, with no button clearing it,
        // does not block new alerts.
        if (mAlertDialog == null || mAlertActivity.isDestroyed()) {
            AlertDialog.Builder builder = AlertDialog.createBuilder(activity);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setCancelable(false);

            // Button layout: with no labels there is one 确定 button that only closes. btnText1
            // gives the positive button with listener1, and btnText2 then adds a neutral one with
            // listener2. btnText2 alone becomes the positive button with listener2.
            if (StringUtil.isEmpty(btnText1) && StringUtil.isEmpty(btnText2)) {
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        dialog.cancel();
                        if (isNewActivity)
                            activity.finish();
                        mAlertDialog = null;
                    }
                });
            }

            if (StringUtil.isNotEmpty(btnText1)) {
                builder.setPositiveButton(btnText1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.cancel(dialog);
                        if (isNewActivity)
                            activity.finish();
                        // Cleared before the caller's listener runs, so an alert raised from
                        // inside that listener is shown rather than dropped.
                        mAlertDialog = null;
                        listener1.onClick(dialog, 0);
                    }
                });

                if (StringUtil.isNotEmpty(btnText2)) {
                    builder.setNeutralButton(btnText2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogUtils.cancel(dialog);
                            if (isNewActivity)
                                activity.finish();
                            mAlertDialog = null;
                            listener2.onClick(dialog, 0);
                        }
                    });
                }
            } else if (StringUtil.isNotEmpty(btnText2)) {
                builder.setPositiveButton(btnText2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtils.cancel(dialog);
                        if (isNewActivity)
                            activity.finish();
                        mAlertDialog = null;
                        listener2.onClick(dialog, 0);
                    }
                });
            }

            // The dialog is shown only after both statics are set, so the single-dialog check
            // holds from here until a button clears it.
            mAlertDialog = builder.create();
            mAlertActivity = activity;
            mAlertDialog.show();
        } else if (isNewActivity && mAlertActivity != activity) {
            activity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed; together with the non-cancelable dialog, this leaves only a button to
        // dismiss the message.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
