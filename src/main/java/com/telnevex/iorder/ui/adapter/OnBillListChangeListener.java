/*
 * Callback with no arguments, signalling that a bill list has changed.
 */
package com.telnevex.iorder.ui.adapter;

public interface OnBillListChangeListener {
    void onBillListChanged();
}
