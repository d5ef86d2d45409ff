/*
 * Callback contract that receives a view once it has been inflated.
 */
package com.soldeno.droppy;

import android.view.View;

public interface DroppyOnViewInflate {
    void onInflate(View view);
}
