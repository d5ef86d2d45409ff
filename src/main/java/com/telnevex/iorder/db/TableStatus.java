/*
 * Lists the fixed table-status choices, each exposed through NameIDModel: the label as getName and
 * the code as getID. Codes "0" to "4" are table states, and "-1" is an extra "all" option.
 * getStatusList returns these options in a fixed order.
 */
package com.telnevex.iorder.db;

import com.telnevex.iorder.dto.NameIDModel;

import java.util.ArrayList;
import java.util.List;

public class TableStatus implements NameIDModel {

    public static final String broken = "0";
    public static final String in_idle = "1";
    public static final String opened = "3";
    public static final String prebook = "2";
    public static final String clearing = "4";
    public static final String all = "-1";

    public static final TableStatus ALL = new TableStatus("全部", all);
    public static final TableStatus BROKEN = new TableStatus("损坏", broken);
    public static final TableStatus IN_IDLE = new TableStatus("空闲", in_idle);
    public static final TableStatus OPENED = new TableStatus("开台", opened);
    public static final TableStatus PRE_BOOK = new TableStatus("预订", prebook);
    public static final TableStatus CLEARING = new TableStatus("清台中", clearing);

    /**
     * Filled once, when the class loads, with ALL first and then broken, idle, opened, prebook and
     * clearing. getStatusList returns this same list instance on every call.
     */
    private static List<TableStatus> statuses = new ArrayList<>();

    static {
        statuses.add(TableStatus.ALL);
        statuses.add(TableStatus.BROKEN);
        statuses.add(TableStatus.IN_IDLE);
        statuses.add(TableStatus.OPENED);
        statuses.add(TableStatus.PRE_BOOK);
        statuses.add(TableStatus.CLEARING);
    }

    private String status;
    private String code;

    /**
     * status is the display label and code is the id, so the label is the first argument.
     */
    public TableStatus(String status, String code) {
        this.status = status;
        this.code = code;
    }

    @Override
    public String getName() {
        return status;
    }

    @Override
    public String getID() {
        return code;
    }

    public static List<TableStatus> getStatusList() {
        return statuses;
    }

}
