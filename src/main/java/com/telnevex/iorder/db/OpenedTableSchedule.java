/*
 * Stored record linking an opened table number to a schedule ID, with the customer name and phone;
 * only scheduleId is declared as a non-null column.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

@Table(ver=3)
public class OpenedTableSchedule extends Dto{
    @Column(id=10, canull = true)
    private String tableNo;
    @Column(id=11, canull = true)
    private String customer;
    @Column(id=12, canull = true)
    private String phone;
    @Column(id=13)
    private String scheduleId;

    public OpenedTableSchedule(){}
    public OpenedTableSchedule(String tableNo, String customer, String phone, String scheduleId){
        this.tableNo = tableNo;
        this.customer = customer;
        this.phone = phone;
        this.scheduleId = scheduleId;
    }
}
