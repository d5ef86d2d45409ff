/*
 * Self-service variant that keeps the take-dish-info button hidden. The constructor hides it, and
 * the overridden setViewVisibility ignores every request for that view.
 */
package com.telnevex.iorder.ui.handler;

import android.view.View;

import com.telnevex.core.activity.ExActivity;

public class CpffMainDishListHandlerSelfServiceTea extends CpffMainDishListHandlerSelfServiceNormal {
    public CpffMainDishListHandlerSelfServiceTea(ExActivity activity) {
        super(activity);
        holder.cpff_take_dish_info_btn.setVisibility(View.GONE);
    }

    @Override
    protected void setViewVisibility(View v, int visibility) {
        if (v == holder.cpff_take_dish_info_btn) {
            return;
        }
        super.setViewVisibility(v, visibility);
    }
}
