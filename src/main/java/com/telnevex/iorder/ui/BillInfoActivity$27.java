/*
 * Handles a pick from the customer selection dialog. It hands the activity, the dialog, the
 * current bill's BH and the chosen VipCustomer to MemberCardPayHandler.onBindMemberSelected. The
 * callback it supplies reloads the bill's dish list and ignores the string it receives.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.dto.VipCustomer;
import com.telnevex.iorder.ui.dialog.SelectVipCustomerDialog;
import com.telnevex.iorder.ui.handler.MemberCardPayHandler;

class BillInfoActivity$27 extends SelectVipCustomerDialog.InputCallback {
    final BillInfoActivity activity;

    BillInfoActivity$27(BillInfoActivity activity) {
        this.activity = activity;
    }

    public void callback(SelectVipCustomerDialog dialog, VipCustomer vipCustomer, String result) {
        MemberCardPayHandler.onBindMemberSelected(this.activity.getExActivity(), dialog, this.activity.mBillInfo.getBH(), vipCustomer, new UtilCallback<String>() {
            public void callback(String s) {
                activity.refreshBillDishList();
            }
        });
    }
}
