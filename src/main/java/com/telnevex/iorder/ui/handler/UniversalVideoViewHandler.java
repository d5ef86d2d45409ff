/*
 * Plays the videos from the configured queue-video directory in a loop inside a FrameLayout. The
 * constructor scans that directory for .mp4 and .avi files. handle hides the layout when none were
 * found. Otherwise it looks up the video view and controller inside the layout, plays the next
 * file, and on each completion advances to the following one, wrapping to the first. refresh
 * rescans and restarts from the first file only when the list has changed. release closes the
 * player and drops the view references, so a later handle looks them up again.
 */
package com.telnevex.iorder.ui.handler;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;

import com.telnevex.core.utils.ObjectUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class UniversalVideoViewHandler {
    private UniversalVideoView mVideoView;
    private UniversalMediaController mMediaController;
    private List<String> videoListPath = new ArrayList<>();
    /**
     * -1 means nothing has played yet; getPlayVideo increments before reading, so the first pick
     * is index 0.
     */
    private int mCurrentPosition = -1;
    private FrameLayout video_layout;

    public UniversalVideoViewHandler(FrameLayout video_layout) {
        this.video_layout = video_layout;
        loadVideoListPath();
    }

    private void loadVideoListPath() {
        String resourcePath = CpffSettingFragment.cpff_queue_video_dir();
        videoListPath.clear();
        if (StringUtil.isNotEmpty(resourcePath)) {
            File resourceDirPath = new File(resourcePath);
            // listFiles returns null when the path is not a readable directory and gives no
            // ordering guarantee, so the list order follows whatever the file system returns.
            File[] list = resourceDirPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fn) {
                    if (fn != null) {
                        // Only all-lowercase or all-uppercase extensions match, so "clip.Mp4" is
                        // skipped.
                        if (fn.endsWith(".mp4") || fn.endsWith(".MP4")) {
                            return true;
                        } else if (fn.endsWith(".avi") || fn.endsWith(".AVI")) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
            });
            if (list != null) {
                for (File f : list) {
                    videoListPath.add(f.getAbsolutePath());
                }
            }
        }
    }

    public void handle() {
        if (videoListPath.isEmpty()) {
            video_layout.setVisibility(View.GONE);
        } else {
            video_layout.setVisibility(View.VISIBLE);
            // The views are looked up only when missing, so repeated handle calls reuse them until
            // release clears them.
            if (mVideoView == null) mVideoView = findViewById(R.id.videoView);
            if (mMediaController == null)
                mMediaController = findViewById(R.id.media_controller);
            mVideoView.setMediaController(mMediaController);
            // Each finished video starts the next path, which makes the list loop.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mVideoView.setVideoPath(getPlayVideo());
                    mVideoView.start();
                }
            });
            mVideoView.setVideoPath(getPlayVideo());
            mVideoView.start();
        }
    }

    public void refresh() {
        // A copy is needed because loadVideoListPath clears and refills the same list object.
        List<String> oldListPath = new ArrayList<>(videoListPath);
        loadVideoListPath();
        // An unchanged list keeps the current playback running untouched.
        if (eqList(oldListPath,videoListPath)){
            return;
        }
        // Resetting to -1 makes handle start from the first file of the new list.
        mCurrentPosition = -1;
        handle();
    }

    /**
     * The comparison is order-sensitive and element by element, so the same files returned in a
     * different order count as a change.
     */
    private boolean eqList(List<String> list1, List<String> list2) {
        if (list1 == list2) {
            return true;
        } else if (list1 == null || list2 == null) {
            return false;
        } else if (list1.size() != list2.size()) {
            return false;
        } else {
            for (int i = 0; i < list1.size(); i++) {
                String s1 = list1.get(i);
                String s2 = list2.get(i);
                if (ObjectUtils.notEq(s1, s2)) {
                    return false;
                }
            }
        }
        return true;
    }

    private String getPlayVideo() {
        int index = mCurrentPosition + 1;
        // Wraps around the list, e.g. with 3 paths and position 2 the index becomes 3, which
        // resets to 0.
        if (index >= videoListPath.size()) index = 0;
        mCurrentPosition = index;

        return videoListPath.get(mCurrentPosition);
    }

    private <T extends View> T findViewById(int id) {
        return (T) video_layout.findViewById(id);
    }

    /**
     * Errors from pause or closePlayer are ignored so the references are still cleared; does
     * nothing if handle never created the view.
     */
    public void release() {
        if (mVideoView != null) {
            try {
                mVideoView.pause();
                mVideoView.closePlayer();
            } catch (Exception e) {
            }
            mVideoView = null;
            mMediaController = null;
        }
    }
}
