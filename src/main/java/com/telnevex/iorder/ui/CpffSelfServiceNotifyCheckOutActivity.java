/*
 * Shows a thank-you screen after a self-service bill is sent to checkout and, while the screen is
 * in the foreground, polls the server for that bill until it is settled. The bill arrives as the
 * "bill" Parcelable extra. onCreate either leaves at once or shows the amount due, and builds
 * uiHandler only in the second case. onResume starts the poll loop through that handler and
 * onPause stops it, so polling runs only while the screen is visible. The back key, the back
 * button and every server-driven exit go through finishAndIntoMain, which opens CpffMainActivity
 * and then tidies up the other activities.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.core.viewinject.VInjectClick;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.ExitAppUtil;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;

import java.math.BigDecimal;
import java.util.List;

public class CpffSelfServiceNotifyCheckOutActivity extends ExActivity {
    private Holder mHolder;
    private BillInfo mBill;
    private Handler uiHandler;
    /**
     * Message code used only by uiHandler; the poll loop re-posts it to itself.
     */
    private static final int REFRESH_BILL = 1232;

    /**
     * Starts this screen with the bill stored under "bill", the key onCreate reads back.
     */
    public static void into(ExActivity activity, BillInfo bill) {
        Intent intent = new Intent();
        intent.putExtra("bill", bill);
        intent.setClass(activity, CpffSelfServiceNotifyCheckOutActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpff_self_service_notify_check_out);
        mHolder = InjectHandler.init(this, Holder.class);
        Intent intent = getIntent();
        mBill = intent.getParcelableExtra("bill");
        loadWelcomeText();

        // When isSFYJ is false the screen is left immediately and uiHandler stays null, so
        // onResume and onPause neither start nor stop any polling.
        if (!mBill.isSFYJ()) {
            finishAndIntoMain();
        } else {
            mHolder.title1.setText("谢谢光临");
            if (isPaymentDone(mBill)) {
                mHolder.title2.setText("该账单已付款完成");
            } else {
                mHolder.title2.setText("请准备好您消费的应付金额" + mBill.getYSJE() + "元");
            }

            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == REFRESH_BILL) {
                        // Dropping any queued refresh first keeps at most one pending message, and
                        // each tick schedules one follow-up 8 seconds (8 * 1000 ms) later.
                        uiHandler.removeMessages(REFRESH_BILL);
                        queryIfBillPayedFinish();
                        uiHandler.sendEmptyMessageDelayed(REFRESH_BILL, 8 * 1000);
                    }
                }
            };
        }
    }

    /**
     * Treats the bill as paid when YSJE is empty or parses to zero. compareTo ignores scale, so
     * "0.00" counts as zero and "12.50" does not; text that BigDecimal cannot parse lands in the
     * catch and yields false.
     */
    private boolean isPaymentDone(BillInfo mBill) {
        try {
            return StringUtil.isEmpty(mBill.getYSJE()) ? true : (new BigDecimal(mBill.getYSJE()).compareTo(BigDecimal.ZERO) == 0);
        } catch (Exception exception) {

        }
        return false;
    }

    private void queryIfBillPayedFinish() {
        if (mBill == null) {
            return;
        }
        // Fetches the bill by its BH off the main thread; onPostExecute then runs on the main
        // thread and may leave the screen.
        new AsyncTask<BillInfo, Void, HttpResult<String>>() {

            @Override
            protected HttpResult<String> doInBackground(BillInfo... params) {
                return HttpAccess.getBillInfoByBillNO(params[0].getBH());
            }

            @Override
            protected void onPostExecute(HttpResult<String> result) {
                if (result.isSuccess()) {
                    XMLHead head = XMLHead.parse(result.getData());
                    if (head.isSuccess()) {
                        List<BillInfo> billInfoList = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
                        // The first returned bill decides: ZT equal to "1" ends the screen, and
                        // any other status waits for the next poll. An empty list is also taken as
                        // a reason to leave.
                        if (billInfoList.size() > 0) {
                            BillInfo billInfo = billInfoList.get(0);
                            if ("1".equals(billInfo.ZT)) {
                                finishAndIntoMain();
                            }
                        } else {
                            finishAndIntoMain();
                        }
                    } else {
                        // The loop keeps running after a failed response, so this toast can repeat
                        // on every poll until a query succeeds.
                        Toast.makeText(getExActivity(), head.Result, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getExActivity(), result.getMsg(), Toast.LENGTH_LONG).show();
                }
            }

        }.execute(mBill);
    }

    private void finishAndIntoMain() {
        Intent intent = new Intent();
        intent.setClass(getExActivity(), CpffMainActivity.class);
        startActivity(intent);
        ActivityAnimationSwitcherUtils.start(getExActivity());
        // The one-second delay lets CpffMainActivity start before
        // ExitAppUtil.finishActivityWithout is called with CpffMainActivity as the class to keep.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ExitAppUtil.finishActivityWithout(CpffMainActivity.class);
            }
        }.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (uiHandler != null) {
            // Sends the refresh at once, so each resume queries immediately; the handler then
            // keeps rescheduling itself every 8 seconds.
            uiHandler.sendEmptyMessage(REFRESH_BILL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (uiHandler != null) {
            uiHandler.removeMessages(REFRESH_BILL);
        }
    }

    private void loadWelcomeText() {
        SystemParamLoader.load(new UtilCallback<SystemParam>() {
            @Override
            public void callback(SystemParam systemParam) {
                // The loader may hand back null, in which case title1 is left as it is.
                if (systemParam != null) {
                    mHolder.title1.setText("谢谢光临" + systemParam.getHotelName());
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAndIntoMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void on_back_btn_click() {
        finishAndIntoMain();
    }

    public static class Holder implements VHolder {
        public TextView title;
        @VInjectClick
        public View back_btn;
        public TextView title1;
        public TextView title2;
        public TextView title3;
    }
}
