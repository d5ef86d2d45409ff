/*
 * Holder for a single ID string, set through the constructor.
 */
package com.telnevex.iorder.db;

public class CancelSoldOutDish {
    public String ID;
    public String getID() {
        return ID;
    }

    public CancelSoldOutDish(String ID){
        this.ID=ID;
    }
}
