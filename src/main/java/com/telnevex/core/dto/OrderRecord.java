/*
 * Flat record of one order: product, unit price, count and total, status, notes, buyer contacts,
 * order and deal times, app key and version code.
 */
package com.telnevex.core.dto;

public class OrderRecord {
    public int id;
    public String orderStatus;
    public String productName;
    public float price;
    public int count;
    public String userNote;
    public String appNote;
    public float totalPrice;
    public String user;
    public String mobileCode;
    public String qq;
    public String email;
    public String address;
    public String orderTime;
    public String dealTime;
    public String appkey;
    public int appVCode;
}
