package com.telnevex.core.viewinject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a holder field whose view gets a click listener calling the method named by click, a
 * method of the injecting object taking (View) or ().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VInject {
    String click() default "";
}
