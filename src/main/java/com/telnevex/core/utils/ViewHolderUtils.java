/*
 * Creates a holder with its no-argument constructor and fills its View fields, declared in its
 * class and superclasses, by looking up a resource id from each field name in the root context's
 * package.
 */
package com.telnevex.core.utils;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills a plain view holder: each View field gets the view under root whose id is the field's name
 * (null when there is none). No listeners are set.
 */
public class ViewHolderUtils {

    public static <T> T initViewHolder(View root, Class<T> holderClass) {
        T holder;
        try {
            // A non-static inner holder class has no constructor without arguments, so it ends in
            // the RuntimeException below.
            Constructor<T> c = holderClass.getDeclaredConstructor();
            c.setAccessible(true);
            holder = c.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("can not create holder " + holderClass.getName(), e);
        }
        Context context = root.getContext();
        for (Class<?> cls = holderClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !View.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                int id = context.getResources().getIdentifier(field.getName(), "id", context.getPackageName());
                // getIdentifier returns 0 when no id resource has that name, so the field stays
                // null.
                if (id == 0) {
                    continue;
                }
                View view = root.findViewById(id);
                // The type check leaves the field null when the view found is not of the field's
                // declared type, instead of failing in field.set.
                if (view != null && field.getType().isInstance(view)) {
                    field.setAccessible(true);
                    try {
                        field.set(holder, view);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return holder;
    }
}
