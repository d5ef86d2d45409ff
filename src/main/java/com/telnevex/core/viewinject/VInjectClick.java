package com.telnevex.core.viewinject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the field's view click to a method of the injecting object: on_&lt;field&gt;_click([View])
 * by default, or the method named by click.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VInjectClick {
    String click() default "";
}
