/*
 * Runs an AbstractCoreApplication subclass whose display scaling doubles the device density. The
 * test checks that useOrigDensity and scaleDensity switch a Resources object between the original
 * metrics and the scaled ones.
 */
package com.telnevex.core.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbstractCoreApplicationTest.ScaledApp.class)
public class AbstractCoreApplicationTest {

    /** An app that runs at twice the device density, as ExApplication's font scale does. */
    public static class ScaledApp extends AbstractCoreApplication {
        @Override
        protected ScreenScaleParams scaleDisplayMetrics(Context context) {
            // This starts from the parent's parameters and changes only the density fields of the
            // new metrics and configuration. scaledDensity follows density, so text grows by the
            // same factor.
            ScreenScaleParams p = super.scaleDisplayMetrics(context);
            p.newDm.density = p.origDm.density * 2;
            p.newDm.scaledDensity = p.newDm.density;
            p.newDm.densityDpi = p.origDm.densityDpi * 2;
            p.newConf.densityDpi = p.newDm.densityDpi;
            return p;
        }
    }

    @Test
    public void onCreateAppliesTheScaledMetricsAndResourcesSwitchBetweenThem() {
        ScaledApp app = (ScaledApp) RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // The density is read after onCreate, so it is already the doubled value: with an original
        // of 1.0 it reads 2.0, and the original is half of it.
        float scaled = res.getDisplayMetrics().density;

        AbstractCoreApplication.useOrigDensity(res);
        assertEquals(scaled / 2, res.getDisplayMetrics().density, 0.001f);

        AbstractCoreApplication.scaleDensity(res);
        assertEquals(scaled, res.getDisplayMetrics().density, 0.001f);
    }
}
