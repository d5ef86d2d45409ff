/*
 * Serializes objects to JSON with a caller-supplied Gson and uses the typed overload only when a
 * Type is given.
 */
package com.telnevex.yunpos.utils;

import com.google.gson.Gson;
import com.qualenix.logger.Log;

import java.lang.reflect.Type;

public class GsonParserCore {

    public static String toJson(Gson gson, Object obj) {
        return toJson(gson, obj, null);
    }

    public static String toJson(Gson gson, Object obj, Type type) {
        try {
            if (type == null) {
                return gson.toJson(obj);
            }

            return gson.toJson(obj, type);
        } catch (Throwable throwable) {
            Log.e("GsonParserCore", "to json exception, call stack");
            // A fresh exception records the caller's stack; the original error is then rethrown
            // unchanged.
            Log.e("GsonParserCore", "", new RuntimeException());
            throw throwable;
        }
    }

}
