/*
 * Callback given the DishListItem that was chosen.
 */
package com.telnevex.iorder.ui.adapter;

public interface OnSelectDishListener {
    void onSelected(DishListItem dish);
}
