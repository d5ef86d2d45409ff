package com.telnevex.iorder.ui.silder;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

/**
 * Follows the loading of a slider's image.
 */
public interface ImageLoadListener {
    void onStart(MySliderView view);

    void onEnd(boolean success, BaseSliderView view);
}
