/*
 * Pairs a dish id with a quantity; the one-argument constructor sets the quantity to zero.
 */
package com.telnevex.iorder.db;

import java.math.BigDecimal;

/**
 * 厨房沽清菜品模型.
 */
public class SoldOutDish {
    public String ID;
    public BigDecimal QTY;

    public SoldOutDish(String dishId){
        this(dishId, BigDecimal.ZERO);
    }

    public SoldOutDish(String dishId, BigDecimal qty) {
        this.ID = dishId;
        this.QTY = qty;
    }
}
