/*
 * Rescales display density so that app content fits a target height in dp, using per-package rule
 * lists built at class load. scale picks the first rule that suits the screen and derives a
 * density from the content height. It writes that density into copies of the metrics and
 * configuration, applies them through ExApplication, and returns the values from before and after
 * the change. An unknown package, or a screen that no rule suits, gets null and no change.
 */
package com.telnevex.core.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.telnevex.iorder.utils.UtilPackage;
import com.qualenix.logger.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * <p>@Description : 应用程序的缩放工具。</p>
 */
public class AppScreenScaleTool {

    private static final String TAG = AppScreenScaleTool.class.getSimpleName();

    /**
     * Rule lists keyed by package name; scale finds them with Context.getPackageName.
     */
    private static Map<String, List<Conf>> mConfMap = new HashMap<>();

    static {
        // Width-to-height thresholds from 0.65 to 0.90; wider screens get a smaller target height
        // in dp.
        List<Conf> booking = new ArrayList<>();
        booking.add(new ConfWidthHeightRate(0.65f, 700));
        booking.add(new ConfWidthHeightRate(0.70f, 690));
        booking.add(new ConfWidthHeightRate(0.75f, 680));
        booking.add(new ConfWidthHeightRate(0.80f, 670));
        booking.add(new ConfWidthHeightRate(0.85f, 660));
        booking.add(new ConfWidthHeightRate(0.90f, 650));
        // After sorting, 0.90 is tried first, so a screen takes the highest threshold it reaches.
        mConfMap.put(UtilPackage.bookingPackage(), sortByRateDesc(booking));

        List<Conf> iorder = new ArrayList<>();
        iorder.add(new ConfKeepMinHeight(650));
        mConfMap.put(UtilPackage.iorderPackage(), sortByRateDesc(iorder));
    }

    private static List<Conf> sortByRateDesc(List<Conf> list) {
        // Uses the rules' own compareTo, which puts the largest width ratio first; when the first
        // rule of a pair is not Comparable, the pair counts as equal.
        Collections.sort(list, (Conf o1, Conf o2) -> {
            if (o1 instanceof Comparable) {
                return ((Comparable) o1).compareTo(o2);
            }
            return 0;
        });
        return list;
    }

    public static ScreenScaleParams scale(Context context) {
        String packageName = context.getPackageName();
        List<Conf> confList = mConfMap.get(packageName);
        // No rules exist for this package, so nothing is changed.
        if (confList == null || confList.isEmpty()) {
            Log.d(TAG, "not fund config list for : " + packageName);
            return null;
        }

        Resources resources = context.getResources();

        final DisplayMetrics dm = resources.getDisplayMetrics();

        int screenWidth = dm.widthPixels;
        int screenHeight = getScreenHeight(context);

        Conf useConf = getSuitableConf(context, dm, confList);
        if (useConf == null) {
            Log.d(TAG, "no suitable conf fond .");
            return null;
        }

        final Configuration config = resources.getConfiguration();

        // Snapshots taken before any change, returned so callers still have the original values.
        final DisplayMetrics origDm = new DisplayMetrics();
        origDm.setTo(dm);

        final Configuration origConf = new Configuration();
        origConf.setTo(config);

        // These second copies receive the new density; dm and config themselves are not edited
        // here.
        final DisplayMetrics newDm = new DisplayMetrics();
        newDm.setTo(dm);

        final Configuration newConf = new Configuration();
        newConf.setTo(config);

        float newDensity = useConf.scaleNewDensity(context, dm);
        // DPI scales by the same factor as density and is truncated. Example: density 2.0 at 320
        // dpi, moved to 1.70, gives 272.
        int newDensityDpi = (int) (((newDensity / dm.density) * dm.densityDpi));

        newDm.density = newDensity;
        newDm.scaledDensity = newDensity;
        newDm.densityDpi = newDensityDpi;
        newDm.xdpi = newDensityDpi;
        newDm.ydpi = newDensityDpi;

        // Configuration.densityDpi only exists from API 17.
        if (Build.VERSION.SDK_INT >= 17) {
            newConf.densityDpi = newDensityDpi;
        }

        // The resource update itself is delegated to ExApplication.updateDisplayMetrics.
        ExApplication.updateDisplayMetrics(resources, newConf, newDm);

        Log.d(TAG, "screenWidth:" + screenWidth + ",screenHeight:" + screenHeight + ",contentHeight:" + dm.heightPixels);
        Log.d(TAG, "oldDensity:" + origDm.density);
        Log.d(TAG, "newDensity:" + newDensity);
        Log.d(TAG, "oldDensityDpi:" + origDm.densityDpi);
        Log.d(TAG, "newDensityDpi:" + newDensityDpi);

        return new ScreenScaleParams(origDm, newDm, origConf, newConf);
    }

