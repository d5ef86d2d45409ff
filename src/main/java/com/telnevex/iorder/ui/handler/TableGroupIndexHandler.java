/*
 * Drives a page indicator for a ViewPager: a container holds one weighted strip per page, and only
 * the strip for the current page is visible. The constructor binds the holder views and registers
 * itself as the pager's page change listener. The owner calls onPageCountChanged whenever the
 * number of pages changes, which rebuilds the strips. After that, onPageSelected toggles strip
 * visibility as pages change. With one page or none, the whole indicator area is hidden.
 */
package com.telnevex.iorder.ui.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;

public class TableGroupIndexHandler implements ViewPager.OnPageChangeListener {
    private Context mContext;

    private int mScreenWidth;
    private int mIndexWidth;

    private Holder mHolder;
    private Handler mHandler;


    public TableGroupIndexHandler(View rootView) {
        mContext = rootView.getContext();
        mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // Fills the Holder's public view fields from rootView; pagers must be bound here because
        // the listener is set on it next.
        mHolder = ViewHolderUtils.initViewHolder(rootView, Holder.class);
        mHolder.pagers.setOnPageChangeListener(this);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        };
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Shows only the child at position, e.g. position 2 of 4 strips leaves child 2 VISIBLE and
        // children 0, 1 and 3 INVISIBLE; INVISIBLE rather than GONE keeps every strip's weighted
        // slot, so the visible one stays at its page's place.
        int count = mHolder.paper_index_container.getChildCount();
        for (int i = 0; i < count; i++) {
            if (i == position) {
                ViewUtils.setVisibility(mHolder.paper_index_container.getChildAt(i), View.VISIBLE);
            } else {
                ViewUtils.setVisibility(mHolder.paper_index_container.getChildAt(i), View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Must be called with the new page count; at 0 or 1 page the indicator parent is hidden and
     * the strips are left untouched.
     */
    public void onPageCountChanged(int pageCount) {
        if (pageCount <= 1) {
            ViewUtils.setVisibility(mHolder.paper_index_parent, View.GONE);
        } else {
            ViewUtils.setVisibility(mHolder.paper_index_parent, View.VISIBLE);
            // Old strips are removed first so a new count replaces them instead of appending to
            // them.
            mHolder.paper_index_container.removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                View view = new View(mContext);
                // Equal weight 1 on every strip splits the container evenly, e.g. 4 pages give
                // each strip a quarter of it.
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                llp.weight = 1;
                view.setBackgroundResource(R.drawable.table_paper_index_bg);
                view.setLayoutParams(llp);
                view.setVisibility(View.INVISIBLE);
                mHolder.paper_index_container.addView(view);
            }
            // Marks page 0 as current after a rebuild; pageCount is at least 2 here, so child 0
            // always exists.
            mHolder.paper_index_container.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    public static class Holder implements ViewHolder {
        public ViewPager pagers;
        public View paper_index_parent;
        public LinearLayout paper_index_container;
        public View paper_index;

    }
}
