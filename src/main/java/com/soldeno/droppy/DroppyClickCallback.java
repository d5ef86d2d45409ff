package com.soldeno.droppy;

import android.view.View;

/**
 * Told which menu item was clicked: the item's inflated view and the id given to
 * {@link DroppyMenuPopup.Builder#addMenuItem(int, int, DroppyOnViewInflate)}.
 */
public interface DroppyClickCallback {
    void onClick(View view, int id);
}
