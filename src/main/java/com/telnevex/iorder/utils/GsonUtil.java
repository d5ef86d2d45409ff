/*
 * Wraps one shared Gson instance to convert between JSON text, JSON trees, typed objects, lists
 * and maps. Objects are deep-copied by serializing them to a tree and parsing that back into their
 * runtime class.
 */
package com.telnevex.iorder.utils;

import com.telnevex.core.utils.ClassFieldUtil;
import com.telnevex.iorder.utils.gson.GsonObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GsonUtil {

  public static final Gson gson = new Gson();

  public static <T> T fromJson(String json, Type type) {
    return gson.fromJson(json, type);
  }

  public static String toJson(Object object) {
    return gson.toJson(object);
  }

  public static <T> List<T> toList(String json, Class<T> type) {
    return fromJson(json, TypeToken.getList(type));
  }
  public static <T> List<T> toList(JsonArray json, Class<T> type) {
    return fromJson(json, TypeToken.getList(type));
  }

  public static <T> T fromJson(JsonElement json, Type type) {
    return gson.fromJson(json, type);
  }


  public static <T> T copy(T json){
    if(json == null){
      return null;
    }
    // The copy is parsed into json.getClass(), the runtime class, so fields Gson does not
    // serialize, such as transient ones, come back at their defaults.
    return (T) fromJson(toJsonTree(json), json.getClass());
  }

  @SuppressWarnings("unchecked")
  public static <T> List<T> copyList(List<T> list){
    if(list == null){
      return null;
    }
    List<T> newList;
    try{
      // Tries the list's own no-arg constructor, so a LinkedList stays a LinkedList. Types without
      // an accessible one, such as the list from Arrays.asList, fall back to ArrayList.
      newList = list.getClass().newInstance();
    }catch (Exception e){
      newList = new ArrayList<>();
    }
    for (T t : list) {
      newList.add(copy(t));
    }
    return newList;
  }

  public static GsonObject toGsonObject(String json) {
    return new GsonObject(toJsonObject(json));
  }
  public static JsonObject toJsonObject(String json) {
    return fromJson(json, JsonObject.class);
  }
  public static JsonElement toJsonTree(Object result) {
    return gson.toJsonTree(result);
  }
  public static Map<String, Object> toMap(String json) {
    if (json == null) {
      return null;
    }
    // Returns null for null input. With a plain Gson, JSON numbers in the map become Double.
    return fromJson(json, TypeToken.getMapType(String.class, Object.class));
  }

  public static Map<String,String> toStringMap(String json) {
    return fromJson(json, TypeToken.getMapType(String.class, String.class));
  }

  /**
   * Transient and static fields are skipped, and any failure reading a field is rethrown
   * unchecked.
   */
  public static Map<String,Object> objToMap(Object object) {
    List<Field> fields = ClassFieldUtil.getFields(object.getClass());
    HashMap<String, Object> map = new HashMap<String,Object>(8);
    for (Field field : fields) {
      int modifers = field.getModifiers();
      if(Modifier.isTransient(modifers) || Modifier.isStatic(modifers)) continue;
      try {
        Object value = field.get(object);
        String name = field.getName();
        map.put(name, value);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return map;
  }

}
