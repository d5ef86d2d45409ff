/*
 * Holds a phone number, the call time and the customer info tied to that call.
 */
package com.telnevex.iorder.v3model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PhoneCallCustomerInfo {

    private String phone;

    private long callTime;

    private CustomerInfo ci;

}
