/*
 * Each stroke is collected in a Path while the finger moves and is drawn live over the cached
 * bitmap. When the finger lifts, the stroke is painted into the bitmap and the path is reset, so
 * the bitmap holds every finished stroke. getCachedBitmap and clearBlank turn the drawing into an
 * image, and clear wipes it.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn into a bitmap the size of the view.
 */
public class LinePathView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private Bitmap mCacheBitmap;
    private Canvas mCacheCanvas;
    private float mLastX;
    private float mLastY;
    /**
     * Becomes true only on a move, so a tap without movement leaves getTouched() false; clear()
     * resets it.
     */
    private boolean mTouched = false;
    /**
     * The fill colour of the bitmap and the colour that clearBlank treats as empty; only this
     * initializer assigns it.
     */
    private int mBackgroundColor = Color.TRANSPARENT;

    public LinePathView(Context context) {
        super(context);
        init();
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinePathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(10);
        mPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size, e.g. before layout, keeps the current bitmap. Otherwise the old drawing is
        // copied into the new bitmap at the top-left corner and cut off if the view shrank.
        if (w > 0 && h > 0) {
            Bitmap old = mCacheBitmap;
            mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCacheCanvas = new Canvas(mCacheBitmap);
            mCacheCanvas.drawColor(mBackgroundColor);
            if (old != null) {
                mCacheCanvas.drawBitmap(old, 0, 0, null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCacheBitmap != null) {
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
        }
        // The stroke still in progress is drawn on top, since it is not yet in the bitmap.
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mPath.reset();
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves to the midpoint of the last and current points, with the last point as
                // control: from (10,10) to (20,30) the curve ends at (15,20), which smooths the
                // line.
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mLastX = x;
                mLastY = y;
                mTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                // Before the first size change there is no bitmap, and the stroke is dropped.
                if (mCacheCanvas != null) {
                    mCacheCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                break;
            default:
                break;
        }
        invalidate();
        // Every event is consumed, including the down event, so that the move and up events that
        // follow are delivered here.
        return true;
    }

    public void setPenColor(int color) {
        mPaint.setColor(color);
    }

    public void setPaintWidth(int width) {
        mPaint.setStrokeWidth(width);
    }

    public boolean getTouched() {
        return mTouched;
    }

    public void clear() {
        if (mCacheCanvas != null) {
            // eraseColor fills the existing bitmap in place, so the same bitmap stays in use.
            mCacheBitmap.eraseColor(mBackgroundColor);
        }
        mPath.reset();
        mTouched = false;
        invalidate();
    }

    /**
     * What was drawn so far.
     */
    public Bitmap getCachedBitmap() {
        if (mCacheBitmap == null) {
            return null;
        }
        // Paints the unfinished stroke into the bitmap so the result includes it; the path itself
        // is kept.
        if (!mPath.isEmpty()) {
            mCacheCanvas.drawPath(mPath, mPaint);
        }
        return mCacheBitmap;
    }

    /**
     * The part of bitmap that holds the drawing: cut down to the pixels that differ from the
     * background, with blank pixels left around them.
     */
    public Bitmap clearBlank(Bitmap bitmap, int blank) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int top = -1;
        int bottom = -1;
        int left = width;
        int right = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Any pixel that differs from the background counts as drawn; top is the first
                // such row and bottom the last.
                if (pixels[y * width + x] != mBackgroundColor) {
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // When nothing is drawn, the input bitmap is returned as it is.
        if (top < 0) {
            return bitmap;
        }
        // Each edge moves out by blank, clamped to the bitmap: in a 100-wide bitmap with drawing
        // at x 20..40 and blank 10, columns 10..50 are kept, a width of 41.
        left = Math.max(0, left - blank);
        top = Math.max(0, top - blank);
        right = Math.min(width - 1, right + blank);
        bottom = Math.min(height - 1, bottom + blank);
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }
}
