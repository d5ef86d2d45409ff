/*
 * Carries one dish line of a reservation, including set-meal membership, prices, quantity, unit,
 * flags and cooking way. create fills the common fields in one call while leaving OriginalPrice,
 * Weight, IsNeedConfirmWeight and PrintGroupName unset. Getters turn raw values into forms callers
 * can use directly: null amount and quantity read as zero, the "1" text flags become booleans, and
 * the print flag becomes a bracketed label for display.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.http.result.NTO;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReserveDish implements NTO, Serializable {
    private static final long serialVersionUID = -7732635L;

    public String ReserveId;
    public String DishNo;
    public String SetMealNo;
    public int SetMealSerial;
    public BigDecimal OriginalPrice;
    public BigDecimal Price;
    public BigDecimal Amount;
    public BigDecimal Quantity;
    public String DishName;
    public String Unit;
    public String IsTempDish;
    public String IsNeedConfirmWeight;
    public String PrintFlag;
    public String CookWay;
    public BigDecimal Weight;
    public Boolean PrintGroupName; //是否打印套餐名称。

    public String getName(){
        return DishName;
    }

    public void setName(String name){
        DishName = name;
    }

    public static ReserveDish create(String dishName, String dishNo, String setMealNo, int setMealSerial,
                                       BigDecimal price, BigDecimal amount, BigDecimal quantity, String unit,
                                       String isTemp, String printFlag, String cookWay) {
        ReserveDish dish = new ReserveDish();
        dish.DishName = dishName;
        dish.DishNo = dishNo;
        dish.SetMealNo = setMealNo;
        dish.SetMealSerial = setMealSerial;
        dish.Price = price;
        dish.Amount = amount;
        dish.Unit = unit;
        dish.Quantity = quantity;
        dish.IsTempDish = isTemp;
        dish.PrintFlag = printFlag;
        dish.CookWay = cookWay;
        return dish;
    }

    /**
     * Not set by create, so it stays false unless assigned directly.
     */
    public boolean isPlaceHolder = false; //是否是占位菜品

    public String getReserveId() {
        return ReserveId;
    }

    public String getDishNo() {
        return DishNo;
    }


    public String getSetMealNo() {return SetMealNo;}

    public int getSetMealSerial() {return SetMealSerial;}


    public BigDecimal getOriginalPrice() {
        return OriginalPrice;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    public BigDecimal getAmount() {
        // Null reads as zero so totals can add it without a check.
        if (Amount == null) {
            return BigDecimal.ZERO;
        }
        return Amount;
    }

    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }

    public BigDecimal getQuantity() {
        // Same null-to-zero rule as getAmount.
        if (Quantity == null) {
            return BigDecimal.ZERO;
        }
        return Quantity;
    }


    public String getUnit() {
        return Unit;
    }


    public Boolean getPrintGroupName() {
        return PrintGroupName;
    }

    public boolean getIsTempDish() {
        // Only the exact text "1" counts as true; null, empty, "0" or any other text gives false.
        if (StringUtil.isEmpty(IsTempDish)) {
            return false;
        }

        return "1".equals(IsTempDish);
    }

    public boolean isNeedConfirmWeight() {
        if (StringUtil.isEmpty(IsNeedConfirmWeight)) {
            return false;
        }

        return "1".equals(IsNeedConfirmWeight);
    }

    public String getPrintFlag() {
        // Maps "1" and "2" to bracketed labels; null, empty, "0" and any unknown code all give
        // empty text, so callers can append the result without checking.
        if (StringUtil.isEmpty(PrintFlag) || "0".equals(PrintFlag)) {
            return "";
        } else if ("1".equals(PrintFlag)) {
            return "[等叫]";
        } else if ("2".equals(PrintFlag)) {
            return "[不打印]";
        }

        return "";
    }

    public String getCookWay() {
        return CookWay;
    }
}
