/*
 * One dish row of a stored package template; TempPackage.save sets its parent link.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

import java.math.BigDecimal;

@Table(ver = 3)
public class TempPackageDish extends NDtoNTO {

    @Column(id = 11, canull = true)
    public String CPH;

    @Column(id = 12, canull = true)
    public BigDecimal SL;

    @Column(id = 10, canull = true)
    public Integer TempPackage_ID;

    public TempPackageDish() {
    }

    /**
     * Returns null when no dish matches CPH; otherwise builds a line without bill or table, with
     * count SL.
     */
    public TakeDishInfo convertToTakeDishInfo() {
        Dish dish = Dish.findByBH(CPH);
        if (dish == null) {
            return null;
        }
        TakeDishInfo tdi = TakeDishInfo.convertFromDish(dish);
        tdi.setCount(SL);
        return tdi;
    }
}
