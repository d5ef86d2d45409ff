/*
 * Public-field NTO counterpart of ProductPrice, in which the set-meal count is a String rather
 * than a BigDecimal.
 */
package com.telnevex.iorder.dto;

import com.telnevex.iorder.http.result.NTO;

import java.math.BigDecimal;

public class PromotionPrice implements NTO {
	// 描述
	public String PromotionName;
	/**
	 * 指示这个优惠包含了几份菜品
	 */
	public String SetMealNumber;
	public BigDecimal OriginPrice;
	public BigDecimal Price;
	public String DishUnit;
	public String DishNumber;

}
