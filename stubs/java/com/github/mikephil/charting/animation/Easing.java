// Stand-in for MPAndroidChart's Easing (the chart library is published only on JitPack, which the
// build can't reach): the easing curves the app names for its chart animation.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad;

        TimeInterpolator interpolator() {
            return t -> t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
        }
    }

    public static TimeInterpolator getInterpolator(EasingOption option) {
        return option.interpolator();
    }
}
