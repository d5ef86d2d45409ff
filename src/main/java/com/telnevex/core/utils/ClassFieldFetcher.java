/*
 * Maps an object's non-null field values to text by name, using the field list that ClassFieldUtil
 * builds and caches once per class.
 */
package com.telnevex.core.utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassFieldFetcher {

    public static List<Field> getFields(Class<?> clazz) {
        return ClassFieldUtil.getFields(clazz);
    }

    /**
     * Field name to String.valueOf(value) for the object's non-null fields; null gives an empty map.
     */
    public static Map<String, String> getFieldValueMap(Object object) {
        Map<String, String> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        // A class's own fields come before its superclass ones, so a non-null superclass field
        // with the same name overwrites the subclass's entry.
        for (Field field : getFields(object.getClass())) {
            try {
                Object value = field.get(object);
                if (value != null) {
                    map.put(field.getName(), String.valueOf(value));
                }
            } catch (IllegalAccessException ignore) {
            }
        }
        return map;
    }
}
