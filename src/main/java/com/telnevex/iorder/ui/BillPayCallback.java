/*
 * Handles the outcome of the pay-bill dialog for a BillInfoActivity. On success it closes the bill
 * screen, and half a second later it finishes every activity except MainActivity and
 * IOrderHomeActivity. Cancel does nothing. On error it shows an alert and leaves the screen only
 * once the user acknowledges it.
 */
package com.telnevex.iorder.ui;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.dialog.PayBillInfoDialog;
import com.telnevex.iorder.ui.fragment.TableGroupFragment;
import com.telnevex.iorder.utils.ExitAppUtil;

//菜单结账的回调
class BillPayCallback implements PayBillInfoDialog.CallbackListener {
    final BillInfoActivity billInfoActivity;

    BillPayCallback(BillInfoActivity billInfoActivity) {
        this.billInfoActivity = billInfoActivity;
    }

    @Override
    public void onPaySuccess(BillInfo billInfo) {
        ActivityAnimationSwitcherUtils.finish(billInfoActivity.getExActivity());
        ExApplication.postDelayed(() -> ExitAppUtil.finishActivityWithout(MainActivity.class, IOrderHomeActivity.class), 500);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(final String errorMsg) {
        AlertUtil.alert(billInfoActivity, errorMsg, (dialog, which) -> {
            billInfoActivity.closeProgressDialog();
            // Sets TableGroupFragment's static refresh flag before the bill screen closes.
            TableGroupFragment.mRefreshTableStatus = true;
            ActivityAnimationSwitcherUtils.finish(billInfoActivity.getExActivity());
        });
    }
}
