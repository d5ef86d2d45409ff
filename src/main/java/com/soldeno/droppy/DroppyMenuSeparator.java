/*
 * Builds the separator placed between menu items: a light grey line as wide as its parent.
 */
package com.soldeno.droppy;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A thin horizontal line between two menu items.
 */
public class DroppyMenuSeparator {

    View createView(Context context) {
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DDDDDD"));
        // About one dp tall, rounded to whole pixels and never under 1: density 1.5 gives 2 px,
        // density 0.4 rounds to 0 and is kept at 1.
        int height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        return line;
    }
}
