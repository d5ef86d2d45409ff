/*
 * On the window's next pre-draw, narrows the window to the given width through the adapter if the
 * decor view measured wider. It then unregisters itself and returns true so that draw goes ahead.
 */
package com.telnevex.iorder.ui.handler;

import android.view.ViewTreeObserver;
import android.view.Window;

class WindowWidthPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
  final CpffIOrderUIAdapter adapter;
  final Window window;
  final int width;

  WindowWidthPreDrawListener(CpffIOrderUIAdapter adapter, Window window, int width) {
    this.adapter = adapter;
    this.window = window;
    this.width = width;
  }

  @Override
  public boolean onPreDraw() {
    final int measuredWidth = window.getDecorView().getMeasuredWidth();
    if (measuredWidth > width) {
      adapter.updateWindowToWidth(window, width);
    }
    window.getDecorView().getViewTreeObserver().removeOnPreDrawListener(WindowWidthPreDrawListener.this);
    return true;
  }
}
