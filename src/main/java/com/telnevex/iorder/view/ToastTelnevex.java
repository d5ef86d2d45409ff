/*
 * Shows short or long toasts using a custom layout, centred on the screen. The toast methods build
 * from the application context, and makeText lets a caller supply its own. createToast picks the
 * context used to inflate the view: a given non-Application context first, then the top activity,
 * then the given context as a last resort.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.Application;
import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.R;

public class ToastTelnevex {

    public static void toast(String msg){
        toast(msg, Toast.LENGTH_SHORT);
    }

    public static void toast(String msg,int duration){
        Toast toast = createToast(ExApplication.get(), msg, duration);
        toast.show();
    }

    private static Toast createToast(Context context, String msg, int duration){

        // Prefer a non-Application context, then the top activity, then the given context
        Context useContext = null;
        // For example, when the Application is passed, this step is skipped and the top activity
        // is tried. If there is no top activity, the Application itself is used.
        if (!(context instanceof Application)){
            useContext = context;
        }

        if (useContext == null){
            useContext = ExActivity.getTopActivity();
        }
        if (useContext == null){
            useContext = context;
        }

        View view = View.inflate(useContext, R.layout.iorder_toast_telnevex, null);
        TextView message = view.findViewById(R.id.tv_message);
        message.setText(msg);

        Toast toast = new Toast(useContext);
        // Centred, then shifted 20 pixels down from the middle.
        toast.setGravity(Gravity.CENTER, 0, 20);
        toast.setDuration(duration);
        toast.setView(view);
        return toast;
    }

    public static void toastLong(String msg){
        toast(msg, Toast.LENGTH_LONG);
    }

    /**
     * Only builds the toast; the caller has to call show on it.
     */
    public static Toast makeText(Context context, String msg, int duration){
        return createToast(context, msg, duration);
    }
}
