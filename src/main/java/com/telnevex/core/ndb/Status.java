package com.telnevex.core.ndb;

/**
 * Record state kept in Dto.status. A NEW record is inserted as a new row, whatever id it carries.
 */
public enum Status {
    NEW
}
