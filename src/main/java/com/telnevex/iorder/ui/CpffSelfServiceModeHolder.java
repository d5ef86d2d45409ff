/*
 * Holds the active mode handler and forwards selected-item clicks and pay-button refreshes to it,
 * doing nothing while no handler is set.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.ui.adapter.DishListItem;

public class CpffSelfServiceModeHolder {

    public CpffSelfServiceModeHandler handler;

    public void onSelectedItemClicked(DishListItem item){
        if(handler!=null){
            handler.onSelectedItemClicked(item);
        }
    }

    public void refreshPayBtn() {
        if(handler!=null){
            handler.refreshPayBtn();
        }
    }
}
