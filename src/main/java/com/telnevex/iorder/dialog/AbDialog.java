package com.telnevex.iorder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.telnevex.core.activity.ExActivity;

/**
 * Base of the app's own dialogs: reports its creation to AbDialogCallbacks and to its ExActivity,
 * and looks resources up by name.
 */
public class AbDialog extends Dialog {

    private boolean mResumed = false;

    public AbDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AbDialogCallbacks.beforeCreate(this);
        super.onCreate(savedInstanceState);
        if (!needKeyboard() && getWindow() != null) {
            // the dialog brings its own keyboard: the system one stays hidden
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        Activity activity = getActivity();
        if (activity instanceof ExActivity) {
            ((ExActivity) activity).onDialogCreate(this);
        }
        AbDialogCallbacks.afterCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AbDialogCallbacks.onStart(this);
        if (!mResumed) {
            mResumed = true;
            onResumeFirst();
        }
    }

    /**
     * Runs once, the first time the dialog is shown.
     */
    protected void onResumeFirst() {
    }

    /**
     * false for dialogs that show their own keyboard.
     */
    public boolean needKeyboard() {
        return true;
    }

    /**
     * The activity the dialog was opened on (its owner, or the activity its context wraps).
     */
    public Activity getActivity() {
        Activity owner = getOwnerActivity();
        if (owner != null) {
            return owner;
        }
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int getIdentifier(String name, String type) {
        Context context = getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getRID(String name) {
        return getIdentifier(name, "id");
    }

    public int getRColorID(String name) {
        return getIdentifier(name, "color");
    }

    public int getRDrawableID(String name) {
        return getIdentifier(name, "drawable");
    }
}
