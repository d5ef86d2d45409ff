/*
 * Clears the dishes selected for a bill: the TakeDishManager entries, the stored sign key and
 * every preference whose key starts with add_tc_ plus the bill number.
 */
package com.telnevex.iorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.handler.TakeDishManager;

import java.util.Map;

public class UtilClearSelectBillDish {

    public static void execute(Context context, OpenBillInfo openBillInfo) {
        execute(context, openBillInfo.getBillNO());
        // The same cleanup runs for the mock bill number derived from this bill.
        execute(context, OpenBillInfo.generateMockBillNumber(openBillInfo.billNO));
    }

    public static void execute(Context context, String billNO) {
        TakeDishManager.removeAll(billNO);

        SharedPreferences pref = SharedPreferencesUtils.getMinJieKaiFaProperties(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TakeDishManager.getSignKey(billNO), null);

        Map<String, ?> map = pref.getAll();
        for (String key : map.keySet()) {
            // The trailing underscore keeps bill 12 from clearing the keys of bill 123.
            if (key.startsWith("add_tc_" + billNO + "_"))
                editor.remove(key);
        }
        editor.apply();
    }
}
