/*
 * Builds the flat item list for one dish group. A package group yields one TcDish per package
 * whose isGK is true. Any other group yields the SHOW dishes from DishListDataHandler.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.TcDish;
import com.telnevex.iorder.ui.adapter.DishListItem;

import java.util.ArrayList;
import java.util.List;

public class CpffDishListLoader {
  public static List<DishListItem> get(DishGroup group) {
    List<DishListItem> dishList = new ArrayList<>();
    if(IOrderPackage.isPackageGroup(group.getBh())) {
      List<IOrderPackage> dish = IOrderPackage.getPackageList(group.getBh());
      for (IOrderPackage aPackage : dish) {
        if(aPackage.isGK()) {
          dishList.add(new TcDish(aPackage));
        }
      }
    }else {
      List<? extends DishListItem> dishs = DishListDataHandler.getDishList(group.getBh(), Dish.GKOption.SHOW);
      for (DishListItem dish : dishs) {
        // Entries without a dish number are dropped, so only real dishes reach the returned list.
        if(dish.getDishNO() != null) {
          dishList.add(dish);
        }
      }
    }
    return dishList;
  }
}
