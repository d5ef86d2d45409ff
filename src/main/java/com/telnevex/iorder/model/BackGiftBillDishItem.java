/*
 * Value holding a bill detail id with its quantity and seafood quantity as BigDecimal, matching
 * the XML fragment above.
 */
package com.telnevex.iorder.model;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

/**
 * " <detail_id >5640614</detail_id>\r\n" +
 "			<qty >2</qty>\r\n" +
 "			<seafood_qty>0</seafood_qty>\r\n"
 */
public class BackGiftBillDishItem {
	private String detailId;
	private BigDecimal qty;
	private BigDecimal seaFoodQty;

	/**
	 * Names the parameters in order so bean tools can build instances through this constructor,
	 * since there are no setters.
	 */
	@ConstructorProperties({ "detailId", "qty", "seaFoodQty" })
	public BackGiftBillDishItem(String detailId, BigDecimal qty, BigDecimal seaFoodQty) {
		this.detailId = detailId;
		this.qty = qty;
		this.seaFoodQty = seaFoodQty;
	}

	public String getDetailId() {
		return detailId;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public BigDecimal getSeaFoodQty() {
		return seaFoodQty;
	}
}
