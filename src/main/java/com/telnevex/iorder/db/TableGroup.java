/*
 * Stores one table group row: BH is its id, MC its display name and FX a kind code. The class
 * exposes BH and MC through NameIDModel. It also holds a list of dish tables in memory, which
 * callers fill, and a shared "all" pseudo-group.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.dto.NameIDModel;

import java.util.List;

@Table(ver = 4)
public class TableGroup extends NDtoNTO implements NameIDModel {
	@Column(id = 10, canull = true)
	public String BH;// table group bh
	@Column(id = 11, canull = true)
	public String MC;// table group name
	@Column(id = 12, canull = true)
	public String FX; //table group fx

	public static final String GROUP_NO_ALL = "";
	/**
	 * Shared pseudo-group with an empty BH whose label means "all". It is built through the
	 * private constructor, so FX stays null and isRoom returns false for it.
	 */
	public static final TableGroup GROUP_ALL_TABLE = new TableGroup(GROUP_NO_ALL, "全部");

	/**
	 * This field has no Column annotation and is set only through setDishTables. It stays null
	 * until a caller sets it.
	 */
	private List<DishTable> dishTables;


	public TableGroup() {}

	private TableGroup(String BH, String MC) {
		this.BH = BH;
		this.MC = MC;
	}

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof TableGroup)) {
            return false;
        }
        TableGroup t = (TableGroup) o;
       // Compares BH and MC only. A null BH or MC matches only a null value on the other side.
       return (t.BH == null ? this.BH == null : t.BH.equals(this.BH))
               && (t.MC == null ? this.MC == null : t.MC.equals(this.MC));
    }

    public String getBh() {
		return BH;
	}

	public String getMc() {
		return MC;
	}

	public List<DishTable> getDishTables() {
		return dishTables;
	}

	public void setDishTables(List<DishTable> dishTables) {
		this.dishTables = dishTables;
	}

	@Override
	public String getName() {
		return MC;
	}

	@Override
	public String getID() {
		return BH;
	}

	/**
	 * True only when FX is exactly "0", "1" or "2". A null FX or any other value gives false.
	 */
	public boolean isRoom() {
		return "0".equals(FX) || "1".equals(FX) || "2".equals(FX);
	}
}
