/*
 * Full-screen menu of bill actions for one table: the Builder stores the bill, table, title,
 * waiting-dish flag and callback on the dialog, onCreate inflates the layout and wires every
 * button, and each click is forwarded to the BillOptionsInterface callback. Builder setters must
 * run before the dialog is shown, because initView reads those fields once during onCreate to pick
 * which buttons are enabled and to set the title. Most actions cancel the dialog first and then
 * call back; the dish actions that take the dialog as a parameter, except urge, leave it open.
 */
package com.telnevex.iorder.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.dialog.AlertDialog;

public class BillOtherOptionDialog extends AlertDialog implements View.OnClickListener {
    private View btn_close;
    private View change_table;
    private View connect_table;
    private View merge_table;
    private View add_table;
    private View modify_bill;
    private View cancel_bill;
    private View bind_member;
    private View member_info;
    private View print_bill_desk;
    private View urge_bill;
    private View start_dishes;
    private View sign_dishes;
    private View stop_cook_dish;
    private View check_out;
    private View one_yard_pay;
    private View discount_bill;
    private View use_coupon;
    private View cancel_coupons;
    private View back_dishes;
    private View gift_dishes;
    /**
     * Required before showing: initView dereferences it without a null check to read the member
     * number.
     */
    private BillInfo mBillInfo;
    /**
     * May be null, in which case the add-table button stays disabled.
     */
    private DishTable mDishTable;
    private String mTitle;
    private TextView tv_title;
    private View customer_record;
    /**
     * Required before any click other than close, since onClick calls it without a null check.
     */
    private BillOptionsInterface callBack;
    /**
     * Defaults to false, which leaves the start-dishes button disabled.
     */
    boolean hasWaitCallDish = false;

    public BillOtherOptionDialog(Context context) {
        super(context, R.style.Dialog_FullScreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bill_other_option);
        DialogUtils.fullScreen(this);
        // Runs after setContentView because findViewById needs the inflated layout.
        initView();

    }

    private void initView() {
        btn_close = findViewById(R.id.btn_close);
        tv_title = (TextView) findViewById(R.id.tv_title);
        change_table = findViewById(R.id.change_table);
        connect_table = findViewById(R.id.connect_table);
        merge_table = findViewById(R.id.merge_table);
        modify_bill = findViewById(R.id.modify_bill);
        cancel_bill = findViewById(R.id.cancel_bill);
        bind_member = findViewById(R.id.bind_member);
        customer_record = findViewById(R.id.customer_record);
        add_table = findViewById(R.id.add_table);
        member_info = findViewById(R.id.member_info);
        print_bill_desk = findViewById(R.id.print_bill_desk);
        urge_bill = findViewById(R.id.urge_bill);
        start_dishes = findViewById(R.id.start_dishes);
        sign_dishes = findViewById(R.id.sign_dishes);
        stop_cook_dish = findViewById(R.id.stop_cook_dish);
        check_out = findViewById(R.id.check_out);
        one_yard_pay = findViewById(R.id.one_yard_pay);
        discount_bill = findViewById(R.id.discount_bill);
        use_coupon = findViewById(R.id.use_coupon);
        cancel_coupons = findViewById(R.id.cancel_coupons);
        back_dishes = findViewById(R.id.back_dishes);
        gift_dishes = findViewById(R.id.gift_dishes);

        // This dialog is the single listener for every button; onClick tells them apart by view
        // id.
        btn_close.setOnClickListener(this);
        change_table.setOnClickListener(this);
        merge_table.setOnClickListener(this);
        connect_table.setOnClickListener(this);
        add_table.setOnClickListener(this);
        modify_bill.setOnClickListener(this);
        cancel_bill.setOnClickListener(this);
        print_bill_desk.setOnClickListener(this);
        bind_member.setOnClickListener(this);
        member_info.setOnClickListener(this);
        customer_record.setOnClickListener(this);
        urge_bill.setOnClickListener(this);
        start_dishes.setOnClickListener(this);
        sign_dishes.setOnClickListener(this);
        stop_cook_dish.setOnClickListener(this);
        check_out.setOnClickListener(this);
        one_yard_pay.setOnClickListener(this);
        discount_bill.setOnClickListener(this);
        use_coupon.setOnClickListener(this);
        cancel_coupons.setOnClickListener(this);
        back_dishes.setOnClickListener(this);
        gift_dishes.setOnClickListener(this);
        // Add-table is enabled only when the table's YXDD equals the string "1"; a null table or
        // any other value disables it.
        if (mDishTable != null && "1".equals(mDishTable.YXDD)) {
            add_table.setEnabled(true);
        } else {
            add_table.setEnabled(false);
        }
        if (hasWaitCallDish){
            start_dishes.setEnabled(true);
        }else{
            start_dishes.setEnabled(false);
        }

        // The bill's KHBH gates member info: a non-empty value enables the button, otherwise it is
        // disabled.
        if (StringUtil.isNotEmpty(mBillInfo.getKHBH())){
            member_info.setEnabled(true);
        }else{
            member_info.setEnabled(false);
        }

        // Without a non-empty title, tv_title keeps whatever text the layout inflated.
        if (StringUtil.isNotEmpty(mTitle)) {
            tv_title.setText(mTitle);
        }
    }

