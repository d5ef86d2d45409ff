/*
 * Shows a plain black dialog that fills the screen and that the user cannot cancel; the theme
 * passed in styles it, onCreate sets its content and size.
 */
package com.telnevex.core.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * Black full-screen dialog that covers the screen while it is switched off by the schedule.
 */
public class FullScreenOffOnDialog extends Dialog {

    public FullScreenOffOnDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(getContext());
        view.setBackgroundColor(Color.BLACK);
        setContentView(view);
        // Back presses and outside touches do not close it; only code can dismiss it.
        setCancelable(false);
        // Makes the black cover span the whole display instead of wrapping its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Also hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
