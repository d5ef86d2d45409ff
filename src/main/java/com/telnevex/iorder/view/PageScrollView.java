/*
 * Shows an endless, wrapping sequence of data pages in a ViewPager that cycles through fifteen
 * pre-inflated LinearLayouts. View positions 0 and size-1 are helper pages: data written to a
 * helper is also written to its twin (size-2 or 1), and when the scroll state changes while on a
 * helper, a delayed jump without animation moves to that twin. On each selection fullData compares
 * the new view position with lastPosition, steps currentPageIndex forward or back, wraps it into
 * the page count and refills the neighbour views. The abstract PageScrollViewAdapter supplies the
 * page layout, page count, filling, focus and image callbacks, and the other methods read the view
 * list and adapter that setAdapter fills.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;

import java.util.ArrayList;
import java.util.List;

public class PageScrollView extends LinearLayout implements ViewPager.OnPageChangeListener {
	private List<LinearLayout> viewList = new ArrayList<LinearLayout>();
	private PageScrollViewAdapter mAdapter;
	private Holder mHolder;
	/**
	 * View position seen at the last selection; starts at 1 because setAdapter opens the pager on
	 * view 1, the first real page.
	 */
	int lastPosition = 1;
	/**
	 * Data page being shown; -1 until forwardToPageIndex first sets it.
	 */
	int currentPageIndex = -1;

	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is inflated and mHolder stays null.
		if (isInEditMode()) {
			return;
		}
		//inflate时没有指定root，因此需要自己add
		View v = View.inflate(context, R.layout.view_page_scroll, null);
		mHolder = ViewHolderUtils.initViewHolder(v, Holder.class);
		addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(PageScrollViewAdapter adapter) {
		mAdapter = adapter;
		if (viewList.isEmpty()) {
			// Fifteen identical views are inflated only while the list is empty; a later
			// setAdapter reuses them, so the first adapter's layout resource stays in use.
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
			viewList.add(viewList.size(), (LinearLayout)View.inflate(getContext(),adapter.getEntityViewResource(),null));
		}
		mHolder.view_pager.setAdapter(new ViewPageAdapter());
		// Opens on view 1 without animation, before this listener is attached, so the jump does
		// not pass through onPageSelected.
		mHolder.view_pager.setCurrentItem(1,false);
		mHolder.view_pager.setOnPageChangeListener(this);
		// On a first call lastPosition is 1: views 0, 1 and 2 get the last, first and second data
		// pages, view 0's twin size-2 gets the last page too, and since the index moves from -1 to
		// 0 onPageChanged fires and images load.
		forwardToPageIndex(0);
	}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

	@Override
	public void onPageScrollStateChanged(int state) {
		//到达首尾的辅助页时，延迟跳回对应的真实页
		final int currentPos = mHolder.view_pager.getCurrentItem();
		int viewSize = viewList.size();
		int item = -1;
		// Helper pages map to their twins. With 15 views, resting on view 0 targets view 13, and
		// resting on view 14 targets view 1.
		if (currentPos == 0) {
			item = viewSize -2;
		}else if (currentPos == viewSize-1){
			item = 1;
		}

		if (item!=-1){
			// The jump waits 500 ms and is dropped if the pager has moved away by then; msg.what
			// carries the target view position.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (mHolder.view_pager.getCurrentItem() == currentPos) {
						mHolder.view_pager.setCurrentItem(msg.what, false);
					}
				}
			}.sendEmptyMessageDelayed(item, 500);
		}
	}

	public ViewGroup getCurrentPageView() {
		// May return a helper page, since the pager's current position is used as is.
		return viewList.get(mHolder.view_pager.getCurrentItem());
	}



	/**
	 * Only the children and tags are cleared; the page views stay in the list and in the pager.
	 */
	public void clearChildViews(){
		for (ViewGroup vg:viewList){
			vg.removeAllViews();
			vg.setTag(null);
		}
	}

	@Override
	public void onPageSelected(int current) {
		// fullData must run first, because it updates currentPageIndex, which onPageChanged then
		// reports.
		fullData(current);
		mAdapter.onPageChanged(currentPageIndex);
		loadImages(current);
	}

	private void loadImages(int current) {
		int viewSize = viewList.size();
		int doubleReloadPage = -1;
		// On a helper page, neighbours are taken around its twin. Example with 15 views: current
		// 14 loads views 14, 0 and 2; current 0 loads views 0, 12 and 14.
		if (current == 0) {
			doubleReloadPage = viewSize -2;
		}else if (current == viewSize-1){
			doubleReloadPage = 1;
		}

		//重新加载当前和预加载。
		mAdapter.loadImages(viewList.get(current));
		int next = -1;
		int pre = -1;
		if (doubleReloadPage!=-1){
			pre = doubleReloadPage - 1;
			next = doubleReloadPage + 1;
		}else{
			pre = current - 1;
			 next = current + 1;
		}
		mAdapter.loadImages(viewList.get(pre));
		mAdapter.loadImages(viewList.get(next));
	}

	public View focusFirstEntity(){
		ViewGroup pageView = viewList.get(mHolder.view_pager.getCurrentItem());
		return mAdapter.focusFirst(pageView);
	}

	public View focusLastEntity(){
		ViewGroup pageView = viewList.get(mHolder.view_pager.getCurrentItem());
		return mAdapter.focusLast(pageView);
	}

	public void moveToPrevPage(){
		// Animated move by one view position; the data bookkeeping then happens in onPageSelected.
		mHolder.view_pager.setCurrentItem(mHolder.view_pager.getCurrentItem()-1);
	}

	public void moveToNextPage(){
		mHolder.view_pager.setCurrentItem(mHolder.view_pager.getCurrentItem() + 1);
	}

	public void notifyDataChanged(){
		// Refills around the same data index; because the index does not change, onPageChanged and
		// image loading are skipped.
		forwardToPageIndex(currentPageIndex);
	}

	/**
	 * Serves the fixed viewList, so each position always maps to the same view object and identity
	 * is enough for isViewFromObject.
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
			// Keeps pages in place on notifyDataSetChanged; their content is refreshed by
			// refilling the views directly.
			return POSITION_UNCHANGED;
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



	/**
	 * Changes the data without moving the pager: the view at lastPosition, or its twin when it is
	 * a helper, gets pageIndex, and its two neighbours get pageIndex-1 and pageIndex+1. Example
	 * with 15 views and lastPosition 14: doubleReloadPage becomes 1, so views 0, 1 and 2 are
	 * filled.
	 */
	public void forwardToPageIndex(int pageIndex) {
        int lastCurrentIndex = currentPageIndex;
        currentPageIndex = pageIndex;
        int doubleReloadPage = lastPosition;
        if (doubleReloadPage == 0) {
            doubleReloadPage = viewList.size() - 2;
        }

        if (doubleReloadPage == viewList.size() - 1) {
            doubleReloadPage = 1;
        }

        fullDataWithPageIndex(doubleReloadPage - 1, pageIndex - 1);
        fullDataWithPageIndex(doubleReloadPage, pageIndex);
        fullDataWithPageIndex(doubleReloadPage+1, pageIndex + 1);
		if (lastCurrentIndex!=currentPageIndex) {			//index变动的时候才需要重新加载事件。。
			mAdapter.onPageChanged(currentPageIndex);
			loadImages(mHolder.view_pager.getCurrentItem());
		}
	}


	/**
	 * Subclasses must supply fullData, getPageCount and a layout whose root is a LinearLayout,
	 * since setAdapter casts it; the focus hooks default to null and the other hooks to doing
	 * nothing.
	 */
	public abstract static class PageScrollViewAdapter {
		public View focusFirst(View pageView) {
			return null;
		}

		public View focusLast(View pageView){
			return null;
		}

		public void loadImages(ViewGroup pageView){
		}

		public void onPageChanged(int pageIndex){
		}

		public abstract void fullData(ViewGroup page,int pageIndex);

		public abstract int getPageCount();

        public abstract int getEntityViewResource();
    }

	/**
	 * Direction comes from the new view position compared with lastPosition. A jump between twins
	 * (0 to size-2, or size-1 to 1) sets a direction but keeps the index, because both views
	 * already show the same data; an unchanged position leaves direction null and fills nothing.
	 */
	private void fullData(int current) {
		if (mAdapter == null) {
			return;
		}

		Boolean direction = null;//true：前进 false：后退 null：位置未变

		int viewSize = viewList.size();
		int viewSize_2 = viewSize -2;
		int viewSize_1 = viewSize -1;
		// 首尾辅助页之间的切换
		if (lastPosition == 0 && viewSize_2 == current) {
			direction = false;
		} else if (viewSize_1 == lastPosition && 1 == current) {
			direction = true;
		}else{
			//滑动切换
			if (current > lastPosition) { // 前进模式->next
				direction = true;
				currentPageIndex++;

			} else if (current < lastPosition) { // 后退模式

				direction = false;
				currentPageIndex--;
			}
		}

		lastPosition = current;


		// Wraps the index: with 5 pages, 5 becomes 0 and -1 becomes 4.
		if(currentPageIndex>=mAdapter.getPageCount()){
			currentPageIndex = 0;
		}
		if (currentPageIndex<0){
			currentPageIndex = mAdapter.getPageCount()-1;
		}
		if (direction!=null){
			if (direction){
				// Forward: the view ahead gets the next data page, except on the last helper,
				// whose neighbour is reached through the jump to view 1. Arriving at view 1 also
				// refills view 0 with the previous page, which also writes its twin size-2.
				int nextPage = current + 1;
				if (nextPage > viewSize_1) {
					nextPage = 0;
				}
				int nextDataIndex = -1;
				if (current!=viewSize_1){
					 nextDataIndex = currentPageIndex + 1;
					fullDataWithPageIndex(nextPage,nextDataIndex);
				}
				if (current == 1) {
					int lastPage = current - 1;
					int lastDataIndex = currentPageIndex - 1;
					fullDataWithPageIndex(lastPage, lastDataIndex);

				}
			}else{
				// Backward mirrors this: the view behind gets the previous page, except on view 0;
				// at view size-2 the last helper is also filled with the next page, which also
				// writes view 1.
				int lastPage = current -1;
				if (lastPage<0){
					lastPage = viewSize - 1;
				}
				int lastDataIndex = -1;
				if (current!=0){
					 lastDataIndex = currentPageIndex - 1;
					fullDataWithPageIndex(lastPage,lastDataIndex);
				}

				if (current == viewSize_2) {
					int nextPage = current + 1;
					int nextDataIndex = currentPageIndex+1;
					fullDataWithPageIndex(nextPage, nextDataIndex);

				}
			}
		}
	}

	/**
	 * Any negative dataIndex becomes the last page and any index at or past the count becomes 0.
	 * After view pageIndex is filled, a helper also fills its twin, so the delayed jump shows
	 * identical content.
	 */
	private void fullDataWithPageIndex(int pageIndex,int dataIndex) {
		if (mAdapter == null) {
			return;
		}

		int viewSize = viewList.size();
		int viewSize_2 = viewSize -2;
		int viewSize_1 = viewSize -1;
		if (dataIndex<=-1){
			dataIndex = mAdapter.getPageCount()- 1;
		}else if (dataIndex>=mAdapter.getPageCount()){
			dataIndex = 0;
		}

		ViewGroup page = viewList.get(pageIndex);
		mAdapter.fullData(page,dataIndex);

		if (pageIndex == viewSize_1) {
			ViewGroup lastPage = viewList.get(1);
			mAdapter.fullData(lastPage,dataIndex);
		}else if (pageIndex==0){
			page = viewList.get(viewSize_2);
			mAdapter.fullData(page,dataIndex);
		}
	}

	public int getCurrentPageIndex(){
		// Reports 0 until forwardToPageIndex has set an index.
		return currentPageIndex == -1 ? 0 : currentPageIndex;
	}

	public static class Holder implements ViewHolder {
		public ViewPager view_pager;
	}
}
