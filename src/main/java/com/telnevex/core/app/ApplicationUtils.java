/*
 * Static helpers built on the Application singleton. They read the process name, version name and
 * a debug flag, and they forward error reports and Runnables to its Handler. Most calls need
 * Application.onCreate to have run first; only isDebugMode and removeCallback guard against the
 * singleton being unset.
 */
package com.telnevex.core.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationUtils {
	/**
	 * Cached only once a lookup returns non-null; a null result is looked up again on the next
	 * call.
	 */
	private static String mCurrentProgressName;

	public static String getCurrentProgressName() {
		if (mCurrentProgressName != null) {
			return mCurrentProgressName;
		}
		mCurrentProgressName = getCurrentProgressNameInternal(getContext());
		return mCurrentProgressName;
	}

	public static Context getContext(){
		return Application.get();
	}
	
	private static String getCurrentProgressNameInternal(Context context) {
		int pid = android.os.Process.myPid();
		String processName = null;
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Finds this process's pid among the running app processes; the result stays null if none
		// matches.
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				processName = appProcess.processName;
				break;
			}
		}
		return processName;
	}

	public static String getVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package yields an empty name, so isDebugMode then returns false.
			return "";
		}
	}

	public static boolean isDebugMode(){
		if(getContext()==null){
			return false;
		}
		// Debug mode is decided by the version name ending in "_debug", as in "1.0_debug".
		return getVersionName(getContext()).endsWith("_debug");
	}
	
	public static void reportError(Throwable error) {
		Application.get().reportError(error);
	}

	public static void removeCallback(Runnable run){
		Application application=Application.get();
		if(application!=null){
			application.getHandler().removeCallbacks(run);
		}
	}
	
	public static void post(Runnable run){
		// Unlike removeCallback, this fails if the Application has not been created yet.
		Application.get().getHandler().post(run);
	}
	
	public static void postDelayed(Runnable run, int delayedMills) {
		Application.get().getHandler().postDelayed(run,delayedMills);
	}

}
