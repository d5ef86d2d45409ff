/*
 * Callback given a package dish and its group; PackageDishAdapter calls it when a row in a
 * selectable group is tapped.
 */
package com.telnevex.iorder.ui.adapter;

import com.telnevex.iorder.db.PackageDish;
import com.telnevex.iorder.db.PackageDishGroup;

public interface OnDishItemClickListener {
    void onItemClick(PackageDishGroup group, PackageDish packageDish);
}
