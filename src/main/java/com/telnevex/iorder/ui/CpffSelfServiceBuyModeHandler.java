/*
 * Runs the buy mode of the self-service screen, where tapping a sale item either starts a dish
 * selection or adds a set-meal package to the open bill. A single dish goes to DishSelectedHandler
 * with a starting quantity worked out from what the bill already holds. A package goes to
 * TCHandler by its id, and the activity is told that its dish list changed. Showing the mode makes
 * the sale list visible and refreshes the pay button before it reports success, and hiding it
 * collapses the list.
 */
package com.telnevex.iorder.ui;

import android.view.View;

import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.db.TcDish;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.handler.TCHandler;
import com.telnevex.iorder.ui.handler.TakeDishManager;

import java.math.BigDecimal;
import java.util.List;

public class CpffSelfServiceBuyModeHandler extends CpffSelfServiceModeHandler{


    @Override
    public void onSelectProductSaleItem(DishListItem item) {
        if(item instanceof Dish){
            Dish dish = (Dish)item;

            // Looks up how much of this dish the open bill already holds, using a TakeDishInfo
            // built from the dish and the bill number.
            BigDecimal count = TakeDishManager.getTakeDishInfo(getDefaultDishInfo(dish));

            // The first addition uses the dish's minimum quantity. Once the count is above zero,
            // each later tap adds the change quantity instead. For example, with a minimum of 2
            // and a change of 1, the first tap adds 2 and each later tap adds 1.
            BigDecimal addCount = dish.getMinQuantity();

            if(count.compareTo(BigDecimal.ZERO)>0){
                addCount = dish.getChangeQuantity();
            }

            // The detail dialog is allowed only in self-service tea mode and is disabled in every
            // other mode.
            boolean disableShowDetailDialog = !mainActivity.isSelfServiceTeaMode();
            DishSelectedHandler.make(mainActivity, item,  mOpenBillInfo,
                    null , disableShowDetailDialog, false, false, addCount,   new DishSelectedHandler.OnMakeListener() {
                        @Override
                        public void onDone(Boolean update, TakeDishInfo tdi) {
                            // Only a newly made item is added to the left list here. An update to
                            // an existing entry is not added again.
                            if(!update) {
                                selectProductSelectItem(tdi);
                            }
                        }

                        @Override
                        public void onCancel(TakeDishInfo tdi) {

                        }
                    });

        }else if(item instanceof TcDish){
            TcDish dish = (TcDish)item;
            IOrderPackage iOrderPackage = dish.getIOrderPackage();
            final String packageId = iOrderPackage.getBH();
            // Adds the package to the open bill by its number. On completion it sends the bill's
            // dish list first when in tea mode, then signals the activity that the dish list
            // changed.
            TCHandler.addOrModByPackageId(mainActivity,  mOpenBillInfo.getBillNO(), packageId, true,  false, new TCHandler.AddOrModPackageListener() {
                @Override
                public void onDone() {
                    if(CpffSettingFragment.isSelfServiceTeaMode()) {
                        mainActivity.sendBillDishesList();
                    }
                    mainActivity.onTakeDishInfoListChanged(true);
                }

                @Override
                public void onCancel() {

                }
            });

        }
    }

    private TakeDishInfo getDefaultDishInfo(Dish dish) {
        return TakeDishInfo.convertFromDish(dish,mOpenBillInfo.getBillNO());
    }

    public CpffSelfServiceBuyModeHandler(CpffSelfServiceActivity mainActivity){
        super(mainActivity);
    }

    @Override
    public void hide() {
        holder.sale_list_fragment_ll.setVisibility(View.GONE);
    }

    @Override
    public boolean canShow(CpffSelfServiceModeHandler oldHandler) {
        // Coming from search or dish-number mode skips the base check that refuses to switch while
        // a bill is shown.
        if(oldHandler instanceof CpffSelfServiceSearchModeHandler){
            return true;
        }
        if(oldHandler instanceof CpffSelfServiceDishNoSelectHandler){
            return true;
        }
        // Any other previous handler falls back to the base rule.
        return super.canShow(oldHandler);
    }

    @Override
    public void refreshPayBtn() {
        super.refreshPayBtn();
        BillInfo billInfo = mainActivity.mCurrentBillInfo;
    }

    @Override
    public void show(CpffSelfServiceModeHandler oldModeHandler, ShowCallback callback) {
        // The base show hides the suspend-bill button before this mode's views are set up.
        super.show(oldModeHandler,  callback);
        refreshPayBtn();
        holder.sale_list_fragment_ll.setVisibility(View.VISIBLE);
        // Success is reported only once the sale list is visible.
        callback.success(this);
    }

    @Override
    public void onClearLeftItems(List<DishListItem> item) {
        super.onClearLeftItems(item);
        // When the left list empties, the detail footer is hidden and the no-detail footer is
        // filled from the current bill.
        leftFooterHolder.has_detail_container.setVisibility(View.GONE);
        leftFooterHolder.showNoDetailContainer(mainActivity.mCurrentBillInfo);
    }

}
