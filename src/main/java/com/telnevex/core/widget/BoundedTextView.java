package com.telnevex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView bounded by its parent: it never measures wider than the space its parent has, so a
 * long label in a wrapping row breaks into lines instead of running out of the row.
 */
public class BoundedTextView extends TextView {

    public BoundedTextView(Context context) {
        super(context);
    }

    public BoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoundedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            int bound = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (bound > 0 && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(bound, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
