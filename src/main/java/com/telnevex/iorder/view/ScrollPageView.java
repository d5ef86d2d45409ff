/*
 * Shows an endless, wrapping sequence of items in a ViewPager built over twelve pre-inflated
 * views, where view 0 mirrors view 10 and view 11 mirrors view 1. Page changes are handled when
 * the pager reports a scroll at rest: the position is compared with oldViewPosition to step
 * mCurrentIndex, an unwrapped counter that getDataPosition maps into the item count. Then either
 * the current view's neighbours are filled or, on a helper, a delayed jump without animation moves
 * to the twin and reruns the handler with mForwardToPosition set, so the jump is not counted as a
 * step. The abstract PageScrollViewAdapter supplies the layout, item count, filling and selection
 * callbacks.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScrollPageView extends LinearLayout implements ViewPager.OnPageChangeListener {
	private List<View> viewList = new ArrayList<>();
	private static final int DIRECTION_CURRENT = 0;
	private static final int DIRECTION_NEXT = 1;
	private static final int DIRECTION_PREV = -1;
	private PageScrollViewAdapter mAdapter;
	private Holder mHolder;
	/**
	 * Never wrapped itself; getDataPosition maps it, so with 5 items -1 gives 4 and 7 gives 2.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Pager position at the last handled rest; starts at 1, the first real view.
	 */
	private int oldViewPosition = 1;
	/**
	 * Last wrapped item passed to onSelected through selectDataPosition; notifyDataChanged returns
	 * to it.
	 */
	private int mCurrentDataPosition = 0;
	private Handler uiHandler;

	/**
	 * True only between the posted twin jump and the idle rerun it triggers.
	 */
	private boolean mForwardToPosition = false;

	public ScrollPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //inflate时没有指定root，因此需要自己add
        View v = View.inflate(context, R.layout.view_page_scroll, null);
        mHolder = InjectHandler.init(v, ScrollPageView.Holder.class);
		// In the layout editor the inflated layout is not added.
		if (!isInEditMode()) {
			addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		uiHandler = new Handler();
    }

	@Override
	public void onPageScrollStateChanged(int state) {
		//手指移动结束 或快速移动的自然停止 才处理
		if (state != ViewPager.SCROLL_STATE_IDLE) return;
		int currentViewPosition = mHolder.view_pager.getCurrentItem();
		// ints[0] is the direction and ints[1] the new unwrapped index.
		int[] ints = countCurrentIndexDirection(currentViewPosition);
		int scrollDirection = ints[0];
		mCurrentIndex = ints[1];
		//记录ViewPosition 下次用
		oldViewPosition = currentViewPosition;
		mForwardToPosition = false;
		int viewSize = viewList.size();
		// With 12 views, resting on 0 leads to view 10 and resting on 11 leads to view 1.
		if (currentViewPosition == 0 || currentViewPosition ==viewSize-1) {
			//需要切换到另一面
			checkAndForwardToPosition(viewSize,currentViewPosition);
		} else {
			//填充数据
			int dataPosition = getDataPosition(mAdapter.getCount(), mCurrentIndex);
			// -1 means the adapter has no items, so nothing is filled.
			if (-1 != dataPosition) {
				selectDataPosition(currentViewPosition, dataPosition,scrollDirection);
			}
		}
	}

	/**
	 * Calculates without storing anything. After a twin jump the index is kept, and the direction
	 * comes from the landing view, NEXT at view 1 and PREV otherwise, so the right side gets
	 * refilled.
	 */
	public int[] countCurrentIndexDirection(int currentViewPosition) {
		int tmpIndex = mCurrentIndex;
		int direction;
		if (!mForwardToPosition) {
			if (currentViewPosition > oldViewPosition) {
				//右边滚（前进模式）->next
				direction = DIRECTION_NEXT;
				tmpIndex ++;
			} else if (currentViewPosition < oldViewPosition) {
				//左边滚（后退模式）
				direction = DIRECTION_PREV;
				tmpIndex --;
			} else {
				direction = DIRECTION_CURRENT;
			}
		}else {
			if (currentViewPosition == 1) {
				direction = DIRECTION_NEXT;
			}else{
				direction = DIRECTION_PREV;
			}
		}
		return new int[]{direction, tmpIndex};
	}

	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

	@Override
	public void onPageSelected(int position) {

	}

	public void setCurrentItem(int dataPosition){
		// Maps the item to a real view: with 12 views, item 13 gives 13 % 10 + 1 = 4. The delayed
		// idle call then sees an unchanged position and fills both neighbours.
		int viewPosition = dataPosition % (viewList.size() - 2) + 1;
		mCurrentIndex = dataPosition;
		mAdapter.onSelected(viewList.get(viewPosition),dataPosition);
		getView(dataPosition, viewPosition);
		oldViewPosition = viewPosition;
		//滚到指定的视图位置
		if (viewPosition!=mHolder.view_pager.getCurrentItem()){
			mHolder.view_pager.setCurrentItem(viewPosition,false);
		}
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onPageScrollStateChanged(0);
			}
		},100);
	}

	private void getView(int dataIndex,int viewPosition) {
		View viewItem = viewList.get(viewPosition);
		mAdapter.getView(viewItem,dataIndex);
	}

	/**
	 * Reached through the adapter's notifyDataChanged.
	 */
	private void notifyDataChanged() {
		setCurrentItem(mCurrentDataPosition);
	}

	/**
	 * Fixed mapping from pager position to a pre-inflated view.
	 */
	public class ViewPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			 View view=viewList.get(position);
			 container.addView(view);
			 return view;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
                                Object object) {
			View view=viewList.get(position);
			container.removeView(view);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}

	public void setAdapter(PageScrollViewAdapter adapter) {
		mAdapter = adapter;
		// Twelve views are inflated only while the list is empty; later calls keep them, so the
		// first adapter's layout id stays in use.
		if (viewList.isEmpty()) {
			View view1 = View.inflate(getContext(), adapter.getViewId(), null);
			View view2 = View.inflate(getContext(), adapter.getViewId(), null);
			View view3 = View.inflate(getContext(), adapter.getViewId(), null);
			View view4 = View.inflate(getContext(), adapter.getViewId(), null);
			View view5 = View.inflate(getContext(), adapter.getViewId(), null);
			View view6 = View.inflate(getContext(), adapter.getViewId(), null);
			View view7 = View.inflate(getContext(), adapter.getViewId(), null);
			View view8 = View.inflate(getContext(), adapter.getViewId(), null);
			View view9 = View.inflate(getContext(), adapter.getViewId(), null);
			View view10 = View.inflate(getContext(), adapter.getViewId(), null);
			View view11 = View.inflate(getContext(), adapter.getViewId(), null);
			View view12 = View.inflate(getContext(), adapter.getViewId(), null);
			viewList.add(viewList.size(), view1);
			viewList.add(viewList.size(), view2);
			viewList.add(viewList.size(), view3);
			viewList.add(viewList.size(), view4);
			viewList.add(viewList.size(), view5);
			viewList.add(viewList.size(), view6);
			viewList.add(viewList.size(), view7);
			viewList.add(viewList.size(), view8);
			viewList.add(viewList.size(), view9);
			viewList.add(viewList.size(), view10);
			viewList.add(viewList.size(), view11);
			viewList.add(viewList.size(), view12);
		}
		PagerAdapter mPageAdapter = new ViewPageAdapter();
		// Resets the counters so the pager restarts on view 1 showing item 0.
		mCurrentIndex = 0;
		oldViewPosition = 1;
		mHolder.view_pager.setAdapter(mPageAdapter);
		mHolder.view_pager.setOnPageChangeListener(this);
		mHolder.view_pager.setCurrentItem(1,false);
		// View 1, its neighbours and the twin of view 0 are filled here.
		if (mAdapter.getCount()>0){
			// Example with 5 items: view 1 gets item 0, view 2 item 1, and views 0 and 10 item 4;
			// with one item, 1 % count keeps view 2 on item 0.
			int count = mAdapter.getCount();
			getView(0,1);
			getView(1 % count, 2);
			getView(count - 1, 0);
			getView(count - 1, viewList.size() - 2);
		}
	}

	/**
	 * The second parameter is a view position. The helper view is passed to onSelected with the
	 * current item before the jump, and the runnable, 100 ms later, moves to the twin and reruns
	 * the idle handler.
	 */
	private void checkAndForwardToPosition(int viewSize,final int currentPageIndex) {
		int forwardPageIndex = -1;
		if (currentPageIndex == 0) {
			forwardPageIndex = viewSize -2;
		}else if (currentPageIndex == viewSize-1){
			forwardPageIndex = 1;
		}
		if (forwardPageIndex != -1) {
			int dataPosition = getDataPosition(mAdapter.getCount(), mCurrentIndex);
			if (-1 != dataPosition) {
				mAdapter.onSelected(viewList.get(currentPageIndex), dataPosition);
			}
			final int pageIndex = forwardPageIndex;
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mForwardToPosition = true;
					mHolder.view_pager.setCurrentItem(pageIndex,false);
					onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
				}
			},100);
		}
	}

	/**
	 * Marks the current view selected, then fills only the neighbour on the side moved toward, or
	 * both when the position did not change. The map is keyed by view position, so a view named
	 * twice is filled once, with its last value.
	 */
	private void selectDataPosition(int currentPosition, int dataPosition,int direction) {
		mCurrentDataPosition = dataPosition;
		mAdapter.onSelected(viewList.get(currentPosition),dataPosition);
		int count = mAdapter.getCount();
		int nextPosition = dataPosition + 1;
		if (nextPosition >= count) {
			nextPosition = 0;
		}
		int previousPosition = dataPosition - 1;
		if (previousPosition < 0) {
			previousPosition = count - 1;
		}
		HashMap<Integer,Integer> fullDataMap = new HashMap<>();
		if (direction == DIRECTION_NEXT) {
			fullDataMap.put(currentPosition+1,nextPosition);
		}else if (direction == DIRECTION_PREV){
			fullDataMap.put(currentPosition-1,previousPosition);
		}else {
			//位置未变时，两边都需要填充
			fullDataMap.put(currentPosition+1,nextPosition);
			fullDataMap.put(currentPosition-1,previousPosition);
		}
		// At view 1, view 0 and its twin 10 get the previous item; at view 10, view 11 and its
		// twin 1 get the next one. Example with 5 items at view 10 showing item 4: views 11 and 1
		// get item 0.
		if (currentPosition == 1) {
			fullDataMap.put(0,previousPosition);
			fullDataMap.put(viewList.size()-2,previousPosition);
		}
		if (currentPosition == viewList.size()-2) {
			fullDataMap.put(viewList.size()-1,nextPosition);
			fullDataMap.put(1,nextPosition);
		}
		Iterator<Integer> iterator = fullDataMap.keySet().iterator();
		while (iterator.hasNext()) {
			Integer indexKey = iterator.next();
			Integer dataIndex = fullDataMap.get(indexKey);
			getView(dataIndex,indexKey);
		}
	}

	/**
	 * Keeps the view passed to the constructor so that notifyDataChanged can redisplay the last
	 * selected item.
	 */
	public static abstract class PageScrollViewAdapter {
		private ScrollPageView view;

		public PageScrollViewAdapter(ScrollPageView view) {
			this.view = view;
		}

		public abstract View getView(View view, int dataPosition);

		public abstract int getViewId();

		public abstract void onSelected(View viewItem,int currentDataIndex);

		public abstract int getCount();

		public void notifyDataChanged() {
			view.notifyDataChanged();
		}
	}

	/**
	 * Java's % keeps the sign, so -1 % 5 is -1 and is shifted to 4. Returns -1 when count is 0 or
	 * less, meaning there is nothing to show.
	 */
	private static int getDataPosition(int count, int current) {
		if (count > 0) {
			int position = current % count;
			if (position < 0) {
				position = position + count;
			}
			return position;
		}
		return -1;
	}

	private static class Holder implements VHolder {
		public ViewPager view_pager;
	}
}
