/*
 * Static helpers that add or remove dishes in the order list held by CpffMineDishListHandler.
 * Dishes with a specific cook way, and temporary dishes, go through a non-cancelable
 * TakeDishDetailDialog. All other dishes are converted to a TakeDishInfo and added at once. The
 * optional OnDoneListener runs after a dialog save or cancel, or right after a direct add or
 * remove, so callers can refresh their UI.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.telnevex.core.dialog.DialogUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dialog.TakeDishDetailDialog;
import com.telnevex.iorder.ui.adapter.DishListItem;
import com.telnevex.iorder.ui.handler.CpffMineDishListHandler;

import java.math.BigDecimal;

public class CpffDishSelectedHandler {

    /**
     * Passes a null listener, so nothing is called back.
     */
    public static void selected(Activity a, String billNO, Dish dish, BigDecimal count) {
        selected(a, billNO, dish, count, null);
    }
    /**
     * Note input in the dialog is enabled by default.
     */
    public static void selected(final Activity a, String billNO, final DishListItem dish, final BigDecimal count, OnDoneListener onDoneListener){
        selected(a,billNO,dish,count,true,onDoneListener);
    }

    public static void selected(final Activity a, String billNO, final DishListItem dish, final BigDecimal count, boolean canInputNotes,final OnDoneListener onDoneListener) {
        if (dish.hasSpecificCookWay() || dish.isTempDish()) {
            String title;
            final TakeDishInfo itemDish;
            // An existing order line is edited in place; any other item is converted into a new
            // line with the given count, empty zs and cook way, and print flag "0".
            if (dish instanceof TakeDishInfo) {
                itemDish = (TakeDishInfo) dish;
                title = "修改" + itemDish.getName() + "菜品";
            } else {
                // Any item that is not a TakeDishInfo must be a Dish, or this cast throws.
                itemDish = TakeDishInfo.convertFromDish((Dish) dish, billNO);
                itemDish.setCount(count);

                if (itemDish.isTempDish()) {
                    title = "添加临时菜品";
                } else {
                    title = "点菜";
                }
                itemDish.setZs("");
                itemDish.setCookWay("");
                itemDish.setPrintFlag("0");
            }
            new TakeDishDetailDialog.Builder(a).setCanInputNote(canInputNotes).setDishListItem(itemDish).setTitle(title)
                    .setOnOkBtnClickListener(new TakeDishDetailDialog.OnOkBtnClickListener() {
                        @Override
                        public void onOk(Dialog d, TakeDishInfo dish) {
                            // OK saves the dish instance the dialog hands back.
                            CpffMineDishListHandler.save(dish);
                            DialogUtils.MakeCanCancelDialog(d);
                            if(onDoneListener!=null){
                                onDoneListener.onDone(dish);
                            }
                        }
                    }).setOnCancelBtnClickListener(new TakeDishDetailDialog.OnCancelBtnClickListener() {
                        @Override
                        public void onCancel(Dialog d) {
                            // Cancel saves nothing, but still fires the list-changed event and
                            // onDone with the unsaved item, so callers can re-sync.
                            CpffMineDishListHandler.fireMinDishListDataChanged();
                            if(onDoneListener!=null){
                                onDoneListener.onDone(itemDish);
                            }
                        }
                    }).setOnCreateDialogListener(new TakeDishDetailDialog.OnCreateDialogListener() {
                @Override
                public void onCreate(TakeDishDetailDialog d) {
                    View view = d.findViewById(R.id.rl_root_view);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    // Widens the dialog's root view to 550 dp converted to pixels.
                    params.width = ViewUtils.dp2px(550);
                    view.setLayoutParams(params);
                }
            }).setCancelable(false).show();

        } else {
            // Plain dishes skip the dialog and are added with blank notes, and onDone runs at
            // once.
            final TakeDishInfo d = TakeDishInfo.convertFromDish((Dish)dish, billNO);
            d.setZs("");
            d.setCookWay("");
            d.setPrintFlag("0");
            d.setCount(count);
            CpffMineDishListHandler.add(d);
            if(onDoneListener!=null){
                onDoneListener.onDone(d);
            }
        }
    }
    /**
     * Selects a count of one.
     */
    public static void selected(Activity a, String billNO, DishListItem dish, OnDoneListener onDoneListener) {
        selected(a, billNO, dish, BigDecimal.ONE,onDoneListener);

    }
    public static void remove(DishListItem dish){
        remove(dish, null);
    }

    /**
     * A Dish is converted only to give the listener a TakeDishInfo, and is removed as a Dish. Any
     * other item type removes nothing, and onDone receives null.
     */
    public static void remove(DishListItem dish, OnDoneListener onDoneListener) {
        TakeDishInfo itemDish = null;
        if(dish instanceof Dish){
            itemDish = TakeDishInfo.convertFromDish((Dish)dish);
            CpffMineDishListHandler.remove((Dish) dish);
        }else if(dish instanceof TakeDishInfo){
            itemDish = (TakeDishInfo)dish;
            CpffMineDishListHandler.remove(itemDish);
        }
        if(onDoneListener!=null){
            onDoneListener.onDone(itemDish);
        }
    }

    public static interface OnDoneListener{
        public void onDone(TakeDishInfo itemDish);
    }
}
