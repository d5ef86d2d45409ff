/*
 * Holds a pair of display metrics and a pair of configurations, the original ones and the new
 * ones, so code that changes screen scale can pass both states together. The fields are
 * package-private, so classes in this package can read or change them without the getters.
 */
package com.telnevex.core.app;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.beans.ConstructorProperties;

public class ScreenScaleParams {
    DisplayMetrics origDm;
    DisplayMetrics newDm;
    Configuration origConf;
    Configuration newConf;

    /**
     * ConstructorProperties gives the parameter names in order, so bean tooling can map these
     * properties to the constructor arguments.
     */
    @ConstructorProperties({"origDm", "newDm", "origConf", "newConf"})
    public ScreenScaleParams(DisplayMetrics origDm, DisplayMetrics newDm, Configuration origConf, Configuration newConf) {
        this.origDm = origDm;
        this.newDm = newDm;
        this.origConf = origConf;
        this.newConf = newConf;
    }

    public DisplayMetrics getNewDm() {
        return newDm;
    }

    public DisplayMetrics getOrigDm() {
        return origDm;
    }

    public Configuration getNewConf() {
        return newConf;
    }

    public Configuration getOrigConf() {
        return origConf;
    }
}
