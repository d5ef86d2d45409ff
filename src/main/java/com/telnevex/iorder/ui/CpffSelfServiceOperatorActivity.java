/*
 * Operator screen for the self-service terminal, showing the table number, operator id and, when a
 * bill was passed, its bill number, taken from CpffSettingFragment settings and the "bill" extra.
 * The public into opens it only through the success callback of
 * UtilSelfServiceCheckOperator.check. From here the operator can log in to the regular
 * MainActivity, settle and clear the current bill with the configured operator credentials, or
 * stop the self-service timer. After the configured screen timeout, the app returns toward
 * CpffMainActivity.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.UtilClearSelectBillDish;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.dialog.LoginDialog;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.CpffSelfServiceTimerHandler;
import com.telnevex.iorder.utils.CardFocusUtil;
import com.telnevex.iorder.utils.ExitAppUtil;

public class CpffSelfServiceOperatorActivity extends CpffExActivity {
    private Holder mHolder;
    private BillInfo mBillInfo;
    private String mOperatorId;
    private String mOperatorPwd;
    private String mTableNo;

    /**
     * Does nothing when the caller's isActivity() is false. Otherwise the screen is opened from
     * inside the callback given to UtilSelfServiceCheckOperator.check, so it opens only when check
     * invokes that callback.
     */
    public static void into(final ExActivity activity, final BillInfo billInfo) {
        if (!activity.isActivity()) {
            return;
        }
        final UtilCallback<Session> OnLoginSuccessListener = new UtilCallback<Session>() {
            @Override
            public void callback(Session session) {
                CpffSelfServiceOperatorActivity.into(billInfo, activity);
            }
        };
        UtilSelfServiceCheckOperator.check(activity, OnLoginSuccessListener);
    }

    /**
     * Has the same parameters in swapped order, which lets it be a private overload. A null bill
     * is simply left out of the intent, and onCreate then hides the bill row and the checkout
     * button.
     */
    private static void into(final BillInfo billInfo, final ExActivity activity) {
        Intent intent = new Intent();
        if (billInfo != null) {
            intent.putExtra("bill", billInfo);
        }
        intent.setClass(activity, CpffSelfServiceOperatorActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_self_service_operator);

        Intent intent = getIntent();
        mBillInfo = intent.getParcelableExtra("bill");

        // Operator id and password are read once here and reused as the Session credentials in
        // on_check_out_bill_btn_click.
        mOperatorId = CpffSettingFragment.get_cpff_self_service_operator();
        mOperatorPwd = CpffSettingFragment.get_cpff_self_service_operator_pwd();
        mTableNo = CpffSettingFragment.get_cpff_self_service_table_no();

        mHolder = InjectHandler.init(this, Holder.class);
        mHolder.table_info.setText("当前台号：" + mTableNo);
        if (mBillInfo != null) {
            mHolder.bill_info.setText("当前单号：" + mBillInfo.getBH());
        } else {
            mHolder.bill_info.setVisibility(View.GONE);
            // Hiding the checkout button when there is no bill means on_check_out_bill_btn_click
            // is reached only with a non-null mBillInfo.
            mHolder.check_out_bill_btn.setVisibility(View.GONE);
        }
        mHolder.operator_info.setText("当前操作员：" + mOperatorId);
    }

    @Override
    public void onScreenTimeOut(long timeout) {
        // On inactivity, ExitAppUtil.finishActivityWithout is called with CpffMainActivity as the
        // activity to keep; the interval comes from the setting that getScreenTimeOut returns.
        ExitAppUtil.finishActivityWithout(CpffMainActivity.class);
    }

    @Override
    public long getScreenTimeOut() {
        return CpffSettingFragment.get_cpff_self_service_screen_time_out();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }
        // Any key other than back clears card focus on bill_info before the default key handling
        // runs.
        CardFocusUtil.clear(mHolder.bill_info, keyCode);
        return super.onKeyDown(keyCode, event);
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(getExActivity());
    }

    public void on_back_btn_click() {
        finishThis();
    }

    public void on_operator_enter_btn_click() {
        // The dialog performs the login check itself. On success the session is stored through
        // SessionHandler before MainActivity is opened, and the callback passed to
        // MainActivity.into plays the enter animation.
        new LoginDialog.Builder(getExActivity())
                .setLoginBtnText("登录")
                .setIsLoginCheck(true)
                .setOnLoginSuccessCallback(new UtilCallback<Session>() {
                    @Override
                    public void callback(Session param) {
                        SessionHandler.storeSession(param);
                        MainActivity.into(getExActivity(), new UtilCallback<Void>() {
                            @Override
                            public void callback(Void param) {
                                ActivityAnimationSwitcherUtils.start(getExActivity());
                            }
                        });
                    }
                }).show();
    }

    public void on_check_out_bill_btn_click() {
        AlertUtil.alert(getExActivity(), "您确定要结账清台吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkout runs as the configured self-service operator, not with a session
                // from the login dialog.
                final Session session = new Session(mOperatorId, mOperatorPwd);
                UtilPayBillCheckout.checkout(getExActivity(), session, mBillInfo.getBH(), false, new UtilCallback<String>() {
                    @Override
                    public void callback(String s) {
                        // The callback string carries a status prefix. For "success:Paid" the
                        // bill's selected dishes are cleared and "Paid" is shown. Any other string
                        // has its first eight characters, the length of "failure:", removed before
                        // display.
                        if (s.startsWith("success:")) {
                            UtilClearSelectBillDish.execute(getExActivity(), mBillInfo.getBH());
                            AlertUtil.alert(getExActivity(), s.substring("success:".length()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The timer is stopped and the screen closed only after the
                                    // operator dismisses the success alert.
                                    CpffSelfServiceTimerHandler.stopTimer();
                                    finishThis();
                                }
                            });
                        } else {
                            AlertUtil.alert(getExActivity(), s.substring("failure:".length()));
                        }
                    }
                });
            }
        });
    }

    public void on_stop_timer_click() {
        // Stopping the timer needs confirmation and, unlike the checkout path, leaves this screen
        // open.
        AlertUtil.alert(getExActivity(), "确定要停止计时吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CpffSelfServiceTimerHandler.stopTimer();
            }
        }, true);
    }

    public static class Holder implements VHolder {
        public TextView table_info;
        @VInjectClick
        public View back_btn;
        public TextView bill_info;
        public TextView operator_info;
        @VInjectClick
        public View operator_enter_btn;
        @VInjectClick
        public View check_out_bill_btn;
        @VInjectClick
        public View stop_timer;
    }
}
