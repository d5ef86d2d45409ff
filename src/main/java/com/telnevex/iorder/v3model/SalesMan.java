/*
 * Data holder for a salesperson's account, contact and group details, with gift and free-amount
 * limits kept as strings.
 */
package com.telnevex.iorder.v3model;

import lombok.Data;

@Data
public class SalesMan {

    private String account;

    private String name;

    private String groupNumber;

    private String authTableGroupNumbers;

    private String maxMonthGiftAmount;

    private String maxDayGiftAmount;

    private String maxFreeAmount;

    private String telephone;

}
