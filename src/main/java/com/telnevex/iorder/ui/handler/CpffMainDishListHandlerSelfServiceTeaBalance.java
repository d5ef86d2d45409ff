/*
 * Balance self-service variant with no behaviour of its own; it only passes the activity to its
 * parent.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.core.activity.ExActivity;

public class CpffMainDishListHandlerSelfServiceTeaBalance extends CpffMainDishListHandlerSelfServiceBalance {
    public CpffMainDishListHandlerSelfServiceTeaBalance(ExActivity activity) {
        super(activity);
    }
}
