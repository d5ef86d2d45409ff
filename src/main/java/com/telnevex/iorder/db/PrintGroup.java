package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

/**
 * 打印组. Dish groups name their print group by number (DishGroup.DYLB).
 */
@Table(ver = 1)
public class PrintGroup extends NDtoNTO {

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
