package com.telnevex.core.ndb.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Dto class as a table named after the class. When ver differs from the version the
 * table was created with, the table is rebuilt with the current columns and its rows are kept.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    int ver();
}
