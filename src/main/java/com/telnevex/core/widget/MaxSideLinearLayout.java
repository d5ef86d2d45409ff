/*
 * A LinearLayout whose measured width and height can be capped by maximum sizes read from XML
 * attributes; a zero maximum means no cap.
 */
package com.telnevex.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.telnevex.iorder.R;

public class MaxSideLinearLayout extends LinearLayout{

	private final int mMaxWidth;
	private final int mMaxHeight;

	public MaxSideLinearLayout(Context context) {
		super(context);
		mMaxWidth = 0;
		mMaxHeight = 0;
	}

	public MaxSideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TelnevexCommon);
		// Styleable index 1 is read as the width cap and index 0 as the height cap; both default
		// to 0, meaning no cap.
		mMaxWidth = typedArray.getDimensionPixelSize(1, 0);
		mMaxHeight = typedArray.getDimensionPixelSize(0, 0);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Only a smaller cap changes the spec, and its mode is kept: a cap of 300 turns an AT_MOST
		// 500 spec into AT_MOST 300.
		if(mMaxWidth > 0 && mMaxWidth < width){
			int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, wSpecMode);
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if(mMaxHeight > 0 && mMaxHeight < height){
			int wSpecMode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, wSpecMode);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
