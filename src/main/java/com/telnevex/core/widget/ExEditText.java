/*
 * An EditText that lets several touch listeners be chained instead of replaced. Each
 * ExOnTouchListener added through setExOnTouchListener links to the one added before it, and every
 * touch event runs the chain newest-first before the normal EditText handling.
 */
package com.telnevex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ExEditText extends EditText{
	
	/**
	 * Head of the listener chain, the most recently added listener; older ones hang off its prev
	 * link.
	 */
	private ExOnTouchListener mOnTouchListener = null;
	
    public ExEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public ExEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExEditText(Context context) {
        super(context);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Listener return values are ignored, so a listener cannot consume the event; the base
    	// class still handles it.
    	fireOnTouchListener(event);
    	return super.onTouchEvent(event);
    }
    
    private void fireOnTouchListener(MotionEvent event){
    	ExOnTouchListener l = mOnTouchListener;
    	while(l != null){
    		l.onTouch(this, event);
    		l = l.prev;
    	}
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {
    	super.setText(text, type);
    }
    
    @Override
    public void setOnTouchListener(OnTouchListener l) {
    	// Always throws, so plain OnTouchListeners cannot bypass the chain; use
    	// setExOnTouchListener instead.
    	throw new RuntimeException("please call other setOnTouchListener method.");
    }
    
    public void setExOnTouchListener(ExOnTouchListener l){
    	if(mOnTouchListener != null)
    		l.prev = mOnTouchListener;
    	
    	mOnTouchListener = l;
    }
    
    
    public static abstract class ExOnTouchListener implements OnTouchListener{
    	
    	private ExOnTouchListener prev;
    	
    	@Override
    	public abstract boolean onTouch(View v, MotionEvent event);
    }
}
