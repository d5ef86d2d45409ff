/*
 * Getter contract for items with four string fields and two BigDecimal fields.
 */
package com.telnevex.iorder.db;

import java.math.BigDecimal;

public interface DishTagItem {
	String getBh();

	String getMc();

	String getPy();

	String getZzlb();

	BigDecimal getFjsf();

	BigDecimal getFjsfbl();

}
