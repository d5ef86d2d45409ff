package com.telnevex.iorder.v3model;

/**
 * The customer record of the v3 member API (GetCustomer → {customer, vipCards}). It is the same
 * customer as the V1 record com.telnevex.iorder.model.Customer (XM name, XB sex, SJH phone ...),
 * whose fields it carries; the v3 JSON names the values name, sex and label.
 */
public class Customer extends com.telnevex.iorder.model.Customer {
    private String name;
    private String sex;
    /**
     * The customer's labels, as the shop keeps them.
     */
    private String label;

    public String getName() {
        return name != null ? name : XM;
    }

    public String getSex() {
        return sex != null ? sex : XB;
    }

    public String getLabel() {
        return label;
    }
}
