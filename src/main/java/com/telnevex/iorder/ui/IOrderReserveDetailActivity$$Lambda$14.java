/*
 * Connects SelectReserveSectionDialog's selection callback to IOrderReserveDetailActivity: the
 * factory binds the activity, and each onSelect hands the chosen MealSection to the static
 * _lambda$on_ll_select_meal_section_click$13.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.MealSection;
import com.telnevex.iorder.dialog.SelectReserveSectionDialog;

final class IOrderReserveDetailActivity$$Lambda$14 implements SelectReserveSectionDialog.OnSelectListener {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$14(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static SelectReserveSectionDialog.OnSelectListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$14(iOrderReserveDetailActivity);
    }

    /**
     * The MealSection is forwarded as received, null included, with no check here.
     */
    public void onSelect(MealSection mealSection) {
        IOrderReserveDetailActivity._lambda$on_ll_select_meal_section_click$13(this.arg$1, mealSection);
    }
}
