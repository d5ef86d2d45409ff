/*
 * Shows a text label with an optional required-field marker, inflated from a layout resource and
 * configured from XML attributes drawn from two styleable groups. Only the attribute-taking
 * constructor inflates and configures the view; the single-argument one leaves it without
 * children.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;

public class LabelTextView extends LinearLayout {
	private TextView text;
	private String mLabel;
	private View mRoot;
	private float labelSize;
	private int mLabelColor;
	private boolean mustInput;
	private FontAwesomeView fav_end;

	public LabelTextView(Context context) {
		super(context);
	}

	public LabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mRoot = LayoutInflater.from(context).inflate(R.layout.core_widget_label_text_view, this, true);
		text = (TextView) findViewById(R.id.text);
		fav_end = (FontAwesomeView) findViewById(R.id.fav_end);
		parseAttr(context, attrs);
		if(StringUtil.isNotEmpty(mLabel)){
			text.setText(mLabel);
		}
		if(mLabelColor != 0x00){
			text.setTextColor(mLabelColor);
		}
		if(0 != labelSize){
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
			// The marker is scaled to 9/16 of the label size, so a 32 px label gives an 18 px
			// marker.
			fav_end.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize * 9/16f);
		}
		// GONE rather than INVISIBLE, so an optional field's marker takes up no space.
		if(mustInput){
			fav_end.setVisibility(View.VISIBLE);
		}else{
			fav_end.setVisibility(View.GONE);
		}
	}

	private void parseAttr(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}

		// The callback receives a group and an attribute number, and only numbers 0 and 1 of App
		// and 7 and 8 of LabelEditText are read here.
		TypedArrayUtils.eachObtain(context, attrs, (ta, index, attr) -> {
			if(index == R.styleable.App){
				if (attr == 0) {
					labelSize = ta.getDimension(attr, 0);
				}
				if (attr == 1) {
					mustInput = ta.getBoolean(attr, false);
				}
			}else if(index == R.styleable.LabelEditText){
				if (attr == 7) {
					mLabel = ta.getString(attr);
				}
				if (attr == 8) {
					mLabelColor = ta.getColor(attr, 0x00);
				}
			}
		}, R.styleable.App, R.styleable.LabelEditText);
	}
}
