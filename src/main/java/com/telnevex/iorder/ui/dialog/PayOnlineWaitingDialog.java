/*
 * Waits for an online payment by polling its state: onCreate posts a runnable to the UI handler,
 * which queries PayOnlineHandler and, while a payment is pending, reposts itself five seconds
 * later. When nothing is pending the dialog cancels and an OnPayStateChangeEvent for the bill is
 * posted on the EventBus. The close button stops polling and dismisses; the cancel button stops
 * polling, asks PayOnlineHandler to close the third-party order and dismisses once that call
 * answers. The isClosing flag, shared by the buttons and the poll callback, makes a reply that
 * arrives after closing be ignored.
 */
package com.telnevex.iorder.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.event.OnPayStateChangeEvent;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AbDialog;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.download.PayOnlineHandler;

import org.greenrobot.eventbus.EventBus;

public class PayOnlineWaitingDialog extends AbDialog implements DialogInterface.OnCancelListener {

    private Holder mHolder;
    private String billNo;
    private String subjectNo;
    private OnClickListener onSuccessListener;
    /**
     * Set by either button; once true, a later query reply neither reschedules polling nor posts
     * the paid event.
     */
    private boolean isClosing = false;
    private ExActivity activity;

    private PayOnlineWaitingDialog(ExActivity context, int theme) {
        super(context, theme);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_pay_online_waiting_dialog);
        mHolder = InjectHandler.init(this, Holder.class);
        setOnCancelListener(this);

        // Polling starts as soon as the dialog is created, so billNo and subjectNo must be set
        // before show().
        queryPayState();
    }

    private void queryPayState() {
        ExApplication.get().uiHandler().post(queryPayStateRunner);
    }

    /**
     * Kept in a field so the same instance can be removed from and reposted to the UI handler.
     */
    private Runnable queryPayStateRunner = new Runnable() {
        @Override
        public void run() {
            mHolder.tv_tip_text.setText("正在查询用户支付状态...");
            PayOnlineHandler.queryPayState(activity, billNo, subjectNo, new UtilCallback<Boolean>() {
                @Override
                public void callback(Boolean haveWaitPayOrder) {
                    // Drops any poll still queued before deciding whether to schedule the next
                    // one, so polls do not pile up.
                    ExApplication.get().uiHandler().removeCallbacks(queryPayStateRunner);

                    // A reply that arrives after either button was pressed, or after the activity
                    // began finishing, ends polling here.
                    if (isClosing || activity.isFinishing()){
                        return;
                    }

                    if (haveWaitPayOrder) {
                        mHolder.tv_tip_text.setText("等待用户支付中...");
                        // Example: a pending reply at time 0 schedules the next query at 5000 ms,
                        // and each further pending reply adds another five seconds.
                        ExApplication.get().uiHandler().postDelayed(queryPayStateRunner, 5000);
                    } else {
                        // The dialog is cancelled first, then subscribers receive billNo with
                        // state 0.
                        cancelDialog();
                        //支付成功
                        EventBus.getDefault().post(new OnPayStateChangeEvent(billNo, 0));
                    }
                }
            });
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    private static class Holder implements VHolder {
        @VInjectClick
        public View btn_close;
        @VInjectClick
        public TextView tv_cancel_btn;
        public TextView tv_tip_text;
    }

    public static class Builder {

        private PayOnlineWaitingDialog dialog;

        private Builder(ExActivity context, int theme) {
            dialog = new PayOnlineWaitingDialog(context, theme);
        }

        /**
         * Non-cancelable, so the back key does not interrupt polling; only the two buttons end it.
         */
        public Builder(ExActivity context) {
            this(context, R.style.Theme_CPFF_Light_Dialog);
            dialog.setCancelable(false);
        }

        public Builder show() {
            dialog.show();
            return this;
        }

        public Builder setSuccessListener(OnClickListener listener) {
            dialog.onSuccessListener = listener;
            return this;
        }

        public Builder setBillNO(String billNO) {
            dialog.billNo = billNO;
            return this;
        }

        public Builder setSubjectNo(String subjectNo) {
            dialog.subjectNo = subjectNo;
            return this;
        }
    }

    public void on_btn_close_click() {
        // Removing the queued runner covers a poll not yet run, and isClosing covers a query
        // already in flight.
        ExApplication.get().uiHandler().removeCallbacks(queryPayStateRunner);
        isClosing = true;
        cancelDialog();
    }

    public void on_tv_cancel_btn_click() {
        mHolder.tv_tip_text.setText("撤销支付中...");
        ExApplication.get().uiHandler().removeCallbacks(queryPayStateRunner);
        isClosing = true;
        // The dialog closes once the close-order call answers, whatever Boolean it returns.
        PayOnlineHandler.closeThirdPayOrder(activity, billNo, subjectNo, new UtilCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                cancelDialog();
            }
        });
    }

    private void cancelDialog() {
        this.cancel();
    }
}
