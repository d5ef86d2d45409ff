/*
 * Groups promotion price fields: name, set-meal count, original and current BigDecimal prices,
 * unit and dish number.
 */
package com.telnevex.iorder.dto;

import java.math.BigDecimal;

public class ProductPrice {
	// 描述
	private String PromotionName;
	/**
	 * 指示这个优惠包含了几份菜品
	 */
	private BigDecimal SetMealNumber;
	private BigDecimal OriginPrice;
	private BigDecimal Price;
	private String DishUnit;
	private String DishNumber;

}
