// Stand-in for MPAndroidChart's PieChart (the chart library is published only on JitPack, which
// the build can't reach): draws one slice per entry in proportion to its value, in the data
// set's colours, with the entry labels and the values (as percentages when asked) on the slices;
// the pie can be turned with a finger (and keeps turning, slowing down, after a fling), a tap
// moves the tapped slice out, and animateY lets the slices grow in.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends View {

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only handed out by getDescription: onDraw never draws it, whereas MPAndroidChart draws an
     * enabled description text in a corner of the chart.
     */
    private final Description mDescription = new Description();
    private final RectF mOval = new RectF();

    private PieData mData;
    private boolean mUsePercentValues;
    private float mFrictionCoef = 0.9f;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private boolean mHighlightPerTap = true;
    private final float[] mExtraOffsets = new float[4];
    private boolean mDrawEntryLabels = true;
    private boolean mDrawHole = true;
    private int mHighlighted = -1;
    private float mPhase = 1f;

    private float mLastTouchAngle;
    private float mAngularVelocity;
    private long mLastTouchTime;
    private boolean mMoved;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLabelPaint.setColor(Color.WHITE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(dp(10));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mHolePaint.setColor(Color.WHITE);
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public Description getDescription() {
        return mDescription;
    }

    /** How much of its turning speed a flung pie keeps from one frame to the next, 0 to 0.999. */
    public void setDragDecelerationFrictionCoef(float coef) {
        mFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        // The % keeps the sign, so -30 stays -30, whereas MPAndroidChart normalises the angle into
        // 0 to 360; sliceAt adds 360 before its second % and so still finds the right slice.
        mRotationAngle = angle % 360f;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /** Extra room around the pie, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
    }

    /** Lets the slices grow from nothing to their size over durationMillis. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(Easing.getInterpolator(easing));
        animator.addUpdateListener(a -> {
            mPhase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        mLabelPaint.setColor(color);
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        mLabelPaint.setTextSize(dp(size));
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setData(PieData data) {
        mData = data;
        mHighlighted = -1;
    }

    /** Moves out the slices named (only the first is used), or none with null. */
    public void highlightValues(Highlight[] highlights) {
        mHighlighted = highlights == null || highlights.length == 0 ? -1 : (int) highlights[0].getX();
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float centerX() {
        float left = dp(mExtraOffsets[0]);
        float right = getWidth() - dp(mExtraOffsets[2]);
        return (left + right) / 2f;
    }

    private float centerY() {
        float top = dp(mExtraOffsets[1]);
        float bottom = getHeight() - dp(mExtraOffsets[3]);
        return (top + bottom) / 2f;
    }

    private float radius() {
        float shift = mData == null ? 0 : dp(mData.getDataSet().getSelectionShift());
        float w = getWidth() - dp(mExtraOffsets[0]) - dp(mExtraOffsets[2]);
        float h = getHeight() - dp(mExtraOffsets[1]) - dp(mExtraOffsets[3]);
        return Math.max(0f, Math.min(w, h) / 2f - shift);
    }

    /**
     * No legend is drawn, unlike MPAndroidChart's PieChart, which draws its legend by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = mData.getTotal();
        if (entries.isEmpty() || total <= 0) {
            return;
        }
        float cx = centerX();
        float cy = centerY();
        float r = radius();
        float space = set.getSliceSpace();
        mValuePaint.setColor(mData.getValueTextColor());
        mValuePaint.setTextSize(dp(mData.getValueTextSize()));

        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = entry.getValue() / total * 360f * mPhase;
            float mid = (float) Math.toRadians(angle + sweep / 2f);
            float shift = i == mHighlighted ? dp(set.getSelectionShift()) : 0f;
            float sx = cx + (float) Math.cos(mid) * shift;
            float sy = cy + (float) Math.sin(mid) * shift;
            mOval.set(sx - r, sy - r, sx + r, sy + r);
            mSlicePaint.setColor(set.getColor(i));
            float gap = entries.size() > 1 ? Math.min(space, sweep / 2f) : 0f;
            canvas.drawArc(mOval, angle + gap / 2f, Math.max(0f, sweep - gap), true, mSlicePaint);

            float textRadius = mDrawHole ? r * 0.75f : r * 0.6f;
            float tx = sx + (float) Math.cos(mid) * textRadius;
            float ty = sy + (float) Math.sin(mid) * textRadius;
            if (mData.isDrawValues()) {
                float value = mUsePercentValues ? entry.getValue() / total * 100f : entry.getValue();
                String text = mData.getValueFormatter() != null
                        ? mData.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
                canvas.drawText(text, tx, ty + mValuePaint.getTextSize(), mValuePaint);
            }
            if (mDrawEntryLabels && entry.getLabel() != null) {
                canvas.drawText(entry.getLabel(), tx, ty, mLabelPaint);
            }
            angle += sweep;
        }
        if (mDrawHole) {
            canvas.drawCircle(cx, cy, r * 0.5f, mHolePaint);
        }
    }

    /** The index of the slice at (x, y), or -1 outside the pie. */
    private int sliceAt(float x, float y) {
        if (mData == null || mData.getTotal() <= 0) {
            return -1;
        }
        float dx = x - centerX();
        float dy = y - centerY();
        float distance = (float) Math.hypot(dx, dy);
        if (distance > radius() || (mDrawHole && distance < radius() * 0.5f)) {
            return -1;
        }
        float touchAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float a = ((touchAngle - mRotationAngle) % 360f + 360f) % 360f;
        float total = mData.getTotal();
        float start = 0f;
        List<PieEntry> entries = mData.getDataSet().getEntries();
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / total * 360f;
            if (a >= start && a < start + sweep) {
                return i;
            }
            start += sweep;
        }
        return -1;
    }

    private float angleOf(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centerY(), x - centerX()));
    }

    private final Runnable mFling = new Runnable() {
        @Override
        public void run() {
            mAngularVelocity *= mFrictionCoef;
            if (Math.abs(mAngularVelocity) < 1f) {
                return;
            }
            setRotationAngle(mRotationAngle + mAngularVelocity / 60f);
            invalidate();
            postOnAnimation(this);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mFling);
                mLastTouchAngle = angleOf(x, y);
                mLastTouchTime = event.getEventTime();
                mAngularVelocity = 0f;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mRotationEnabled) {
                    float touchAngle = angleOf(x, y);
                    float delta = touchAngle - mLastTouchAngle;
                    if (delta > 180f) delta -= 360f;
                    if (delta < -180f) delta += 360f;
                    if (Math.abs(delta) > 1f) {
                        mMoved = true;
                    }
                    long dt = Math.max(1, event.getEventTime() - mLastTouchTime);
                    mAngularVelocity = delta * 1000f / dt;
                    setRotationAngle(mRotationAngle + delta);
                    mLastTouchAngle = touchAngle;
                    mLastTouchTime = event.getEventTime();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    if (mHighlightPerTap) {
                        int slice = sliceAt(x, y);
                        mHighlighted = slice == mHighlighted ? -1 : slice;
                        invalidate();
                    }
                    performClick();
                } else if (mRotationEnabled && mFrictionCoef > 0f) {
                    postOnAnimation(mFling);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
