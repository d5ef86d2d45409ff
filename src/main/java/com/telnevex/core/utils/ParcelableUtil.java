/*
 * Moves an object's fields through a Parcel by position. writeToParcel writes one value per
 * non-transient field, and readFromParcel builds a fresh instance and reads the values back in the
 * same field order.
 */
package com.telnevex.core.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Writes and reads a Parcelable's instance fields (its own and inherited, not transient) through
 * Parcel.writeValue/readValue, so a class's writeToParcel and CREATOR need one line each.
 */
public class ParcelableUtil {

    public static void writeToParcel(Parcel dest, Parcelable obj) {
        for (Field field : ClassFieldUtil.getFields(obj.getClass())) {
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            try {
                dest.writeValue(field.get(obj));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * clazz needs a constructor without arguments, of any visibility; reflective failures come out
     * as RuntimeException.
     */
    public static <T> T readFromParcel(Parcel source, Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            ClassLoader loader = clazz.getClassLoader();
            for (Field field : ClassFieldUtil.getFields(clazz)) {
                if (Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                // The value is read before the primitive and final checks, so each skipped field
                // still consumes its slot and later fields stay aligned with what was written.
                Object value = source.readValue(loader);
                // Null cannot go into a primitive, so such a field keeps its default.
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                if (Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.set(obj, value);
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
