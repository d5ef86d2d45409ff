/*
 * Lets the user choose a restaurant type, and the choice sets three quick-dish preference flags.
 * execute shows the chooser automatically two seconds after it is called, but only the first time,
 * because a flag records that it was shown. show opens the same chooser on demand with a cancel
 * button.
 */
package com.telnevex.iorder.ui.handler;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.bean.KeyCharSequence;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AlertDialog;

public class CheckAndSelectIOrderModelHandler {
    /**
     * Flag stored in the preferences returned by getMinJieKaiFaProperties, not in the default
     * preferences used for the three mode flags.
     */
    private final static String key = "show_iorder_model_select_list_dialog";

    public static void execute(final ExActivity activity) {
        // Handler() without a looper binds to the calling thread's looper, so execute must be
        // called on a looper thread, normally the UI thread.
        new Handler().postDelayed(() -> {
            SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaProperties(activity);

            boolean isShow = sp.getBoolean(key, false);
            // The flag is written only when the dialog is actually shown; if the activity was
            // finishing, the next execute tries again.
            if (!isShow && !activity.isFinishing()) {
                show(activity, false);
                sp.edit().putBoolean(key, true).apply();
            }
        }, 2000);
    }

    public static void show(final ExActivity activity) {
        show(activity, true);
    }

    /**
     * On the first-run path there is no cancel button, and with setCancelable(false) the user must
     * pick one of the items.
     */
    private static void show(final ExActivity activity, boolean isHasCancelButton) {
        if (activity.isFinishing()) {
            return;
        }

        final KeyCharSequence[] items = new KeyCharSequence[]{
                new KeyCharSequence("normal", "传统中餐火锅"),
                new KeyCharSequence("quick_food_first", "快餐(点餐立即结账)"),
                new KeyCharSequence("quick_food_end", "快餐(先点餐后结账)")
        };

        final AlertDialog.Builder builder = AlertDialog.createBuilder(activity)
                .setTitle("请选择餐厅类型")
                .setListViewDivider(0.6f, RUtils.getColor(R.color.gray00))
                .setItems(items, (di, i) -> {
                    KeyCharSequence item = items[i];
                    String quickDishAutoOpenTable = "quick_dish_auto_open_table";
                    String quickDishSendAndPayBill = "quick_dish_send_and_pay_bill";
                    String quickDishPayBillInBillInfo = "quick_dish_pay_bill_in_bill_info";

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ExApplication.get()).edit();

                    // All three flags are reset to false first, so "normal" leaves them all false.
                    editor.putBoolean(quickDishAutoOpenTable, false)
                            .putBoolean(quickDishSendAndPayBill, false)
                            .putBoolean(quickDishPayBillInBillInfo, false);

                    // quick_food_first sets all three flags true; quick_food_end sets auto-open
                    // and pay-in-bill-info true but send-and-pay false.
                    if ("quick_food_first".equals(item.getKey())) {
                        editor.putBoolean(quickDishAutoOpenTable, true)
                                .putBoolean(quickDishSendAndPayBill, true)
                                .putBoolean(quickDishPayBillInBillInfo, true);

                    } else if ("quick_food_end".equals(item.getKey())) {
                        editor.putBoolean(quickDishAutoOpenTable, true)
                                .putBoolean(quickDishSendAndPayBill, false)
                                .putBoolean(quickDishPayBillInBillInfo, true);
                    }

                    editor.apply();

                })
                .setCancelable(false);
        if (isHasCancelButton) {
            builder.setNeutralButton("取消", (di, i) -> di.cancel());
        }
        builder.show();
    }
}
