package com.telnevex.iorder.ui.expimg;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that ExpImageTouchListener can zoom and move: while zoomed it draws through an image
 * matrix, resetZoom goes back to the scale type of the layout.
 */
public class ExpImageView extends ImageView implements ExpImageCallBack {

    private ScaleType mOrigScaleType;

    public ExpImageView(Context context) {
        super(context);
    }

    public ExpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Switches to matrix drawing, starting from what is shown now.
     */
    void startMatrix() {
        if (getScaleType() != ScaleType.MATRIX) {
            mOrigScaleType = getScaleType();
            Matrix current = new Matrix(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(current);
        }
    }

    @Override
    public void resetZoom() {
        if (mOrigScaleType != null) {
            setScaleType(mOrigScaleType);
            mOrigScaleType = null;
        }
    }
}
