/*
 * Consecutive int codes starting at 2, each one more than the last: 2, 3, 4, 5.
 */
package com.telnevex.iorder.utils;

public class REQConstants {
    public final static int REQ_FOR_SEND_DISH_LIST = 2;
    public final static int REQ_COOK_WAY = REQ_FOR_SEND_DISH_LIST + 1;
    public final static int REQ_FOR_OPEN_TABLE = REQ_COOK_WAY + 1;
    public final static int REQ_SELECTED_TABLE = REQ_FOR_OPEN_TABLE + 1;
}
