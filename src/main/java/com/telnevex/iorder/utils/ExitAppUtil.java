/*
 * Closes the app. It finishes the activities tracked by ExitActivity, plus the given activity if
 * there is one, and then ends the process. exitAppImmediately runs the kill 800 ms after the
 * finish calls.
 */
package com.telnevex.iorder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.activity.ExitActivity;
import com.telnevex.core.app.ExApplication;

public class ExitAppUtil {

  public static void exitAppImmediately(final Context context) {

    finishAllActivity(context);
    ExApplication.postDelayed(new Runnable(){

      @Override
      public void run(){
        killApp(context);
      }
    }, 800);
  }

  public static void killApp(Context context){
    // Build.VERSION.SDK is a string, parsed here. Below API 7 only the package's background
    // processes are killed; otherwise the own process is killed and the JVM exits.
    if (Integer.valueOf(Build.VERSION.SDK) < 7) {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      am.killBackgroundProcesses(context.getPackageName());
    } else {
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(0);
    }
  }

  @SafeVarargs
  public static void finishActivityWithout(Class<? extends ExActivity>... clazzs) {
    ExitActivity.finishActivityWithout(clazzs);
  }
  public static void finishAllActivity(Context context) {
    ExitActivity.finishAllActivity(null);
    if (context instanceof Activity) {
      ((Activity) context).finish();
    }
  }
}
