package com.telnevex.iorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with the app's custom icon font (FontInfo.Custom); its glyphs are listed in Icon.
 */
public class CustomFontTextView extends TextView {

    /**
     * Glyphs of the custom icon font.
     */
    public enum Icon {
        setting("\u2699");

        private final String text;

        Icon(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    public CustomFontTextView(Context context) {
        super(context);
        init();
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(FontInfo.Custom.getTypeface());
        }
    }
}
