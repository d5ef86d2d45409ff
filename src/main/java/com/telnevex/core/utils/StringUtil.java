package com.telnevex.core.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * String helpers shared by the whole app.
 */
public class StringUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[0-9]{10}$");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null, or an object whose text is empty.
     */
    public static boolean isEmpty(Object obj) {
        return obj == null || obj.toString().length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Empty, or a number equal to zero ("0", "0.00"). Text that is not a number is not zero.
     */
    public static boolean isEmptyOrZero(String str) {
        if (isEmpty(str) || str.trim().length() == 0) {
            return true;
        }
        try {
            return new BigDecimal(str.trim()).signum() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when str equals one of values.
     */
    public static boolean isIn(String str, String... values) {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (str == null ? value == null : str.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isMobile(String str) {
        return str != null && MOBILE.matcher(str.trim()).matches();
    }

    public static boolean isNotMobile(String str) {
        return !isMobile(str);
    }

    /**
     * Joins the items of a Collection or an array with sep; null items give empty text. A null
     * list gives "".
     */
    public static String join(Object list, String sep) {
        Collection<?> items;
        if (list == null) {
            return "";
        } else if (list instanceof Collection) {
            items = (Collection<?>) list;
        } else if (list instanceof Object[]) {
            items = Arrays.asList((Object[]) list);
        } else {
            return list.toString();
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(sep);
            }
            first = false;
            if (item != null) {
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * The last len characters, or the whole text when it is shorter; null gives "".
     */
    public static String rightSubstring(String str, int len) {
        if (str == null) {
            return "";
        }
        if (str.length() <= len) {
            return str;
        }
        return str.substring(str.length() - len);
    }

    /**
     * A telephone number with its middle hidden: 13812345678 gives 138****5678. Numbers shorter
     * than 7 characters are returned as they are.
     */
    public static CharSequence securityTelephone(String tel) {
        if (tel == null) {
            return "";
        }
        if (tel.length() < 7) {
            return tel;
        }
        int keepEnd = 4;
        int keepStart = 3;
        StringBuilder sb = new StringBuilder(tel.substring(0, keepStart));
        for (int i = keepStart; i < tel.length() - keepEnd; i++) {
            sb.append('*');
        }
        sb.append(tel.substring(tel.length() - keepEnd));
        return sb.toString();
    }

    /**
     * The text between the first start and the first end after it: ("A,B(x)", "(", ")") gives "x".
     * When either is missing it gives "".
     */
    public static String substring(String str, String start, String end) {
        if (str == null) {
            return "";
        }
        int s = str.indexOf(start);
        if (s < 0) {
            return "";
        }
        s += start.length();
        int e = str.indexOf(end, s);
        if (e < 0) {
            return "";
        }
        return str.substring(s, e);
    }
}
