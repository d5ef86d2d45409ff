/*
 * Empty marker interface; implementing it adds only the type, no methods.
 */
package com.telnevex.core.utils;

public interface ViewHolder {

}
