package com.telnevex.core.viewinject;

/**
 * Marker for view holders filled by InjectHandler: each View field is filled with the view whose
 * id has the field's name.
 */
public interface VHolder {
}
