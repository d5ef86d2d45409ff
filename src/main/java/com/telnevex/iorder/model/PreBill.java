/*
 * Empty marker interface with no methods. OpenBillInfo implements it.
 */
package com.telnevex.iorder.model;

public interface PreBill {
}
