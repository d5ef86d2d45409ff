/*
 * Listens for broadcasts matching ZeroMqHandler.FILTER and reads the "message" extra as JSON. For
 * NOTIFY_NEW_CUSTOMER_CALL events on a subscribed table, it posts a notification naming the table
 * and carrying the request text. init registers one receiver instance per process, and
 * isBackground is a separate check of this app's process importance.
 */
package com.telnevex.iorder.ui.handler;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.utils.IorderNotificationHelper;

import java.util.List;
import java.util.Map;

/**
 * 处理NOTIFY_NEW_CUSTOMER_CALL消息
 */
public class NotifyNewCustomerCallHandler extends BroadcastReceiver {

    private static final String TAG = "NotifyNewCustomer";
    /**
     * Set under the synchronized init, so concurrent calls register only one receiver. The flag is
     * never reset, so later calls do nothing.
     */
    private static boolean isInit = false;

    /**
     * 执行初始化操作
     */
    public static synchronized void init(Context context) {
        if (!isInit) {
            // The receiver is registered on whichever context the first init call supplies.
            context.registerReceiver(new NotifyNewCustomerCallHandler(), ZeroMqHandler.FILTER);
            isInit = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String json = intent.getStringExtra("message");
        Map<String, Object> jo = SoldOutDishListHandler.parseJsonToMap(TAG, json);
        if (jo == null) return;
        if ("NOTIFY_NEW_CUSTOMER_CALL".equals(jo.get("EVENT_NAME"))) {
            Object data = jo.get("DATA");
            // DATA must be a Map, and TableNo and Request are then cast straight to String.
            if (data == null || !(data instanceof Map)) return;
            String TableNo = (String) ((Map) data).get("TableNo");
            String Request = (String) ((Map) data).get("Request");

            // 如果在订阅桌号列表中
            if (ParamSettingFragment.subscribeTable(TableNo)) {

                // 通知
                DishTable table = DishTable.findByBH(TableNo);
                // The table's name is used when DishTable.findByBH finds a row; otherwise the raw
                // table number is used. For example, number A1 with no row gives the title "A1
                // 呼叫服务员".
                String content;
                if (table == null) {
                    content = TableNo;
                } else {
                    content = table.getMc();
                }
                String ticker = "呼叫服务员", title;
                title = content + " " + ticker;
                IorderNotificationHelper.notify(context, ticker, title, Request);
            }

        }
    }

    public static boolean isBackground(Context context) {
        // Scans the running processes for one named after this package. It returns true only when
        // that process's importance is exactly IMPORTANCE_BACKGROUND, and false when the process
        // is not listed.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            }
        }
        return false;
    }

}
