/*
 * Callback contract through which the bill options dialog hands the chosen action back to its
 * host; the six dish actions receive the dialog itself, and the rest take no arguments.
 */
package com.telnevex.iorder.ui.dialog;

import android.app.Dialog;

public interface BillOptionsInterface {

    void changeTable();

    void mergeTable();

    void connectTable();

    void addTable();

    void modifyBill();

    void cancelBill();

    void bindMember();

    void memberInfo();

    void customerRecord();

    void printBillDesk();

    /**
     * For urge the dialog has already been cancelled when this is called, while for start, sign,
     * stop, back and gift it is still open and closing it is left to the implementer.
     */
    void urgeBill(Dialog dialog);

    void startDishes(Dialog dialog);

    void signDishes(Dialog dialog);

    void stopCookDish(Dialog dialog);

    void checkOut();

    void oneYardPay();

    void discountBill();

    void useCoupon();

    void cancelCoupons();

    void backDishes(Dialog dialog);

    void giftDishes(Dialog dialog);
}
