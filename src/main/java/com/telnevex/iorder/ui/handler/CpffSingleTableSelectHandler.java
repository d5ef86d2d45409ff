/*
 * Shows a dish-selection grid for one open bill inside CpffSingleTableBillInfoActivity and passes
 * its events back to that activity. The constructor injects views from the activity's window and
 * reads the open bill. It then creates a CpffBillDishListHandlerPageGrid bound to the pages view
 * and the bill number, and registers an anonymous collector for its callbacks. Removing or saving
 * a TakeDishInfo, and finishing or cancelling a package add or modify started by a TC dish click,
 * all end in the activity's onBillDishListChanged. show, hide and isShow switch the
 * select_dish_grid view on and off.
 */
package com.telnevex.iorder.ui.handler;

import android.content.SharedPreferences;
import android.view.View;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.SharedPreferencesUtils;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.CpffSingleTableBillInfoActivity;
import com.telnevex.iorder.view.PageScrollView;

public class CpffSingleTableSelectHandler {
    private Holder holder;
    private CpffBillDishListHandlerPageGrid mPageGrid;
    private CpffSingleTableBillInfoActivity activity;
    private OpenBillInfo mOpenBillInfo;
    private SharedPreferences mMJKFSharedPreferences;
    /**
     * Callbacks handed to the page grid: canFocus always answers true, and the remove and save
     * callbacks ignore their arguments and only refresh the bill's dish list.
     */
    private CpffBillDishListHandlerPageGrid.BillDishListHandlerCollect mBillDishListHandlerCollect = new CpffBillDishListHandlerPageGrid.BillDishListHandlerCollect() {
        @Override
        public boolean canFocus() {
            return true;
        }

        @Override
        public void onTcDishClicked(Dish selected) {
            CpffSingleTableSelectHandler.this.onTcDishClicked(selected);
        }

        @Override
        public void onRemoveTakeDishInfo(String billNO, TakeDishInfo takeDishInfo) {
            CpffSingleTableSelectHandler.this.onBillDishListChanged();
        }

        @Override
        public void onSaveTakeDishInfo(String billNO, TakeDishInfo takeDishInfo) {
            CpffSingleTableSelectHandler.this.onBillDishListChanged();
        }
    };
    public CpffSingleTableSelectHandler(CpffSingleTableBillInfoActivity activity) {
        this.activity = activity;
        // Injection looks up the Holder's views in the decor view, so the activity's content must
        // already be set when this constructor runs.
        holder = InjectHandler.init(this, activity.getWindow().getDecorView(), Holder.class);

        mOpenBillInfo = activity.getOpenBillInfo();
        // The grid needs holder.pages, so InjectHandler.init must run first.
        mPageGrid = new CpffBillDishListHandlerPageGrid(activity, holder.pages, mOpenBillInfo.getBillNO());
        mPageGrid.setBillDishListHandlerCollect(mBillDishListHandlerCollect);

        // Read later by onTcDishClicked to count how often a package was already added to this
        // bill.
        mMJKFSharedPreferences = SharedPreferencesUtils.getMinJieKaiFaProperties(ExApplication.get());
    }

    private void onBillDishListChanged() {
        activity.onBillDishListChanged();
    }

    private void onTcDishClicked(final Dish dish) {
        final String packageId = dish.getId();

        String billNO = mOpenBillInfo.getBillNO();
        // A count of zero or less means the package is not on the bill yet, so isAdd is true and
        // TCHandler adds it; a count of 1 makes isAdd false and asks TCHandler to modify the
        // existing entry instead.
        Integer count = TCHandler.getAddPackageCount(mMJKFSharedPreferences, billNO, packageId);
        Boolean isAdd = count <= 0;

        TCHandler.addOrModByPackageId(activity, billNO, packageId, isAdd, false, new TCHandler.AddOrModPackageListener() {
            @Override
            public void onDone() {
                CpffSingleTableSelectHandler.this.onBillDishListChanged();
            }

            @Override
            public void onCancel() {
                // Cancelling refreshes the list just as onDone does.
                CpffSingleTableSelectHandler.this.onBillDishListChanged();
            }
        });
    }

    public void show() {
        // The dish list is reloaded on every show, before the grid becomes visible.
        mPageGrid.showDishList();

        holder.select_dish_grid.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Calling hide while the grid is already hidden changes nothing.
        if (isShow()) {
            holder.select_dish_grid.setVisibility(View.GONE);

        }
    }

    public boolean isShow() {
        return holder.select_dish_grid.getVisibility() == View.VISIBLE;
    }

    /**
     * Filled by InjectHandler.init from the activity's decor view.
     */
    public static class Holder implements VHolder {
        public PageScrollView pages;
        public View select_dish_grid;
    }
}
