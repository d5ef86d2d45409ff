/*
 * Links a reservation to one table by table code and name. createBy copies the code and name from
 * a DishTable through its getBh and getMc, leaving id and reserve_id null.
 */
package com.telnevex.iorder.db;

import com.telnevex.iorder.http.result.NTO;

/**
 * 预定餐台关联模型
 *
 */
public class ReserveTable implements NTO {
    public String id;
    public Integer reserve_id;
    public String table_no;
    public String table_name;

    public static ReserveTable createBy(DishTable dishTable){
        ReserveTable reserveTable = new ReserveTable();

        reserveTable.setTable_no(dishTable.getBh());
        reserveTable.setTable_name(dishTable.getMc());

        return reserveTable;
    }

    public String getId() {
        return id;
    }

    public Integer getReserve_id() {
        return reserve_id;
    }

    public String getTable_no() {
        return table_no;
    }

    public String getTable_name() {
        return table_name;
    }

    public void setTable_no(String table_no){
        this.table_no = table_no;
    }

    public void setTable_name(String table_name){
        this.table_name = table_name;
    }

}
