/*
 * Row type for a department: two nullable string columns, number and name, in a table at version
 * 1, with getters that return the public fields.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

/**
 * 部门. Dish groups name their department by number (DishGroup.BMLB).
 */
@Table(ver = 1)
public class DepartmentGroup extends NDtoNTO {

    @Column(id = 10, canull = true)
    public String number;

    @Column(id = 11, canull = true)
    public String name;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
