package com.telnevex.core.ndb.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a Dto as a column named after the field. Columns are laid out in order of id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    float id();

    /**
     * A column that can not be null keeps the field's own value when the stored value is NULL.
     */
    boolean canull() default false;

    /**
     * Default value of the column, used when the field is null at insert.
     */
    String def() default "";

    /**
     * Text length of the column type, e.g. VARCHAR(500).
     */
    int len() default 0;

    /**
     * "json" or "text" stores the field as JSON text.
     */
    String type() default "";

    boolean unique() default false;
}
