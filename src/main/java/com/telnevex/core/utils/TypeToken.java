package com.telnevex.core.utils;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gson Types for generic containers: getListType(Dish.class) is List&lt;Dish&gt;.
 */
public class TypeToken {

    public static Type getListType(Class<?> clazz) {
        return com.google.gson.reflect.TypeToken.getParameterized(List.class, clazz).getType();
    }
}
