/*
 * Wraps a Gson JsonObject and reads typed values from it by key, falling back to defaults or null
 * for missing keys instead of failing. Both constructors turn null input into an empty object, so
 * getters on an absent source simply report missing keys. Nested objects come back wrapped the
 * same way, and arrays can be turned into typed lists through GsonUtil.
 */
package com.telnevex.iorder.utils.gson;

import com.telnevex.iorder.utils.GsonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

public class GsonObject {
    private JsonObject jo = null;

    /**
     * Only a JsonObject is accepted; an array or a primitive throws a RuntimeException naming its
     * class.
     */
    public GsonObject(JsonElement jElement) {
        if (jElement == null) {
            jo = new JsonObject();
        } else if (jElement instanceof JsonObject) {
            jo = (JsonObject) jElement;
        } else {
            throw new RuntimeException("not support jElement:" + jElement.getClass().getName());
        }
    }

    public static GsonObject empty() {
        return new GsonObject((String) null);
    }

    public GsonObject(String json) {
        if (json != null) {
            jo = GsonUtil.fromJson(json, JsonObject.class);
        } else {
            jo = new JsonObject();
        }
    }

    /**
     * Returns zero both for a missing key and for a value that cannot be read as a number, so
     * callers cannot tell these apart from a real 0.
     */
    public BigDecimal getBigDecimal(String key) {
        if (has(key)) {
            try {
                return jo.get(key).getAsBigDecimal();
            } catch (Exception e) {
                return BigDecimal.ZERO;
            }
        }

        return BigDecimal.ZERO;
    }

    public boolean has(String _key) {
        return jo != null && jo.has(_key);
    }

    public boolean getBool(String key, boolean defaultValue) {
        if (has(key)) {
            JsonElement je = jo.get(key);
            if (je == null || je.isJsonNull())
                return defaultValue;

            // A non-primitive value throws here rather than returning defaultValue.
            return je.getAsBoolean();
        }

        return defaultValue;
    }

    public Boolean getBoolean(String key) {
        if (has(key)) {
            JsonElement je = jo.get(key);
            if (je == null || je.isJsonNull())
                return null;

            return je.getAsBoolean();
        }

        return null;
    }

    public float getFloat(String key, float defaultValue) {
        if (has(key)) {
            try {
                return jo.get(key).getAsFloat();
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }

    /**
     * Unlike the overloads with a default, a value that is present but non-numeric or JSON null
     * throws here.
     */
    public Integer getInt(String key) {
        if (has(key))
            return jo.get(key).getAsInt();

        return null;
    }

    public int getInt(String key, int defaultValue) {
        if (has(key)) {
            try {
                return jo.get(key).getAsInt();
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }

    /**
     * Reads the value as a BigDecimal, scales it by multiplyVal, then truncates toward zero:
     * "12.345" with 100 gives 1234.500 and returns 1234. Any error, a null multiplyVal included,
     * returns defaultValue.
     */
    public int getInt(String key, int defaultValue, BigDecimal multiplyVal) {
        if (has(key)) {
            try {
                BigDecimal value = jo.get(key).getAsBigDecimal();
                if(multiplyVal.compareTo(BigDecimal.ONE) != 0) {
                    value = value.multiply(multiplyVal);
                }

                return value.intValue();
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }

    public <T> List<T> getList(String key, Class<T> tClass) {
        JsonArray jsonArray = getJsonArray(key);
        return GsonUtil.toList(jsonArray, tClass);
    }

    /**
     * Gson returns null for a missing key and throws ClassCastException when the value is not an
     * array.
     */
    public JsonArray getJsonArray(String _extra) {
        if (jo != null) {
            return jo.getAsJsonArray(_extra);
        }
        return null;
    }

    /**
     * A missing key gives a wrapper around an empty object. A value that is not a JSON object,
     * JSON null included, makes the cast throw.
     */
    public GsonObject getObject(String extra) {
        JsonObject object = null;
        if (jo != null) {
            object = (JsonObject) jo.get(extra);
        }

        return new GsonObject(object);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * A JSON null or a missing key yields defaultValue. Primitives come back as their text, so the
     * number 5 reads as "5".
     */
    public String getString(String key, String defaultValue) {
        if (has(key)) {
            JsonElement je = jo.get(key);
            if (je == null || je.isJsonNull())
                return defaultValue;

            return je.getAsString();
        }

        return defaultValue;
    }
}