    /**
     * Rounds half up to two decimals, starting from the float's exact binary value; for example,
     * 1.6985 becomes 1.70.
     */
    private static float toScale2Val(float val) {
        return new BigDecimal(val).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * The first matching rule in list order wins, so the sort order sets priority.
     */
    private static Conf getSuitableConf(Context context, DisplayMetrics dm, List<Conf> list) {
        for (Conf conf : list) {
            if (conf.isSuitable(context, dm)) {
                return conf;
            }
        }
        return null;
    }

    /**
     * Below API 17 this falls back to the metrics height, which can leave out system bars.
     */
    private static int getScreenHeight(Context context) {
        // 优先获取包含系统装饰在内的真实屏幕高度
        if (Build.VERSION.SDK_INT >= 17) {
            WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
            Point point = new Point();
            Display display = wm.getDefaultDisplay();
            display.getRealSize(point);
            return point.y;
        } else {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    interface Conf {
        boolean isSuitable(Context context, DisplayMetrics dm);

        float scaleNewDensity(Context context, DisplayMetrics dm);
    }

    @AllArgsConstructor
    private static class ConfWidthHeightRate implements Conf, Comparable<ConfWidthHeightRate> {
        float minWidthRate;
        int needHeightDp;

        @Override
        public boolean isSuitable(Context context, DisplayMetrics dm) {
            int screenWidth = dm.widthPixels;
            int screenHeight = getScreenHeight(context);
            // Divides the metrics width by the real screen height. For example, 1920 by 1200 gives
            // 1.6, so the 0.90 rule, tried first, is chosen.
            float currentRate = (float) screenWidth / (float) screenHeight;
            return currentRate >= minWidthRate;
        }

        @Override
        public float scaleNewDensity(Context context, DisplayMetrics dm) {
            int contentHeight = dm.heightPixels;
            // Picks the density that makes the content height equal needHeightDp dp; for example,
            // 1104 px over 650 gives 1.70.
            return toScale2Val((float) contentHeight / (float) needHeightDp);
        }

        @Override
        public int compareTo(ConfWidthHeightRate o) {
            // The arguments are reversed so that a larger minWidthRate sorts first.
            return Float.compare(o.minWidthRate, this.minWidthRate);
        }

    }

    @AllArgsConstructor
    private static class ConfKeepMinHeight implements Conf {

        private int minHeightDp;

        @Override
        public boolean isSuitable(Context context, DisplayMetrics dm) {
            int currentScreenHeight = getScreenHeight(context);
            // Converts the real screen height to dp. For example, 1200 px at density 2.0 is 600
            // dp, which is below 650, so this rule applies.
            float currentScreenHeightDp = toScale2Val((float) currentScreenHeight / dm.density);
            return currentScreenHeightDp < minHeightDp;
        }

        @Override
        public float scaleNewDensity(Context context, DisplayMetrics dm) {
            int contentHeight = dm.heightPixels;
            // Sets the density so the content height becomes minHeightDp dp; for example, 1140 px
            // over 650 gives 1.75.
            return toScale2Val((float) contentHeight / (float) minHeightDp);
        }

    }
}
