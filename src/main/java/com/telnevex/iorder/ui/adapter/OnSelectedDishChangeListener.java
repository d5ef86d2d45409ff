/*
 * Callback with no arguments, signalling that the chosen dishes changed.
 */
package com.telnevex.iorder.ui.adapter;

public interface OnSelectedDishChangeListener {
    void onSelectedDishChanged();
}
