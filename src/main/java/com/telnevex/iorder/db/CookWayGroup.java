/*
 * Persisted record for a named group of cook ways with a limit type and limit value, plus a list
 * of CookWayItem rows that callers attach after loading. The four annotated public fields are the
 * stored columns. items has no @Column, so it lives only in memory and is shared by reference
 * through copy(). Equality and hashing use only the inherited id, so two groups with the same id
 * are equal even when their names or numbers differ.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.core.utils.ObjectUtils;

import java.util.List;

@Table(ver = 2)
public class CookWayGroup extends NDtoNTO {
    /**
     * Group number that newDefaultGroup gives the catch-all group, paired with the EMPTY_GROUP
     * label.
     */
    public static final String EMPTY_GROUP_NO = "-100";
    public static final String EMPTY_GROUP = "未分组";

    @Column(canull = true, id = 10.0f) public String No;
    // 名称
    @Column(canull = true, id = 11.0f) public String Name;
    // 限制类型
    @Column(canull = true, id = 12.0f) public String LimiteType;
    /**
     * Read through getLimiteValue, which turns a null value into 0.
     */
    @Column(canull = true, id = 13.0f) public Integer LimiteValue;

    /**
     * Not a column. Callers set it through setItems, and copy() hands the same list object to the
     * new group.
     */
    private List<CookWayItem> items;

    public CookWayGroup() {
    }

    /**
     * Both factories use limit type NONE and limit value 100. mockGroup differs only in having an
     * empty number and a caller-given name.
     */
    public static CookWayGroup newDefaultGroup() {
        return new CookWayGroup(EMPTY_GROUP_NO, EMPTY_GROUP, CookWayLimitType.NONE.name(), 100);
    }

    public static CookWayGroup mockGroup(String name) {
        return new CookWayGroup("", name, CookWayLimitType.NONE.name(), 100);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CookWayGroup that = (CookWayGroup) o;
        return ObjectUtils.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(id);
    }

    public CookWayGroup(String no, String name, String limiteType, Integer limiteValue) {
        No = no;
        Name = name;
        LimiteType = limiteType;
        LimiteValue = limiteValue;
    }

    public String getNo() {
        return No;
    }

    public String getName() {
        return Name;
    }

    public String getLimiteType() {
        return LimiteType;
    }

    public Integer getLimiteValue() {
        return LimiteValue == null ? 0 : LimiteValue;
    }

    public List<CookWayItem> getItems() {
        return items;
    }

    public void setItems(List<CookWayItem> items) {
        this.items = items;
    }

    /**
     * Shallow copy: id, status and the columns are assigned field by field, but items is the same
     * list, so editing it through either group changes both.
     */
    public CookWayGroup copy() {
        CookWayGroup cookWayGroup = new CookWayGroup();
        cookWayGroup.id = this.id;
        cookWayGroup.status = this.status;
        cookWayGroup.No = this.No;
        cookWayGroup.Name = this.Name;
        cookWayGroup.items = this.items;
        cookWayGroup.LimiteType = this.LimiteType;
        cookWayGroup.LimiteValue = this.LimiteValue;
        return cookWayGroup;
    }
}
