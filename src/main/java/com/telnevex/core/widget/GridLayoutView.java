/*
 * Lays out adapter items as a fixed-column grid built from nested LinearLayouts: a vertical outer
 * layout holding one horizontal row per columnCount items. setAdapter creates every item view up
 * front and remembers each view's position for click reporting. It also registers an observer that
 * rebinds the existing cells when the adapter's data changes. Column count and spacing come from
 * XML attributes or setColumnCount, which rebuilds the grid.
 */
package com.telnevex.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.telnevex.core.utils.RUtils;

import java.util.HashMap;

/**
 * 此控件已过时
 */
@Deprecated
public class GridLayoutView extends LinearLayout implements View.OnClickListener {

	/**
	 * Maps each item view to its adapter position so onClick can report it; filler cells are not
	 * in it.
	 */
	private HashMap<View, Integer> mViewPositionMap = new HashMap<View, Integer>();
	private ListAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;

	private int columnCount = 5;
	private float horizontalSpacing = 3;
	private float verticalSpacing = 3;

	public GridLayoutView(Context context) {
		this(context, null);
	}

	public GridLayoutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOrientation(LinearLayout.VERTICAL);
		// Attribute lookup is skipped in the layout editor, leaving the defaults of five columns
		// and 3px spacing.
		if(!this.isInEditMode()){
			loadAttributes(context, attrs);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		int[] ids = RUtils.getRStyleableIDs("GridLayoutView");
		TypedArray a = context.obtainStyledAttributes(attrs, ids);
		columnCount = a.getInteger(RUtils.getRStyleableID("GridLayoutView_columnCount"), columnCount);
		horizontalSpacing = a.getDimension(RUtils.getRStyleableID("GridLayoutView_horizontalSpacing"), horizontalSpacing);
		verticalSpacing = a.getDimension(RUtils.getRStyleableID("GridLayoutView_verticalSpacing"), verticalSpacing);
		a.recycle();
	}

	@SuppressWarnings("deprecation")
	public void setAdapter(ListAdapter adapter) {
		removeAllViews();

		int count = adapter.getCount();
		// Rows needed, rounded up: 12 items in 5 columns give 2 + 1 = 3 rows.
		int forSize = count / columnCount + ((count % columnCount) > 0 ? 1 : 0);

		for (int i = 0; i < forSize; i++) {
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);

			for (int j = 0; j < columnCount; j++) {
				int n = i * columnCount + j;
				View convertView = null;
				if (n < count) {
					convertView = adapter.getView(n, null, null);
					convertView.setOnClickListener(this);
					mViewPositionMap.put(convertView, n);
				} else {
					// Empty cells in the last row get a blank View so the remaining items keep the
					// same width as in full rows.
					convertView = new View(getContext());
				}
				ll.addView(convertView, newLayoutParams(i, j));
			}
			this.addView(ll);
		}
		// The observer is registered only when the adapter changes, so rebuilding with the same
		// adapter does not register it twice.
		if (mAdapter != adapter) {
			adapter.registerDataSetObserver(mDataSetObserver);
			if (mAdapter != null)
				mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
	}

	private LayoutParams newLayoutParams(int i, int j) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 splits the row width evenly among columns; margins go only between cells, never
		// before the first row or column, and spacing is truncated to whole pixels.
		layoutParams.weight = 1;
		if (i > 0)
			layoutParams.topMargin = (int) verticalSpacing;
		if (j > 0)
			layoutParams.leftMargin = (int) horizontalSpacing;
		return layoutParams;
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onClick(View v) {
		if (mOnItemClickListener != null) {
			Integer position = mViewPositionMap.get(v);

			if (position != null) {
				// The position is passed as both position and id.
				mOnItemClickListener.onItemClick(this, v, position, position);
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public static interface OnItemClickListener {
		public void onItemClick(GridLayoutView parent, View view, int position, long id);
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		if(mAdapter != null)
			setAdapter(mAdapter);
	}

	private DataSetObserver mDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View childAt = getChildAt(i);
				if (childAt instanceof LinearLayout) {
					LinearLayout _ll = (LinearLayout) childAt;

					int dcount = _ll.getChildCount();
					for (int j = 0; j < dcount; j++) {
						// Rebinds each existing cell in place by passing it as convertView; only
						// cells built by setAdapter are refreshed, and positions past the
						// adapter's new count are skipped.
						int p = i * dcount + j;
						View dView = _ll.getChildAt(j);

						if (p < mAdapter.getCount()) {
							mAdapter.getView(p, dView, null);
						}
					}

				}
			}
		}
	};
}
