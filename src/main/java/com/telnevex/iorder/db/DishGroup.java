/*
 * Row type for a dish group table, with string columns read through getters and a package-group
 * flag that only the four-argument constructor sets.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

@Table(ver = 6)
public class DishGroup extends NDtoNTO {

	@Column(id = 10, canull = true)
	public String BH;

	@Column(id = 11, canull = true)
	public String MC;

	/**
	 * Defaults to "0". isGk() is true only for the exact string "1", so null or any other value
	 * counts as false.
	 */
	@Column(id = 12, canull = true)
	public String GK = "0";

	@Column(id = 13, canull = true)
	public String BMLB;

	@Column(id = 14, canull = true)
	public String DYLB;

	private boolean isPackageGroup = false;

	public DishGroup() {
		super();
	}

	public DishGroup(String bh, String mc, String gk, boolean isPackageGroup) {
		super();
		BH = bh;
		MC = mc;
		GK = gk;
		this.isPackageGroup = isPackageGroup;
	}

	public void setBH(String BH) {
		this.BH = BH;
	}

	public void setMC(String MC) {
		this.MC = MC;
	}

	public String getBh() {
		return BH;
	}

	public String getMc() {
		return MC;
	}

	public String getGK() {
		return GK;
	}

	public void setGK(String gK) {
		this.GK = gK;
	}

	public boolean isGk() {
		return "1".equals(GK);
	}

	public String getDeptCateNo() {
		return BMLB;
	}

	public String getPrintCateNo() {
		return DYLB;
	}

	public boolean isPackageGroup() {
		return isPackageGroup;
	}

	public enum GKOption {
		SHOW, HIDE, ALL
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DishGroup))
			return false;

		DishGroup dishGroup = (DishGroup) o;

		// Equality and hashCode use BH alone, and two groups whose BH is null are equal.
		return !(BH != null ? !BH.equals(dishGroup.BH) : dishGroup.BH != null);

	}

	@Override
	public int hashCode() {
		return BH != null ? BH.hashCode() : 0;
	}
}
