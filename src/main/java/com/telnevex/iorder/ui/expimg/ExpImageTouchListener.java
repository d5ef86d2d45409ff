/*
 * Turns touches on an ExpImageView into moves and pinch zooms of its image matrix, and reports a
 * short, still touch as a tap. Each first-finger down switches the view to matrix drawing and
 * saves its current matrix as the base. Each move then rebuilds the matrix from that saved base
 * rather than adding up small steps. Pan and zoom run only after setIsZoom(true), while tap
 * detection runs either way.
 */
package com.telnevex.iorder.ui.expimg;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling of an ExpImageView: one finger moves the image, two fingers zoom it (when zoom is
 * on), and a tap calls onClicked.
 */
public class ExpImageTouchListener implements View.OnTouchListener {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final ExpImageView mView;
    /**
     * mMatrix is the matrix last applied to the view; mSavedMatrix is the base that the current
     * pan or zoom is computed from.
     */
    private final Matrix mMatrix = new Matrix();
    private final Matrix mSavedMatrix = new Matrix();
    private final PointF mStart = new PointF();
    private final PointF mMid = new PointF();
    private int mMode = NONE;
    private float mOldDist = 1f;
    private boolean mIsZoom = false;
    private boolean mMoved = false;
    private long mDownTime;

    public ExpImageTouchListener(ExpImageView view) {
        this.mView = view;
    }

    public void setIsZoom(boolean isZoom) {
        this.mIsZoom = isZoom;
    }

    /**
     * A tap on the image.
     */
    public void onClicked(ExpImageCallBack callBack) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A finger that stays within this many pixels of its down point still counts as a tap.
        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMoved = false;
                mDownTime = event.getEventTime();
                mStart.set(event.getX(), event.getY());
                if (mIsZoom) {
                    // startMatrix must come before getImageMatrix, so the copied matrix is the one
                    // the view draws with in MATRIX mode.
                    mView.startMatrix();
                    mMatrix.set(mView.getImageMatrix());
                    mSavedMatrix.set(mMatrix);
                }
                mMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mOldDist = spacing(event);
                // A spacing of 10 px or less is ignored, which keeps a later scale ratio off a
                // near-zero base; spacing returns 0 with fewer than two pointers.
                if (mIsZoom && mOldDist > 10f) {
                    mSavedMatrix.set(mMatrix);
                    mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mMode = ZOOM;
                }
                // A second finger always rules out a tap, even when zoom is off.
                mMoved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are taken from the down point, not the previous event, because they are
                // applied to the saved base each time; (100,100) to (130,90) pans by (30,-10).
                float dx = event.getX() - mStart.x;
                float dy = event.getY() - mStart.y;
                if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    mMoved = true;
                }
                if (!mIsZoom) {
                    break;
                }
                // Panning waits until the slop is passed, so small jitter during a tap does not
                // shift the image.
                if (mMode == DRAG && mMoved) {
                    mMatrix.set(mSavedMatrix);
                    mMatrix.postTranslate(dx, dy);
                    mView.setImageMatrix(mMatrix);
                } else if (mMode == ZOOM && event.getPointerCount() >= 2) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // Fingers 200 px apart at the second down and 300 px now give a scale of
                        // 1.5 about their first midpoint.
                        float scale = newDist / mOldDist;
                        mMatrix.set(mSavedMatrix);
                        mMatrix.postScale(scale, scale, mMid.x, mMid.y);
                        mView.setImageMatrix(mMatrix);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Once a finger lifts, later moves neither pan nor zoom until the next
                // first-finger down.
                mMode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved && event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout()) {
                    onClicked(mView);
                }
                mMode = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                mMode = NONE;
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
