/*
 * Both methods look up the top ExActivity at the moment they are called and launch a Settings
 * intent from it. permissionPage falls back to settingPage when no activity handles the details
 * screen. settingPage only prints the error when it also fails.
 */
package com.telnevex.iorder.tool;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.telnevex.core.activity.ExActivity;

/**
 * 打开系统设置页：permissionPage() 打开本应用的详情页（权限在其中设置），settingPage() 打开系统设置首页
 * （自启动、省电策略等各厂商放在不同位置的设置）。从当前最上层的 Activity 启动；没有 Activity 时不做任何事。
 */
public class AppSettingPageManager {

    /**
     * 本应用的权限设置：应用详情页。打不开时退回系统设置首页。
     */
    public static void permissionPage() {
        ExActivity activity = ExActivity.getTopActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme URI names this app, so the details screen opens for it and not for
        // some other app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback looks up the top activity again on its own.
            settingPage();
        }
    }

    /**
     * 系统设置首页。
     */
    public static void settingPage() {
        ExActivity activity = ExActivity.getTopActivity();
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
