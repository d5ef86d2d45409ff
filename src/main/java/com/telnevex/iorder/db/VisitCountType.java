/*
 * Lists four visit-count categories, each with a fixed display label read through getLabel.
 */
package com.telnevex.iorder.db;

public enum VisitCountType {
    ALL_VISITOR("全部"),
    FIRST_TIME("新客"),
    SECOND_TIME("二次到店"),
    THIRD_TIME_MORE("三次以上");

    private String label;
    VisitCountType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
