/*
 * Represents one dish line of a pre-order, stored as a row and filled from server fields.
 */
package com.telnevex.iorder.dto;

import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.http.result.NtoField;

import java.math.BigDecimal;

@Table(ver = 6)
public class PreOrderDetail extends Dto implements NTO {
    /**
     * Has no NtoField, so server data leaves it unset. The constructor that takes a PreOrder fills
     * it from the order's _ID to link the row to its order.
     */
    @Column(id = 10)
    public String OrderId;

    @Column(id = 11, unique = true)
    @NtoField(name = "id")
    public String _ID;

    @Column(id = 12)
    @NtoField(name = "name")
    public String Name;

    @Column(id = 13)
    @NtoField(name = "dish_no")
    public String DishID;

    @Column(id = 14)
    @NtoField(name = "dish_group_no")
    public String DishGroupID;

    @Column(id = 15)
    @NtoField(name = "amount")
    public BigDecimal Amount;

    @Column(id = 16)
    @NtoField(name = "dish_unit")
    public String DishUnit;

    @Column(id = 17)
    @NtoField(name = "price")
    public BigDecimal Price;

    @Column(id = 18, canull = true)
    @NtoField(name = "cook_way")
    public String cook_way;

    /**
     * Neither a column nor a server field, so only the PreOrder constructor sets it; otherwise
     * getPreOrder returns null.
     */
    private PreOrder preOrder;

    public PreOrderDetail() {

    }

    public PreOrderDetail(PreOrder _preOrder) {

        this.preOrder = _preOrder;
        OrderId = _preOrder._ID;
    }

    public PreOrder getPreOrder() {
        return preOrder;
    }
}
