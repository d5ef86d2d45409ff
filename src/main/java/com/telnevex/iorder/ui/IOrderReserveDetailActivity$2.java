/*
 * Watches a text field, and when the text is exactly 11 characters long and the activity's
 * customer name field is empty, asks ReserveHandler.searchCustomer for a customer. The result
 * comes back through IOrderReserveDetailActivity$2$$Lambda$1, which fills in the name and sex.
 */
package com.telnevex.iorder.ui;

import android.text.Editable;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.ui.handler.ReserveHandler;
import com.telnevex.iorder.v3model.CustomerInfo;

class IOrderReserveDetailActivity$2 extends ExTextWatcher {
    final IOrderReserveDetailActivity this$0;


    IOrderReserveDetailActivity$2(IOrderReserveDetailActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    public void afterTextChanged(Editable s) {
        // Any other length does nothing, so typing the 11th character triggers a search. A 12th
        // character does not, but deleting back from 12 to 11 searches again.
        if (s.length() == 11) {
            /*联系电话为手机号并调用*/
            String phone = s.toString();
            /*获取顾客的名字*/
            String currCustomerName = this.this$0.mHolder.edt_customer_name.getText().toString();
            /*号码是11位，并且顾客的名字未填写*/
            if (StringUtil.isNotEmpty(currCustomerName)){
                return;
            }

            ReserveHandler.searchCustomer(phone, IOrderReserveDetailActivity$2$$Lambda$1.lambdaFactory$(this));
        }
    }

    static void _lambda$afterTextChanged$0(IOrderReserveDetailActivity$2 watcher, CustomerInfo customer) {
        // The name is read again here, so a name entered before the result arrives is kept. A null
        // CustomerInfo or a null inner customer leaves both fields unchanged.
        if (StringUtil.isEmpty(watcher.this$0.mHolder.edt_customer_name.getText().toString()) && customer!= null&&customer.getCustomer()!=null) {
            watcher.this$0.mHolder.edt_customer_name.setText(customer.getCustomer().getName());
            watcher.this$0.updateCustomerSex(customer.getCustomer().getSex());
        }
    }
}
