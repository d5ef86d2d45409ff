package com.telnevex.core.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telnevex.core.app.AbstractCoreApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Resources looked up by name. Names are the field names of the app's R class (given to
 * initPreviewLayout), so a style "Theme.X.Y" is asked for as "Theme_X_Y"; styleables, which are
 * not in the resource table, are found the same way. Before initPreviewLayout the names are
 * resolved through Resources.getIdentifier of the application.
 */
public class RUtils {

    private static Context sContext;
    private static Class<?> sRClass;
    private static final Map<String, Object> sCache = new HashMap<>();

    public static void initPreviewLayout(Context context, Class<?> rClass) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sRClass = rClass;
        synchronized (sCache) {
            sCache.clear();
        }
    }

    private static Context context() {
        if (sContext != null) {
            return sContext;
        }
        return AbstractCoreApplication.getInstance();
    }

    public static int getRID(String name) {
        return getR("id", name);
    }

    public static String getRString(String name) {
        int id = getR("string", name);
        return id == 0 ? null : context().getString(id);
    }

    public static int getRStyleID(String name) {
        return getR("style", name);
    }

    public static int getRDrawableID(String name) {
        return getR("drawable", name);
    }

    public static int getRRawID(String name) {
        return getR("raw", name);
    }

    public static int getRLayoutID(String name) {
        return getR("layout", name);
    }

    /**
     * An attribute index of a styleable, e.g. "LabelEditText_label".
     */
    public static int getRStyleableID(String name) {
        Object value = getRObject("styleable", name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * The attribute array of a styleable, e.g. "LabelEditText"; null when there is none.
     */
    public static int[] getRStyleableIDs(String name) {
        Object value = getRObject("styleable", name);
        return value instanceof int[] ? (int[]) value : null;
    }

    public static int getColor(int resId) {
        return context().getResources().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return context().getResources().getDrawable(resId);
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    private static int getR(String type, String name) {
        if (sRClass != null) {
            return getRField(sRClass, type, name);
        }
        Context context = context();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static Object getRObject(String type, String name) {
        if (sRClass == null) {
            throw new IllegalStateException("RUtils.initPreviewLayout has not been called");
        }
        return field(sRClass, type, name);
    }

    /**
     * The int value of rClass.type.name (e.g. R.id.title), 0 when the field does not exist.
     */
    public static int getRField(Class<?> rClass, String type, String name) {
        Object value = field(rClass, type, name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static Object field(Class<?> rClass, String type, String name) {
        String key = rClass.getName() + "$" + type + "." + name;
        synchronized (sCache) {
            if (sCache.containsKey(key)) {
                return sCache.get(key);
            }
        }
        Object value = null;
        try {
            Class<?> typeClass = Class.forName(rClass.getName() + "$" + type, true, rClass.getClassLoader());
            Field f = typeClass.getField(name);
            value = f.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            value = null;
        }
        synchronized (sCache) {
            sCache.put(key, value);
        }
        return value;
    }
}
