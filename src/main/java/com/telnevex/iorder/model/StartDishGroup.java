/*
 * Named group of dish list items with a selection flag. The name, the dish list and the flag can
 * each be replaced.
 */
package com.telnevex.iorder.model;

import com.telnevex.iorder.ui.adapter.DishListItem;

import java.util.List;

public class StartDishGroup {

    private String groupName;
    private List<DishListItem> dishes;

    /**
     * Null until setSelected runs. Unboxing getSelected() in a condition before then throws
     * NullPointerException.
     */
    private Boolean selected;

    public StartDishGroup(String groupName, List<DishListItem> dishes) {
        this.groupName = groupName;
        this.dishes = dishes;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<DishListItem> getDishes() {
        return dishes;
    }

    public int getSize() {
        // A null dish list counts as an empty group.
        if (dishes == null) {
            return 0;
        }
        return dishes.size();
    }

    public void setDishes(List<DishListItem> dishes) {
        this.dishes = dishes;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
