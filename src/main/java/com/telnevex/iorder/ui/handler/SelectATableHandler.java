/*
 * Acts as a relay Activity for picking a table. select stores the checker and callback in static
 * fields and starts this class. onCreate then launches SelectATableActivity for a result, and
 * onActivityResult hands the returned Intent to the callback, finishes, and resets the static
 * state. While one pick is pending, further select calls are dropped. selectAvailable adds a check
 * on the returned table state before passing the table on.
 */
package com.telnevex.iorder.ui.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableState;
import com.telnevex.iorder.ui.SelectATableActivity;
import com.telnevex.iorder.ui.UtilCallback;

public class SelectATableHandler extends ExActivity {
    /**
     * Cleared only in onActivityResult for request code 5, so every select made before that result
     * arrives is ignored.
     */
    private static boolean isBusy = false;
    private static SelectATableActivity.TableChecker checker;
    private static UtilCallback<Intent> callback;

    public static void select(Context context, Intent intent, UtilCallback<Intent> callback) {
        select(context, intent, null, callback);
    }

    public static void selectAvailable(ExActivity activity, UtilCallback<DishTable> callback) {
        select(activity, new Intent(), null, new UtilCallback<Intent>() {
            @Override
            public void callback(Intent intent) {
                DishTable dishTable = intent.getParcelableExtra("dish_table");
                TableState state = intent.getParcelableExtra("table_state");
                // Only the "0" and "2" state values are rejected with an alert. Any other value,
                // including a null zt, passes the table on.
                if (state == null) {
                    AlertUtil.alert(activity, "不正确的餐台状态");
                } else if ("0".equals(state.getZt())) {
                    AlertUtil.alert(activity, "餐台已损坏");
                } else if ("2".equals(state.getZt())) {
                    AlertUtil.alert(activity, "餐台已经被预订");
                } else {
                    callback.callback(dishTable);
                }
            }
        });
    }

    public static void select(Context context, Intent intent, SelectATableActivity.TableChecker checker, UtilCallback<Intent> callback) {
        if (isBusy) {
            return;
        }
        isBusy = true;

        // Kept static because the Activity instance is created by the system and cannot receive
        // these objects through the Intent.
        SelectATableHandler.checker = checker;
        SelectATableHandler.callback = callback;

        intent.setClass(context, SelectATableHandler.class);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launches the picker only on first creation. A recreated instance just waits for the
        // result that is already pending.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            putForwardParams("table_checker", checker);
            intent.setClass(getExActivity(), SelectATableActivity.class);
            // Request code 5 must match the check in onActivityResult.
            startActivityForResult(intent, 5);
            ActivityAnimationSwitcherUtils.start(getExActivity());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (5 == requestCode) {
            if (resultCode == RESULT_OK) {
                // The callback runs only on RESULT_OK. A cancelled pick still finishes this
                // Activity and resets the state below.
                callback.callback(data);
            }

            // Clearing the static fields and isBusy after the callback lets the next select run.
            this.finish();
            callback = null;
            checker = null;
            isBusy = false;
        }
    }
}
