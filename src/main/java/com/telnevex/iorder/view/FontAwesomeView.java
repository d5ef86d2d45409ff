package com.telnevex.iorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with the FontAwesome icon font: its text is a glyph code such as "\uf00d".
 */
public class FontAwesomeView extends TextView {

    public FontAwesomeView(Context context) {
        super(context);
        init();
    }

    public FontAwesomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontAwesomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(FontInfo.Awesome.getTypeface());
        }
    }
}
