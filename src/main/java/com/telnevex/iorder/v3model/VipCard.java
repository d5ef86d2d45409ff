/*
 * Holds a membership card's data as a Lombok @Data bean, with accessors generated for every field,
 * plus one hand-written getter that adds stored and rebate values into a balance.
 */
package com.telnevex.iorder.v3model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class VipCard {
    private String cardNumber;
    private String customerNumber;
    private String cardTypeNumber;
    private String status;
    private String enableTime;
    private String endTime;
    private BigDecimal storedValue;
    private BigDecimal rebateValue;
    private BigDecimal pointValue;
    private String updateTime;
    private BigDecimal totalRechargeAmount;
    private BigDecimal totalConsumptionAmount;
    private Integer consumptionTimes;
    private String lastConsumptionTime;
    private String cardTypeName;
    private String cardType;

    /**
     * A null stored or rebate value counts as zero, so stored 50.00 with no rebate gives a balance
     * of 50.00.
     */
    public BigDecimal getBalance() {
        BigDecimal storedValue = this.storedValue == null ? BigDecimal.ZERO : this.storedValue;
        BigDecimal rebateValue = this.rebateValue == null ? BigDecimal.ZERO : this.rebateValue;
        return storedValue.add(rebateValue);
    }
}
