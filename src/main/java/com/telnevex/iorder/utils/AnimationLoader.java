/*
 * Plays view animations given as a resource id or an Animation object, with optional show or hide
 * behaviour. Every public overload funnels into the private four-argument method, whose Boolean
 * isShow has three states: null just plays, true plays as a show, and false sets the view GONE
 * once the animation ends. The view is made visible before the animation starts, so a hide
 * animation can be seen.
 */
package com.telnevex.iorder.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telnevex.core.utils.ViewUtils;

public class AnimationLoader {

    public interface DoneListener {
        void onDone(View view);
    }

    public static void startAnimation(final View view, int anim, final DoneListener doneListener) {
        startAnimation(view, anim, null, doneListener);
    }

    public static void startAnimation(final View view, Animation animation, final DoneListener doneListener) {
        startAnimation(view, animation, null, doneListener);
    }

    /**
     * Loads a fresh Animation from the resource on each call, so these calls never share listener
     * state.
     */
    private static void startAnimation(final View view, int anim, final Boolean isShow, final DoneListener doneListener) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), anim);
        startAnimation(view, animation, isShow, doneListener);
    }

    private static void startAnimation(final View view, Animation animation, final Boolean isShow, final DoneListener doneListener) {
        ViewUtils.setVisibility(view, View.VISIBLE);
        // setAnimationListener replaces any listener already on this Animation, so if one
        // Animation object is reused for two views, only the last caller's listener remains.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The done listener runs before a hide sets GONE, so it still sees the view
                // visible.
                if (doneListener != null)
                    doneListener.onDone(view);

                if (isShow != null && !isShow)
                    ViewUtils.setVisibility(view, View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animation);
    }

    public static void startAnimationShow(final View view, int anim) {
        startAnimation(view, anim, true, null);
    }

    public static void startAnimationShow(final View view, Animation animation) {
        startAnimation(view, animation, true, null);
    }

    public static void startAnimationHide(final View view, int anim) {
        startAnimation(view, anim, false, null);
    }

    public static void startAnimationHide(final View view, int anim, final DoneListener doneListener) {
        startAnimation(view, anim, false, doneListener);
    }

    public static void startAnimationHide(final View view, Animation animation) {
        startAnimation(view, animation,  false, null);
    }
}
