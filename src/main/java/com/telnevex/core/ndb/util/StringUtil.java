package com.telnevex.core.ndb.util;

public class StringUtil {

    /**
     * Joins the values with the separator; a null array gives "".
     */
    public static String join(Object[] values, String separator) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
