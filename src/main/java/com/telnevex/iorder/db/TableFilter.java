/*
 * Supplies two filter strings, one for visits and one for status.
 */
package com.telnevex.iorder.db;

public interface TableFilter {

    String getVisitFilter();
    String statusFilter();

}
