/*
 * Drives the paged, scrollable dish grid of the ordering screen, handing most work to a
 * CpffBillDishListHandlerPageGrid built over the window's pages view and the fixed bill number.
 * Data, layout and group changes are forwarded to that grid. Its take-dish callbacks go back
 * through CpffMineDishListHandler so that count listeners refresh. Auto-scroll mode hides the top
 * bar, takes a wake lock and sends message 2 on the inherited UI handler, while
 * onAutoScrollMessage turns one page and re-posts message 2 after the interval. The interval is
 * read from settings at construction and reloaded when its preference key changes, until onDestroy
 * unregisters the listener.
 */
package com.telnevex.iorder.ui.handler;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ObjectUtils;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.view.PageScrollView;

import java.math.BigDecimal;

/**
 * 点菜界面 新型的分页式+滚动式
 */
public class CpffMainDishListHandlerPageGrid extends CpffMainDishListHandler implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so every instance shares one auto-scroll flag, and volatile makes a write visible
     * across threads. It also decides grid focus through canFocus.
     */
    private static volatile boolean mIsAutoScroll = false;
    private Holder mHolder;

    private CpffBillDishListHandlerPageGrid mHandlerPageGrid;

    /**
     * Page index saved when auto-scroll starts, so that cancelAutoScroll can return the grid to
     * the page the user left.
     */
    private int mAutoScrollLastPageIndex = 0;

    /**
     * Seconds between page turns, multiplied by 1000 when posting, so 8 gives an 8000 ms delay.
     * The constructor overwrites it from settings.
     */
    private int mAutoScrollIntervalTime = 8;

    private SharedPreferences mSharedPreferences;

    public CpffMainDishListHandlerPageGrid(ExActivity activity) {
        setActivity(activity);
        // Binds the Holder's view fields from the whole decor view, so the layout must already be
        // inflated when this runs.
        mHolder = ViewHolderUtils.initViewHolder(activity.getWindow().getDecorView(), Holder.class);
        String billNO = CpffMineDishListHandler.getBillNO();
        mHandlerPageGrid = new CpffBillDishListHandlerPageGrid(activity, mHolder.pages, billNO);
        // Must come after the grid exists, because the collector routes package-dish clicks and
        // take-dish saves and removals back to this handler.
        mHandlerPageGrid.setBillDishListHandlerCollect(mBillDishListHandlerCollect);
        ViewUtils.setVisibility(mHolder.dish_category_btn, View.VISIBLE);
        ViewUtils.setVisibility(mHolder.top_bar_left_title, View.GONE);
        ViewUtils.setVisibility(mHolder.pages, View.VISIBLE);

        mAutoScrollIntervalTime = CpffSettingFragment.getCpffAutoScrollIntervalValue();

        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
        // Registered here and removed only in onDestroy. Between the two, changes to the interval
        // key update mAutoScrollIntervalTime.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void setOnDishGroupChangedListener(OnDishGroupChangedListener onDishGroupChangedListener) {
        super.setOnDishGroupChangedListener(onDishGroupChangedListener);
        // Given to both the base class and the grid, so that group changes raised by either reach
        // the same listener.
        mHandlerPageGrid.setOnDishGroupChangedListener(onDishGroupChangedListener);
    }

    /**
     * Callbacks used by the grid. Package-dish clicks go to this handler's onTcDishClicked, and a
     * save or a removal refreshes the mine-dish listeners. canFocus refuses focus while
     * auto-scrolling.
     */
    private CpffBillDishListHandlerPageGrid.BillDishListHandlerCollect mBillDishListHandlerCollect = new CpffBillDishListHandlerPageGrid.BillDishListHandlerCollect() {
        @Override
        public void onTcDishClicked(Dish groupDish) {
            CpffMainDishListHandlerPageGrid.this.onTcDishClicked(groupDish);
        }

        @Override
        public void onRemoveTakeDishInfo(String billNO, TakeDishInfo takeDishInfo) {
            CpffMineDishListHandler.fireMinDishListDataChanged();
        }

        @Override
        public void onSaveTakeDishInfo(String billNO, TakeDishInfo takeDishInfo) {
            CpffMineDishListHandler.fireMinDishListDataChanged();
        }

        @Override
        public boolean canFocus() {
            return !mIsAutoScroll;
        }
    };

    @Override
    public void onAutoScrollMessage() {
        // The flag check ends the chain. Once cancelAutoScroll or onDestroy clears it, a message
        // already queued does nothing and posts no follow-up.
        if (mIsAutoScroll) {
            mHolder.pages.moveToNextPage();
            // Re-posts itself so that pages keep turning. An interval changed in settings takes
            // effect from the next post.
            mUIHandler.sendEmptyMessageDelayed(2, mAutoScrollIntervalTime * 1000);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only this key reloads the interval; other keys in the default preferences are ignored.
        if (ObjectUtils.equals(s, "cpff_auto_scroll_interval_val")) {
            mAutoScrollIntervalTime = CpffSettingFragment.getCpffAutoScrollIntervalValue();
        }
    }

    @Override
    public void onMineDishListCountChanged(BigDecimal selectTotalCount, BigDecimal dishCount) {
        super.onMineDishListCountChanged(selectTotalCount, dishCount);
        mHandlerPageGrid.notifyDataChanged();
    }

    @Override
    public void notifyDataChanged() {
        super.notifyDataChanged();
        mHandlerPageGrid.notifyDataChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared flag so that a queued page-turn message becomes a no-op.
        mIsAutoScroll = false;
        if (mSharedPreferences != null){
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onRowOrColumnChanged() {
        // Layout changes go only to the grid; the base implementation is not called.
        mHandlerPageGrid.onRowOrColumnChanged();
    }

    @Override
    public boolean isAutoScroll() {
        return mIsAutoScroll;
    }

    @Override
    public void cancelAutoScroll() {
        mIsAutoScroll = false;
        // Restores the top bar hidden by autoScroll and releases the wake lock taken there.
        mHolder.top_bar_container.setVisibility(View.VISIBLE);
        activity.pauseWakeLock();
        // Returns to the page saved in autoScroll, then drops any pending page-turn message.
        mHolder.pages.forwardToPageIndex(mAutoScrollLastPageIndex);
        mUIHandler.removeMessages(2);
    }

    @Override
    public void autoScroll() {
        // The flag is set before message 2 is sent with no delay, so onAutoScrollMessage sees it.
        // Later posts use the interval delay.
        mIsAutoScroll = true;
        mHolder.top_bar_container.setVisibility(View.GONE);
        // Saved before any page turn, so cancelling returns to this page.
        mAutoScrollLastPageIndex = mHolder.pages.getCurrentPageIndex();
        activity.startWakeLock();
        mUIHandler.sendEmptyMessage(2);
    }

    @Override
    public void loadData(SystemParam param) {
        mHandlerPageGrid.showDishList();
    }

    @Override
    public void loadAndRefreshGroupDish(DishGroup dishGroup) {
        mHandlerPageGrid.loadAndRefreshGroupDish(dishGroup);
    }

    /**
     * View fields filled by ViewHolderUtils in the constructor.
     */
    public static class Holder implements ViewHolder {
        public View dish_category_btn;
        public View top_bar_left_title;
        public PageScrollView pages;
        public View top_bar_container;
    }
}
