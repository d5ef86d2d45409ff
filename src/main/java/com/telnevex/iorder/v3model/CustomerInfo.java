/*
 * Pairs a customer with their VIP cards; getFirstVipCard() returns null when the list is null or
 * empty.
 */
package com.telnevex.iorder.v3model;

import java.util.List;

import lombok.Data;

@Data
public class CustomerInfo {

    private Customer customer;

    private List<VipCard> vipCards;

    public VipCard getFirstVipCard() {
        if (vipCards != null && vipCards.size() > 0) return vipCards.get(0);

        return null;
    }

}