    @Override
    public void onClick(View v) {
        // Close only dismisses; it is the one branch that never reaches the callback.
        if (R.id.btn_close == v.getId()) {
            cancel();
        } else if (R.id.change_table == v.getId()) {
            // cancel() runs before the callback, so the menu is already dismissed when the
            // callback's work begins.
            cancel();
            callBack.changeTable();
        } else if (R.id.merge_table == v.getId()) {
            cancel();
            callBack.mergeTable();
        } else if (R.id.connect_table == v.getId()) {
            cancel();
            callBack.connectTable();
        } else if (R.id.add_table == v.getId()) {
            cancel();
            callBack.addTable();
        } else if (R.id.modify_bill == v.getId()) {
            cancel();
            callBack.modifyBill();
        } else if (R.id.cancel_bill == v.getId()) {
            cancel();
            callBack.cancelBill();
        } else if (R.id.bind_member == v.getId()) {
            cancel();
            callBack.bindMember();
        } else if (R.id.member_info == v.getId()) {
            cancel();
            callBack.memberInfo();
        } else if (R.id.customer_record == v.getId()) {
            cancel();
            callBack.customerRecord();
        } else if (R.id.print_bill_desk == v.getId()) {
            cancel();
            callBack.printBillDesk();
        } else if (R.id.urge_bill == v.getId()) {
            cancel();
            // Urge is the only action that both cancels the dialog and passes it along, so the
            // callback receives an already-cancelled dialog.
            callBack.urgeBill(this);
        } else if (R.id.start_dishes == v.getId()) {
            // Start, sign and stop-cooking keep the dialog open and pass it to the callback, which
            // decides when to dismiss it.
            callBack.startDishes(this);
        } else if (R.id.sign_dishes == v.getId()) {
            callBack.signDishes(this);
        } else if (R.id.stop_cook_dish == v.getId()) {
            callBack.stopCookDish(this);
        } else if (R.id.check_out == v.getId()) {
            cancel();
            callBack.checkOut();
        } else if (R.id.one_yard_pay == v.getId()) {
            cancel();
            callBack.oneYardPay();
        } else if (R.id.discount_bill == v.getId()) {
            cancel();
            callBack.discountBill();
        } else if (R.id.use_coupon == v.getId()) {
            cancel();
            callBack.useCoupon();
        } else if (R.id.cancel_coupons == v.getId()) {
            cancel();
            callBack.cancelCoupons();
        } else if (R.id.back_dishes == v.getId()) {
            // Back and gift dishes likewise keep the dialog open and hand it over; a click on any
            // unmatched id does nothing.
            callBack.backDishes(this);
        } else if (R.id.gift_dishes == v.getId()) {
            callBack.giftDishes(this);
        }

    }

    /**
     * Writes settings straight onto a dialog created in its constructor; build() returns that same
     * instance, so one Builder yields exactly one dialog and later setter calls still change it.
     */
    public static class Builder {
        private BillOtherOptionDialog mDialog;

        public Builder(ExActivity activity) {
            // onCreate and initView do not run until the dialog is first shown, so setters called
            // before that are what initView sees.
            this.mDialog = new BillOtherOptionDialog(activity);
        }

        public Builder setTitle(String title) {
            mDialog.mTitle = title;
            return this;
        }

        public Builder setBillInfo(BillInfo billInfo) {
            mDialog.mBillInfo = billInfo;
            return this;
        }

        public Builder setDishTable(DishTable dishTable) {
            mDialog.mDishTable = dishTable;
            return this;
        }

        /**
         * Read only in initView, so changing it after the dialog has been shown has no visible
         * effect.
         */
        public Builder hasWaitCallDish(boolean hasWaitCall) {
            mDialog.hasWaitCallDish = hasWaitCall;
            return this;
        }

        public Builder setOptionCallBack(BillOptionsInterface callBack) {
            mDialog.callBack = callBack;
            return this;
        }

        public BillOtherOptionDialog build() {
            return mDialog;
        }

    }

}
