package com.telnevex.iorder.utils;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Gson Types for generic containers, for GsonUtil.fromJson(String, Type). The list form is the
 * core one (com.telnevex.core.utils.TypeToken.getListType).
 */
public class TypeToken extends com.telnevex.core.utils.TypeToken {

    public static Type getList(Class<?> clazz) {
        return getListType(clazz);
    }

    /**
     * getMap(LinkedHashMap.class, String.class, Object.class) is LinkedHashMap&lt;String, Object&gt;.
     */
    @SuppressWarnings("rawtypes")
    public static Type getMap(Class<? extends Map> mapClass, Class<?> keyClass, Class<?> valueClass) {
        return com.google.gson.reflect.TypeToken.getParameterized(mapClass, keyClass, valueClass).getType();
    }

    public static Type getMapType(Class<?> keyClass, Class<?> valueClass) {
        return getMap(Map.class, keyClass, valueClass);
    }
}
