/*
 * Stores, under @Table version 1, a reservation id together with a JSON text of its dish list and
 * a timestamp, with reserveId as the only column not marked canull. The full constructor fills all
 * three fields at once, and setters change them one at a time.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

@Table(ver = 1)
public class ReserveTakeDishRecord extends Dto {

    @Column(id = 10)
    private String reserveId;
    @Column(id = 11, canull = true)
    private String dishListJson;
    @Column(id = 12, canull = true)
    private Long updateTime;

    public ReserveTakeDishRecord() {
    }

    public ReserveTakeDishRecord(String reserveId, String dishListJson, Long updateTime) {
        this.reserveId = reserveId;
        this.dishListJson = dishListJson;
        this.updateTime = updateTime;
    }

    public String getReserveId() {
        return reserveId;
    }

    public String getDishListJson() {
        return dishListJson;
    }

    public Long getCreateTime() {
        return updateTime;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

    public void setDishListJson(String dishListJson) {
        this.dishListJson = dishListJson;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

}
