/*
 * Provides dish-number ordering through CpffDishNoSelectFragment, reusing buy mode for tapping
 * sale items and for showing the sale list. The handler registers itself as the fragment's
 * callback and hands the fragment the handler that was active before. That lets the fragment's
 * back action switch straight back to it. While the mode is shown, the search button's label
 * changes, and it is restored when the panel hides.
 */
package com.telnevex.iorder.ui;

import android.view.View;

import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.fragment.CpffDishNoSelectFragment;

public class CpffSelfServiceDishNoSelectHandler extends CpffSelfServiceBuyModeHandler implements CpffDishNoSelectFragment.FragmentCallback {
    public CpffSelfServiceDishNoSelectHandler(CpffSelfServiceActivity mainActivity) {
        super(mainActivity);
        // Registering here means fragment events reach this handler from the moment it is built.
        holder.dish_no_select_fragment.setFragmentCallback(this);
    }

    @Override
    public boolean canShow(CpffSelfServiceModeHandler oldHandler) {
        // Any buy-mode handler, including this subclass, may switch here without the base check
        // for a shown bill.
        if(oldHandler instanceof CpffSelfServiceBuyModeHandler ){
            return true;
        }

        return super.canShow(oldHandler);
    }

    @Override
    public void show(CpffSelfServiceModeHandler oldModeHandler, ShowCallback callback) {
        super.show(oldModeHandler, callback);
        // Remembers the previous handler so that onBackNormalBtnClick can return to it.
        holder.dish_no_select_fragment.setOrigModeHandler(oldModeHandler);

        callback.success(this);
        holder.dish_no_select_fragment_ll.setVisibility(View.VISIBLE);
        holder.search_btn.setText("图片点菜");
    }

    @Override
    public void hide() {
        // Acts only while the panel is visible, so the button label is reset only when leaving a
        // shown panel. The sale list is left as it is.
        if(holder.dish_no_select_fragment_ll.isShown()) {
            holder.dish_no_select_fragment_ll.setVisibility(View.GONE);
            holder.search_btn.setText("编码点菜");
        }
    }

    @Override
    public void onBackNormalBtnClick(CpffSelfServiceModeHandler oldModeHandler) {
        mainActivity.switchToModeHandler(oldModeHandler);
    }

    @Override
    public void onSelectProductClick(Dish dish) {
        // Converted without a bill number. selectProductSelectItem stamps the open bill's number
        // before the item is added.
        TakeDishInfo tdi = TakeDishInfo.convertFromDish(dish);
        selectProductSelectItem(tdi);
    }
}
