/*
 * A GridView whose height is set to a styled maximum once its adapter holds more than three times
 * a row count taken from CpffSettingFragment, and to WRAP_CONTENT otherwise. One DataSetObserver
 * carries the rule: it is removed from the old adapter before a new one is set and on detach, and
 * registered again when an adapter is set or the view is attached, so every data change reruns the
 * height check.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;

public class MaxHeightGridView extends GridView {
    /**
     * Read from the TelnevexCommon_maxHeight attribute; the fallback -2 equals WRAP_CONTENT, so
     * without the attribute both branches of the rule give a wrapping height.
     */
    private float maxHeight = -2;
    public MaxHeightGridView(Context context) {
        this(context, null);
    }

    public MaxHeightGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,RUtils.getRStyleableIDs("TelnevexCommon"), defStyle, 0);
		this.maxHeight = typedArray.getDimension(RUtils.getRStyleableID("TelnevexCommon_maxHeight"), -2);
		typedArray.recycle();
    }


	@Override
	public void setAdapter(ListAdapter adapter) {
		// Must run before super.setAdapter, because only until then does getAdapter() return the
		// previous adapter.
		unregisterOldObserver();
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
			if (getLayoutParams() != null) {
				// Applies the height rule at once for the new data; skipped while there are no
				// layout params, since onChanged writes into them.
				mDataSetObserver.onChanged();
			}
		}
	}

	private void unregisterOldObserver(){
		ListAdapter old = getAdapter();
		if (old!=null){
			// Standard adapters throw when unregistering an observer that was never registered, so
			// the exception is ignored.
			try {
				old.unregisterDataSetObserver(mDataSetObserver);
			}catch (Exception e){
			}
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterOldObserver();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ListAdapter adapter = getAdapter();
		if (adapter != null) {
			// Removed first so that re-attaching does not register the same observer twice.
			unregisterOldObserver();
			adapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			//如果count大于3行，设置下listview的高度
			int rowCount = CpffSettingFragment.cpff_self_service_cate_gird_count();
			// Example: if the fragment value is 4, more than 12 items pin the height to maxHeight;
			// 12 or fewer wrap the content.
			int _3RowCount = rowCount * 3;
			if (getAdapter().getCount() > _3RowCount) {
				ViewGroup.LayoutParams  layoutParams = getLayoutParams();
				layoutParams.height = (int) maxHeight;
				setLayoutParams(layoutParams);
			} else {
				ViewGroup.LayoutParams layoutParams = getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				setLayoutParams(layoutParams);
			}
		}
	};
}
