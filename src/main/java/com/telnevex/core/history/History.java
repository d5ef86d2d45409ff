/*
 * Persisted record of a visited screen: a name, the ExActivity subclass to reopen, a save time and
 * a map of extras, stored through annotated Dto columns in table version 2. putDataToIntent copies
 * the map into an Intent so the screen can restart with its original extras. getValue and
 * getObject form an encode/decode pair that turns a scalar into tagged text such as [int][5] and
 * back. Equality and hash use only name, so two records with the same name count as one.
 */
package com.telnevex.core.history;

import android.content.Intent;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

import java.util.HashMap;
import java.util.Set;

@Table(ver = 2)
public class History extends Dto {

    /**
     * Escape tokens that replace '[' and ']' inside encoded values, so the brackets of the tag
     * format stay unambiguous.
     */
    public static final String zzkh = "#zzkh!";
    public static final String yzkh = "#yzkh!";

    @Column(id = 10)
    public String name;
    @Column(id = 11)
    public Class<? extends ExActivity> clazz;
    @Column(id = 12)
    public Long saveTime;
    @Column(id = 13, type = "text")
    public HashMap<String, Object> datas = new HashMap<>();

    public static final String hh = "#hh!";
    public static final String dy = "#dy!";

    /**
     * Encodes null as NULL, and anything else as [type][text], where text is toString with its
     * brackets escaped; for example the String "a[b]" becomes [string][a#zzkh!b#yzkh!]. A type
     * outside the nine listed throws.
     */
    private static String getValue(Object obj) {
        if (obj == null) {
            return "NULL";
        }
        String rs = obj.toString().replace("[", zzkh).replace("]", yzkh);
        if (obj instanceof String) {
            return "[string][" + rs + "]";
        } else if (obj instanceof Boolean) {
            return "[boolean][" + rs + "]";
        } else if (obj instanceof Character) {
            return "[char][" + rs + "]";
        } else if (obj instanceof Float) {
            return "[float][" + rs + "]";
        } else if (obj instanceof Double) {
            return "[double][" + rs + "]";
        } else if (obj instanceof Integer) {
            return "[int][" + rs + "]";
        } else if (obj instanceof Byte) {
            return "[byte][" + rs + "]";
        } else if (obj instanceof Long) {
            return "[long][" + rs + "]";
        } else if (obj instanceof Short) {
            return "[short][" + rs + "]";
        } else {
            throw new RuntimeException("not support type[" + obj.getClass().getName() + "] for store");
        }
    }

    /**
     * Inverse of getValue: the prefix selects the type, and the substring skips the prefix and its
     * '[' and drops the final ']', so [int][42] yields 42. Escapes are restored only for strings.
     * An unknown prefix throws, and a malformed number throws from its valueOf parse.
     */
    private static Object getObject(String value) {
        if ("NULL".equals(value)) {
            return null;
        } else if (value.startsWith("[string]")) {
            return value.substring("[string]".length() + 1, value.length() - 1).replace(zzkh, "[").replace(yzkh, "]");
        } else if (value.startsWith("[boolean]")) {
            return Boolean.valueOf(value.substring("[boolean]".length() + 1, value.length() - 1));
        } else if (value.startsWith("[char]")) {
            return value.substring("[char]".length() + 1, value.length() - 1).charAt(0);
        } else if (value.startsWith("[float]")) {
            return Float.valueOf(value.substring("[float]".length() + 1, value.length() - 1));
        } else if (value.startsWith("[double]")) {
            return Double.valueOf(value.substring("[double]".length() + 1, value.length() - 1));
        } else if (value.startsWith("[int]")) {
            return Integer.valueOf(value.substring("[int]".length() + 1, value.length() - 1));
        } else if (value.startsWith("[byte]")) {
            return Byte.valueOf(value.substring("[byte]".length() + 1, value.length() - 1));
        } else if (value.startsWith("[long]")) {
            return Long.valueOf(value.substring("[long]".length() + 1, value.length() - 1));
        } else if (value.startsWith("[short]")) {
            return Short.valueOf(value.substring("[short]".length() + 1, value.length() - 1));
        } else {
            throw new RuntimeException("cannot format value[" + value + "]");
        }
    }

    /**
     * Copies each entry into the intent as an extra of its own boxed type; null values and types
     * outside the nine handled are skipped without error.
     */
    public void putDataToIntent(Intent intent) {
        Set<String> set = datas.keySet();
        for (String key : set) {
            Object obj = datas.get(key);
            if (obj instanceof String) {
                intent.putExtra(key, (String) obj);
            } else if (obj instanceof Boolean) {
                intent.putExtra(key, (Boolean) obj);
            } else if (obj instanceof Character) {
                intent.putExtra(key, (Character) obj);
            } else if (obj instanceof Float) {
                intent.putExtra(key, (Float) obj);
            } else if (obj instanceof Double) {
                intent.putExtra(key, (Double) obj);
            } else if (obj instanceof Integer) {
                intent.putExtra(key, (Integer) obj);
            } else if (obj instanceof Byte) {
                intent.putExtra(key, (Byte) obj);
            } else if (obj instanceof Long) {
                intent.putExtra(key, (Long) obj);
            } else if (obj instanceof Short) {
                intent.putExtra(key, (Short) obj);
            }
        }
    }

    /**
     * Compares names only, so records with equal names match regardless of class, time or data;
     * hashCode mirrors this and gives 0 for a null name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof History)) return false;

        History history = (History) o;

        if (name != null ? !name.equals(history.name) : history.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
