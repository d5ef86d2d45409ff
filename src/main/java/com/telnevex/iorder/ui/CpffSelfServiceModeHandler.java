/*
 * Base for the self-service screen's modes. The constructor caches the activity's view holders,
 * left-list adapter and open bill info, so a handler must be built after the activity provides
 * them. Subclasses override show, hide and the item hooks. By default, switching to a mode is
 * refused while the UI holds a bill. CpffSelfServiceModeHolder forwards clicks and pay-button
 * refreshes to whichever handler it currently holds.
 */
package com.telnevex.iorder.ui;

import android.view.View;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.CpffSelfServiceLeftListAdapter;
import com.telnevex.iorder.ui.adapter.DishListItem;

import java.math.BigDecimal;
import java.util.List;

public abstract class CpffSelfServiceModeHandler {

    protected CpffSelfServiceActivity.Holder holder;

    protected CpffSelfServiceActivity.LeftFooterHolder leftFooterHolder;

    protected CpffSelfServiceActivity mainActivity;

    /**
     * Read once at construction and used for the bill number when items are added.
     */
    protected OpenBillInfo mOpenBillInfo;

    protected CpffSelfServiceLeftListAdapter mMainLeftListAdapter;

    protected CpffSelfServiceModeHandler(CpffSelfServiceActivity mainActivity){
        this.mOpenBillInfo = mainActivity.getOpenBillInfo();
        this.mainActivity = mainActivity;
        this.holder = mainActivity.getHolder();
        this.leftFooterHolder = mainActivity.getLeftFooterHolder();
        mMainLeftListAdapter = mainActivity.getMainLeftListAdapter();
    }

    /**
     * Refuses the switch and alerts the user while the activity still shows a bill.
     */
    public boolean canShow(CpffSelfServiceModeHandler oldHandler) {
        if(mainActivity.hasBillInfoInUI()){
            AlertUtil.alert(mainActivity, "请先处理当前订单");
            return false;
        }
        return true;

    }
    /**
     * Implementations of show call success once the mode is ready.
     */
    public interface ShowCallback{
        void success(CpffSelfServiceModeHandler handler);
    }
    /**
     * The base show only hides the suspend-bill button, and subclasses call it first.
     */
    public void show(CpffSelfServiceModeHandler oldModeHandler, ShowCallback callback) {
        leftFooterHolder.hide_suspend_bill_btn();
    }

    public abstract void hide() ;

    public boolean showBuyModeBtn() {
        return false;
    }

    public void onSelectedItemClicked(DishListItem item) {
        BigDecimal selectedCount = item.getSelectedCount();
        // A selected item with a count above one loses one unit, e.g. 3 becomes 2. A count of one
        // or less removes the item.
        if (selectedCount.compareTo(BigDecimal.ONE) > 0) {
            item.setSelectedCount(selectedCount.subtract(BigDecimal.ONE));
            mainActivity.modLeftDishItem(item);
        } else {
            mainActivity.removeLeftDishItem(item);
        }
    }

    /**
     * left 被清理完毕
     */
    public void onClearLeftItems(List<DishListItem> item) {

    }

    protected List<TakeDishInfo> getSelectBillDetailList() {
        return mainActivity.getSelectBillDetailList();
    }

    /**
     * By default every left-list row shows its amount text.
     */
    public void onCreateLeftListViewItem(CpffSelfServiceLeftListAdapter.EntityHolder entityHolder, DishListItem item) {
        entityHolder.amount_str_tv.setVisibility(View.VISIBLE);
    }

    public void onSelectProductSaleItem(DishListItem item) {

    }

    public boolean isStockMode() {
        return false;
    }

    public void refreshPayBtn() {

    }

    protected void selectProductSelectItem(TakeDishInfo tdi) {
        // The bill number is stamped before the item is added, so items from any mode belong to
        // the open bill.
        tdi.setBillNO(mOpenBillInfo.getBillNO());
        mainActivity.addLeftDishItem(tdi, true);
    }

}
