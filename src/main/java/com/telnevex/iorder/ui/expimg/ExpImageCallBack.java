package com.telnevex.iorder.ui.expimg;

/**
 * The zoomable image handed to ExpImageTouchListener.onClicked.
 */
public interface ExpImageCallBack {
    /**
     * Back to the image as first shown, without zoom or move.
     */
    void resetZoom();
}
