/*
 * Row type for a dining table, stored through annotated columns and passed between Android
 * components as a Parcelable through ParcelableUtil. findByBH reads one row by BH straight from
 * the database. The fixed DIRECT_DISH_TABLE instance with BH "-1010" is a placeholder entry for
 * ordering dishes before choosing a table, as its name text says.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.utils.ParcelableUtil;

import java.util.List;

@Table(ver = 5)
public class DishTable extends NDtoNTO implements Parcelable {

	/**
	 * isDirectDishTable compares only BH with this instance's BH, so any table coded "-1010"
	 * matches, and a null code gives false rather than an exception.
	 */
	public static final DishTable DIRECT_DISH_TABLE = new DishTable("-1010", "先点菜\n再选台",
			"-1", "", "0");

	public DishTable() {
	}

	public DishTable(String BH, String MC, String LBH, String ZWS, String YXDD) {
		this.BH = BH;
		this.MC = MC;
		this.LBH = LBH;
		this.ZWS = ZWS;
		this.YXDD = YXDD;
	}

	@Column(id = 10, canull = true)
	public String BH;

	@Column(id = 11, canull = true)
	public String MC;

	@Column(id = 12, canull = true)
	public String LBH;

	@Column(id = 13, canull = true)
	public String ZWS;

	@Column(id = 14, canull = true)
	public String YXDD;

	@Column(id = 15, canull = true, def = "1")
	public String KYD;

	@Column(id = 16, canull = true)
	public String ZDXFRS;

	public transient String MC_PY_FULL;

	public transient String MC_PY_INITIAL;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableUtil.writeToParcel(dest, this);
	}

	public static final Creator<DishTable> CREATOR = new Creator<DishTable>() {
		@Override
		public DishTable createFromParcel(Parcel source) {
			return ParcelableUtil.readFromParcel(source, DishTable.class);
		}

		@Override
		public DishTable[] newArray(int size) {
			return new DishTable[size];
		}
	};

	public String getBh() {
		return BH;
	}

	public String getMc() {
		return MC;
	}

	public String getLbh() {
		return LBH;
	}

	public String getZws() {
		return ZWS;
	}

	public String getYxdd() {
		return YXDD;
	}

	public String getKYD() {
		return KYD;
	}

	public String getZDXFRS() {
		return ZDXFRS;
	}

	public static DishTable findByBH(String tableNO) {
		List<DishTable> tables = DBInterface.readByWhere(DishTable.class,
				"BH=?", tableNO);
		// Returns the first row with this BH, or null when no row matches.
		if (tables.size() > 0)
			return tables.get(0);
		else
			return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DishTable))
			return false;

		DishTable dishTable = (DishTable) o;

		if (!BH.equals(dishTable.BH))
			return false;
		if (!MC.equals(dishTable.MC))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines BH and MC, as equals does. For BH "1" (hash 49) and MC "A" (hash 65), the
		// result is 31*49+65 = 1584.
		int result = BH.hashCode();
		int temp = MC.hashCode();
		result = 31 * result + temp;
		return result;
	}

	public static boolean isDirectDishTable(String TBH) {
		return DIRECT_DISH_TABLE.BH.equals(TBH);
	}

	public boolean isDirectDishTable() {
		return DIRECT_DISH_TABLE.BH.equals(this.BH);
	}
}
