/*
 * Persisted discount-card row holding the card number KH and the name MC. toString returns MC, so
 * converting a card to a string yields its name.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

@Table(ver = 3)
public class DiscountCard extends NDtoNTO {

    @Column(id = 10, canull = true) public String KH;
    @Column(id = 11, canull = true) public String MC;

    public String getKh() {
        return KH;
    }

    public String getMc() {
        return MC;
    }

    @Override
    public String toString() {
        return MC;
    }
}
