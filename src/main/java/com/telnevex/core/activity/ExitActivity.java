/*
 * Closes the app by finishing every ExActivity in a shared static set, then ends the process on a
 * background thread. Static helpers finish tracked activities by exact class, either only the
 * listed classes or all but them, or all except a given list of instances.
 */
package com.telnevex.core.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExitActivity extends ExActivity {
  /**
   * Static and shared by all helpers; each one catches and ignores any exception thrown while
   * finishing an entry.
   */
  public static Set<ExActivity> mExActivitySet = new HashSet<ExActivity>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    pauseWakeLock();
    // A null list means every tracked activity is finished.
    finishAllActivity(null);
    new Thread(new Runnable() {
      @Override
      public void run() {
        System.gc();
        // Build.VERSION.SDK is the API level as a string; below 7 the package is restarted through
        // ActivityManager, otherwise the process kills itself and exits.
        if (Integer.valueOf(Build.VERSION.SDK) < 7) {
          ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
          am.restartPackage(getPackageName());
        } else {
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(0);
        }
      }
    }).start();
    System.gc();
    finish();
  }

  @SafeVarargs
  public static void finishActivityWithout(Class<? extends ExActivity>... clzs) {
    Set<Class<? extends ExActivity>> clzSet = new HashSet<Class<? extends ExActivity>>();
    Collections.addAll(clzSet, clzs);
    for (ExActivity activity : mExActivitySet) {
      try {
        if (!clzSet.contains(activity.getClass())) {
          activity.finish();
        }
      } catch (Exception e) {
      }
    }
  }

  @SafeVarargs
  public static void finishActivity(Class<? extends ExActivity>... clzs) {
    Set<Class<? extends ExActivity>> clzSet = new HashSet<Class<? extends ExActivity>>();
    Collections.addAll(clzSet, clzs);
    for (ExActivity activity : mExActivitySet) {
      try {
        if (clzSet.contains(activity.getClass())) {
          activity.finish();
        }
      } catch (Exception e) {
      }
    }
  }

  public static void finishAllActivity(ArrayList<Activity> activities) {
    for (ExActivity activity : mExActivitySet) {
      try {
        if (activities == null) {
          activity.finish();
          continue;
        }

        // Activities found in the given list are kept and all others are finished.
        if (!activities.contains(activity))
          activity.finish();
      } catch (Exception e) {
      }
    }
  }
}
