/*
 * Search mode of self-service ordering. It reuses buy-mode behaviour from
 * CpffSelfServiceBuyModeHandler, adds the search fragment panel and registers itself as that
 * fragment's callback. show stores the handler it replaced in the fragment, and dishes picked in
 * the search list go through the same selection path as buy mode.
 */
package com.telnevex.iorder.ui;

import android.view.View;

import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.fragment.CpffDishSaleSearchFragment;

/**
 * 自助点菜 搜索
 */
public class CpffSelfServiceSearchModeHandler extends CpffSelfServiceBuyModeHandler
        implements CpffDishSaleSearchFragment.FragmentCallback {


    public CpffSelfServiceSearchModeHandler(CpffSelfServiceActivity mainActivity) {
        super(mainActivity);
        holder.sale_search_fragment.setFragmentCallback(this);
    }

    @Override
    public boolean canShow(CpffSelfServiceModeHandler oldHandler) {
        // Any buy-mode handler, including this subclass, can be replaced by search; other handlers
        // fall back to the parent's rule.
        if (oldHandler instanceof CpffSelfServiceBuyModeHandler) {
            return true;
        }
        return super.canShow(oldHandler);
    }

    @Override
    public void show(CpffSelfServiceModeHandler oldModeHandler, CpffSelfServiceModeHandler.ShowCallback callback) {
        super.show(oldModeHandler, callback);
        // The replaced handler is stored in the fragment, so the fragment keeps a reference to the
        // mode that was showing before search.
        holder.sale_search_fragment.setOrigModeHandler(oldModeHandler);
        callback.success(this);
        holder.sale_search_fragment_ll.setVisibility(View.VISIBLE);
        holder.search_btn.setText("图片点菜");
    }

    @Override
    public void hide() {
        // Acts only when the panel is visible, so repeated hide calls leave the button label
        // alone.
        if (holder.sale_search_fragment_ll.isShown()) {
            holder.sale_search_fragment_ll.setVisibility(View.GONE);
            holder.search_btn.setText("快捷点菜");
        }
    }

    @Override
    public void onBackNormalBtnClick(CpffSelfServiceModeHandler showHandler) {
        mainActivity.switchToModeHandler(showHandler);
    }

    @Override
    public void onSelectProductClick(Dish dish) {
        // The picked dish is converted to a TakeDishInfo and handed to the inherited selection
        // logic.
        TakeDishInfo takeDishInfo = TakeDishInfo.convertFromDish(dish);
        selectProductSelectItem(takeDishInfo);
    }
}
