/*
 * Listens for message-queue broadcasts of the "NOTIFY_BILL_SHROFF" event, which reports that a
 * bill has been paid. It shows a notification when the bill's table is subscribed in settings.
 * When the paid bill is the one last passed to add, it alerts the top activity and closes the bill
 * screens. add records that bill number and registers the receiver on the application context the
 * first time. The receiver and the tracked bill number are static and shared across the whole app,
 * and only one bill is tracked at a time.
 */
package com.telnevex.iorder.ui.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.BillInfoActivity;
import com.telnevex.iorder.ui.SelectBillDishActivity;
import com.telnevex.iorder.ui.SendTakeDishListActivity;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.utils.IorderNotificationHelper;

import java.util.Map;

public class BackOnBillOffHandler {
    private static final String TAG = "BackOnBillOffHandler";
    /**
     * Empty until add is called; holds a single bill number, so each add replaces the previous
     * one.
     */
    private static String mCurrentBillNo = "";

    private static boolean mInit = false;

    /**
     * Synchronized and guarded by mInit so the receiver is registered once; if registration
     * throws, mInit stays false and the next add tries again.
     */
    private synchronized static void init(){
        if (!mInit){
            try{
                ExApplication.get().registerReceiver(MQ_RECEIVER, ZeroMqHandler.FILTER);

                mInit = true;
            }catch(Exception e){
                //noop
            }
        }
    }

    private static final BroadcastReceiver MQ_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");

            // The message is parsed as JSON into a map; null means it could not be parsed, and the
            // broadcast is ignored.
            Map<String, Object> jo = SoldOutDishListHandler.parseJsonToMap(TAG, message);
            if (jo == null){
                return;
            }

            final String eventName = (String) jo.get("EVENT_NAME");

            if ("NOTIFY_BILL_SHROFF".equals(eventName)){
                final Object o = jo.get("DATA");
                // The payload must be a map, otherwise the event is ignored.
                if (!(o instanceof Map)){
                    return;
                }

                final Map map = (Map) o;
                final String offBillNo = (String) map.get("billNo");

                String tableName = (String) map.get("tableName");
                String tableNo = (String) map.get("tableNo");

                // Missing table name or number become empty strings so the texts below never
                // contain the word "null".
                if (StringUtil.isEmpty(tableName)){ tableName = "";}
                if (StringUtil.isEmpty(tableNo)){ tableNo = "";}

                // An event without a bill number is dropped before any notification is shown.
                if (!StringUtil.isNotEmpty(offBillNo)){
                    return;
                }

                String title = tableName + "结账成功";
                String content = title + ",单号：" + offBillNo;

                // Only subscribed tables get a notification, but the current-bill check below runs
                // either way.
                if (ParamSettingFragment.subscribeTable(tableNo)){
                    IorderNotificationHelper.notify(context, title, title, content);
                }

                if (offBillNo.equals(mCurrentBillNo)){
                    onCurrentBillOff(content);
                }
            }
        }
    };

    private static void onCurrentBillOff(String content) {
        // The refresh flag is set before the top-activity check, so table status is refreshed even
        // when no activity is on screen.
        TableGroupFragment.mRefreshTableStatus = true;
        final ExActivity currentActivity = ExActivity.getTopActivity();
        if (currentActivity == null) {
            return;
        }

        AlertUtil.alert(currentActivity, AlertUtil.getAppName(currentActivity), content, (dialog, which) -> {
            // Confirming the alert dismisses it and then finishes the three bill-related screens,
            // so the user can no longer work on the paid bill.
            DialogUtils.Cancel(dialog);
            ExitActivity.finishActivity(
                    BillInfoActivity.class,
                    SelectBillDishActivity.class,
                    SendTakeDishListActivity.class);
        }, false, false);
    }

    public static void add(String billNo){
        if (StringUtil.isEmpty(billNo)){
            // An empty bill number is rejected with a NullPointerException, so callers must pass a
            // real number.
            throw new NullPointerException("bill no is empty");
        }

        if (!mCurrentBillNo.equals(billNo)){
            mCurrentBillNo = billNo;
        }

        init();
    }
}
