/*
 * NTO with public fields for a dish's code, name, quantity and unit. SL is a BigDecimal that may
 * be null.
 */
package com.telnevex.iorder.model;

import com.telnevex.iorder.http.result.NTO;

import java.math.BigDecimal;

public class DishSimpleInfo implements NTO {
	
	public String BH;//菜品编号
	public String MC;//菜品名称
	public BigDecimal SL;//开台数量
	public String DW;//单位
	
	public String getBH() {
		return BH;
	}
	public String getMC() {
		return MC;
	}
	public BigDecimal getSL() {
		return SL;
	}
	public String getDW() {
		return DW;
	}
	
}
