package com.telnevex.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telnevex.core.app.AppIdTool;

/**
 * Where the app keeps its preferences. Files named through get(..) and getMinJieKaiFaProperties(..)
 * belong to the current shop (the name carries the shop number, see AppIdTool.wrap and
 * ConfigShopManager.upgrade); getPub(..) files are shared by all shops.
 */
public class SharedPreferencesUtils {
    private static final String MIN_JIE_KAI_FA = "MinJieKaiFa";

    /**
     * The main store of the current shop: session, server address, flags.
     */
    public static SharedPreferences getMinJieKaiFaProperties(Context context) {
        return context.getSharedPreferences(AppIdTool.wrap(MIN_JIE_KAI_FA), Context.MODE_PRIVATE);
    }

    public static SharedPreferences get(Context context, String name, int mode) {
        return context.getSharedPreferences(AppIdTool.wrap(name), mode);
    }

    /**
     * The store the settings screens write (PreferenceManager's default file).
     */
    public static SharedPreferences getDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPub(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
