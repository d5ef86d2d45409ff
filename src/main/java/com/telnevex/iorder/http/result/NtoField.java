/*
 * Field-only annotation that gives a field its mapped node name and is retained at runtime for
 * reflection.
 */
package com.telnevex.iorder.http.result;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface NtoField {
	/**
	 * 对应xml中的节点名
	 */
	String name();
}
