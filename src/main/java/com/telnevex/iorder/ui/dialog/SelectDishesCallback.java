/*
 * Receives the dialog's chosen dishes and whether select-all was used.
 */
package com.telnevex.iorder.ui.dialog;

import com.telnevex.iorder.ui.adapter.DishListItem;

import java.util.List;

public interface SelectDishesCallback {
    void onSelect(boolean IsSelectedAllDishes, List<DishListItem> selectedDishes);
}
