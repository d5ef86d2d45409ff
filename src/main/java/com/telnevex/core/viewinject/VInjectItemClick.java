package com.telnevex.core.viewinject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds the item click of the field's AdapterView to on_&lt;field&gt;_item_click(int position) of the
 * injecting object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VInjectItemClick {
}
