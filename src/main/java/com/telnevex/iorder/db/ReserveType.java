/*
 * Describes a reservation type with a code, a name and an optional parent code. It serves
 * NameIDModel by returning name as the name and the code as the ID, so code that works with
 * NameIDModel can show and select types by code.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.dto.NameIDModel;
import com.telnevex.iorder.http.result.NTO;

@Table(ver = 4)
public class ReserveType extends NDtoNTO implements NTO, NameIDModel {
    @Column(id = 10)
    public String no;
    @Column(id = 11, canull = true)
    public String name;
    @Column(id = 12, canull = true)
    public String parent_no;

    public String getNo() {
        return no;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getID() {
        return no;
    }

    public String getParent_no() {
        return parent_no;
    }
}
