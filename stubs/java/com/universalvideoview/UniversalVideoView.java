// Stand-in for UniversalVideoView (com.universalvideoview, not served by any registry): the
// platform VideoView, driven by a UniversalMediaController laid out beside it instead of the
// platform's floating controller.
package com.universalvideoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class UniversalVideoView extends VideoView {

    private UniversalMediaController mController;

    public UniversalVideoView(Context context) {
        super(context);
    }

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UniversalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaController(UniversalMediaController controller) {
        if (mController != null && mController != controller) {
            mController.release();
        }
        mController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    @Override
    public void start() {
        super.start();
        if (mController != null) {
            mController.onPlayStateChanged();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mController != null) {
            mController.onPlayStateChanged();
        }
    }

    /** Stops playback, lets go of the media player and unbinds the controller. */
    public void closePlayer() {
        stopPlayback();
        if (mController != null) {
            mController.release();
            mController = null;
        }
    }
}
