/*
 * Fades the rows of a group in when it opens and out before it closes. Opening marks the group on
 * the adapter for 300 ms, and during that time getChildView fades each row it binds for that group
 * from transparent to opaque. Closing first fades out the group's visible rows, then collapses the
 * group after the same 300 ms and makes every visible row opaque again. With any other adapter the
 * two methods just expand or collapse the group without animation.
 */
package com.telnevex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups can open and close animated: the rows of a group fade in when it
 * is expanded and fade out before it is collapsed. Needs an AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * In milliseconds; used both for the fades and for the delays that wait for them to finish.
     */
    private static final int ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter mAdapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves this null, so the animated methods fall back to a plain expand
        // or collapse.
        mAdapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        if (mAdapter != null) {
            // Only rows bound within the next 300 ms fade in; the runnable sets -1 again so rows
            // bound later, for example while scrolling, appear at once.
            mAdapter.mExpandingGroup = groupPos;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.mExpandingGroup = -1;
                    }
                }
            }, ANIMATION_DURATION);
        }
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(final int groupPos) {
        boolean animated = false;
        int first = getFirstVisiblePosition();
        // Child view i is flat list position first + i; with first 10 and i 2, flat position 12 is
        // unpacked to see whether it is a child row of groupPos.
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                getChildAt(i).animate().alpha(0f).setDuration(ANIMATION_DURATION).start();
                animated = true;
            }
        }
        if (!animated) {
            // None of the group's rows is on screen, so there is nothing to fade and the group
            // collapses at once.
            return collapseGroup(groupPos);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPos);
                for (int i = 0; i < getChildCount(); i++) {
                    // Views faded to 0 are reused for other rows after the collapse, so every
                    // visible row is made opaque again.
                    getChildAt(i).setAlpha(1f);
                }
            }
        }, ANIMATION_DURATION);
        return true;
    }

    /**
     * Adapter of an AnimatedExpandableListView: subclasses give the rows through getRealChildView
     * and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private int mExpandingGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // A recycled convertView can still be transparent from a collapse fade, so rows of
            // other groups get their alpha set back to 1.
            if (groupPosition == mExpandingGroup) {
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
            } else if (view.getAlpha() != 1f) {
                view.setAlpha(1f);
            }
            return view;
        }
    }
}
