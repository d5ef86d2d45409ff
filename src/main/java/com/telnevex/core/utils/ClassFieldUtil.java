package com.telnevex.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassFieldUtil {
    private static final Map<Class<?>, List<Field>> CACHE = new ConcurrentHashMap<>();

    /**
     * The instance fields of clazz and of its superclasses (not Object's), made accessible: the
     * class's own fields first. Static and compiler-made fields (such as an inner class's this$0)
     * are left out.
     */
    public static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = CACHE.get(clazz);
        if (fields != null) {
            return fields;
        }
        fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        CACHE.put(clazz, fields);
        return fields;
    }
}
