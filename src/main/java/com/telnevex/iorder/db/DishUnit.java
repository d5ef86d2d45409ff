/*
 * Holds one unit of a dish with its prices. Lombok @Data generates accessors, equals, hashCode and
 * toString for these fields.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.ui.BigDecimalDisplay;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class DishUnit implements NTO, Serializable {
	public String DishNumber;
	public String DishUnit;
	public Integer UnitIndex;
	public BigDecimal VipPrice;
	public BigDecimal RoomPrice;
	public BigDecimal Price;
	public BigDecimal CostPrice;
	public BigDecimal RoomVipPrice;

	/**
	 * An empty unit gives "", and a null Price shows as zero. The member-price part is added only
	 * when VipPrice is set. For example, Price 12, VipPrice 10 and unit U give toRMB(12)/U
	 * [会员价]toRMB(10)/U.
	 */
	public String getShowPriceUnit() {
		if (StringUtil.isEmpty(DishUnit))
			return "";
		StringBuilder sb = new StringBuilder();
		BigDecimal price = Price;
		if (Price == null)
			price = BigDecimal.ZERO;
		sb.append(BigDecimalDisplay.toRMB(price));
		sb.append("/");
		sb.append(DishUnit);
		if (VipPrice != null) {
			sb.append("   [会员价]");
			sb.append(BigDecimalDisplay.toRMB(VipPrice));
			sb.append("/");
			sb.append(DishUnit);
		}
		return sb.toString();
	}

}
