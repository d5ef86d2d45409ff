package com.telnevex.iorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The label of a LabelEditText; tells its owner its new size so the text can be indented by it.
 */
public class LabelEditTextLabel extends TextView {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    OnSizeChangedListener mOnSizeChangedListener;

    public LabelEditTextLabel(Context context) {
        super(context);
    }

    public LabelEditTextLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelEditTextLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
