/*
 * Builds a dish order entry and records it, optionally through a detail dialog. make decides
 * whether to edit an existing TakeDishInfo or create a new one from a Dish, fills in defaults, and
 * then either shows a TakeDishDetailDialog or reports the entry at once through OnMakeListener.
 * selected wraps make and stores the result with TakeDishManager: it saves an existing entry or
 * adds a new one. It then notifies its OnDoneListener whether the user confirmed or cancelled.
 * update edits an existing entry through the dialog and writes it back by id.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;

import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.TakeDishDetailDialog;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.handler.TakeDishManager;
import com.telnevex.iorder.utils.UtilPackage;

import java.math.BigDecimal;

public class DishSelectedHandler {

    /**
     * Receives the resulting entry; selected also calls it on cancel, so the call alone does not
     * tell a callback which case happened.
     */
    public static interface OnDoneListener {
        void onDone(TakeDishInfo takeDishInfo);
    }

    public static interface OnMakeListener {
        /**
         * isUpdate 表示 数据 是否存在
         *
         * @param isUpdate
         * @param takeDishInfo
         */
        void onDone(Boolean isUpdate, TakeDishInfo takeDishInfo);

        void onCancel(TakeDishInfo takeDishInfo);
    }

    public static void update(final Activity activity, final OpenBillInfo openBillInfo, final TakeDishInfo takeDishInfo, final OnDoneListener onDoneListener) {
        new TakeDishDetailDialog.Builder(activity)
                .setDishListItem(takeDishInfo)
                .setOpenBillInfo(openBillInfo)
                .setTitle("修改" + takeDishInfo.getName() + "菜品")
                .setOnOkBtnClickListener((dialog, takeDishInfo1) -> {
                    // The entry's extended dish number is cleared before it is written back by id.
                    takeDishInfo1.setExDishNO(null);
                    TakeDishManager.updateTakeDishById(takeDishInfo1);
                    DialogUtils.MakeCanCancelDialog(dialog);
                    if (onDoneListener != null) {
                        onDoneListener.onDone(takeDishInfo1);
                    }
                }).show();
    }

    public static void selected(final Activity activity, final DishListItem dishListItem, final OpenBillInfo openBillInfo
            , final String userNo, final boolean canShowDetailDialog, final boolean forceShowDetailDialog, Boolean isAutoAddTime, BigDecimal selectCount, OnDoneListener onDoneListener) {

        make(activity, dishListItem, openBillInfo, userNo, canShowDetailDialog, forceShowDetailDialog, isAutoAddTime, selectCount, new OnMakeListener() {
            @Override
            public void onDone(final Boolean isUpdate, final TakeDishInfo takeDishInfo) {

                // isUpdate is make's isUpdateMode. It is true when the item passed in was already
                // a TakeDishInfo, so the existing entry is saved; otherwise a new one is added.
                if (isUpdate) {
                    TakeDishManager.saveDish(takeDishInfo);
                } else {
                    TakeDishManager.addDish(takeDishInfo);
                }
                if (onDoneListener != null) {
                    onDoneListener.onDone(takeDishInfo);
                }
            }

            @Override
            public void onCancel(final TakeDishInfo takeDishInfo) {
                // On cancel nothing is stored, but the listener still receives the entry.
                if (onDoneListener != null) {
                    onDoneListener.onDone(takeDishInfo);
                }
            }
        });
    }

    public static void make(final Activity activity, final DishListItem dishListItem, final OpenBillInfo openBillInfo
            , final String userNo, final boolean canShowDetailDialog, final boolean forceShowDetailDialog, Boolean isAutoAddTime, BigDecimal selectCount, OnMakeListener onMakeListener) {
        boolean isUpdateMode;
        TakeDishInfo takeDishInfo;
        String title;
        // A TakeDishInfo passed in is edited in place. Any other DishListItem is cast to Dish, so
        // callers must pass one of these two types.
        if (dishListItem instanceof TakeDishInfo) {
            isUpdateMode = true;
            takeDishInfo = (TakeDishInfo) dishListItem;
            title = "修改" + takeDishInfo.getName() + "菜品";
        } else {
            isUpdateMode = false;
            // A null bill gives a null table number instead of failing.
            takeDishInfo = TakeDishInfo.convertFromDish((Dish) dishListItem, userNo, openBillInfo != null ? openBillInfo.getTableNO() : null);
            // Example: a selectCount of 2 replaces whatever count the conversion set, and null
            // keeps the converted count.
            if (selectCount != null) {
                takeDishInfo.setCount(selectCount);
            }
            if (takeDishInfo.isTempDish()) {
                title = "添加临时菜品";
            } else {
                title = "点菜";
            }
            // New entries start with empty zs and cook-way fields and a print flag of "0".
            takeDishInfo.setZs("");
            takeDishInfo.setCookWay("");
            takeDishInfo.setPrintFlag("0");
        }
        // The Boolean is unboxed here, so callers must pass a non-null value. When it is true, the
        // current epoch milliseconds become the assist remark.
        if (isAutoAddTime) {
            takeDishInfo.setAssistRemark(String.valueOf(System.currentTimeMillis()));
        }

        // Pay-by-weight only counts toward showing the dialog when UtilPackage.isIOrder() is true.
        boolean isPayByWeight = UtilPackage.isIOrder() && dishListItem.isPayByWeight();
        boolean showDetailDialog = dishListItem.hasSpecificCookWay()
                || dishListItem.isTempDish()
                || dishListItem.isHasMutiUnit()
                || isPayByWeight;
        // canShowDetailDialog must be true, and then either forcing or any of the four conditions
        // opens the dialog. Example: canShow true, force false and a multi-unit dish gives the
        // dialog; canShow false never gives one, even when forced.
        if (canShowDetailDialog && (forceShowDetailDialog || showDetailDialog)) {
            new TakeDishDetailDialog.Builder(activity)
                    .setDishListItem(takeDishInfo)
                    .setOpenBillInfo(openBillInfo)
                    .setTitle(title)
                    .setOnOkBtnClickListener((dialog, takeDishDetailBo) -> {
                        DialogUtils.MakeCanCancelDialog(dialog);
                        if (onMakeListener != null) {
                            onMakeListener.onDone(isUpdateMode, takeDishDetailBo);
                        }
                    })
                    .setOnCancelBtnClickListener((dialog) -> {
                        if (onMakeListener != null) {
                            // Cancel passes the takeDishInfo built above, not the object returned
                            // by the OK callback.
                            onMakeListener.onCancel(takeDishInfo);
                        }
                    })
                    .show();
        } else {
            // Without a dialog, new entries get the same blank defaults before being reported
            // straight away.
            if (!isUpdateMode) {
                takeDishInfo.setZs("");
                takeDishInfo.setCookWay("");
                takeDishInfo.setPrintFlag("0");
            }
            if (onMakeListener != null) {
                onMakeListener.onDone(isUpdateMode, takeDishInfo);
            }
        }
    }
}
