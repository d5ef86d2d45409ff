/*
 * Lists the app's bundled asset fonts; each constant loads its Typeface from the application's
 * assets on first request and returns that cached instance afterwards.
 */
package com.telnevex.iorder.view;

import android.graphics.Typeface;

import com.telnevex.core.app.ExApplication;

public enum FontInfo {
    Awesome("fonts/fontawesome-webfont.ttf"),
    Custom("fonts/font_custom.ttf");

    FontInfo(String ttfPath) {
        this.ttfPath = ttfPath;
    }

    private String ttfPath;

    private Typeface mTypeface;

    public Typeface getTypeface() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(ExApplication.get().getAssets(), ttfPath);
        }
        return mTypeface;
    }
}
