/*
 * Slider description animation whose onNextItemAppear has an empty body, dropping any reaction
 * when the next item appears.
 */
package com.telnevex.iorder.model;

import android.view.View;

import com.daimajia.slider.library.Animations.DescriptionAnimation;

public class DescriptionGoneAnimation extends DescriptionAnimation {

    @Override
    public void onNextItemAppear(View currentView) {

    }

}
