/*
 * Formats and parses dates using one SimpleDateFormat per pattern string, kept in a shared static
 * map and reused by all threads. getSdf creates each formatter on first use, and every format or
 * parse call then locks on that formatter, because SimpleDateFormat holds mutable state between
 * calls. The Object overload accepts a Date or an epoch-millisecond Long and turns any failure
 * into an empty string. The Calendar helpers read their fields in the default time zone.
 */
package com.qualenix.logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Locale;
import java.util.Map;

class DateUtils {
    /**
     * Keyed by the exact pattern text; entries are never removed, so each distinct pattern keeps
     * one formatter for the life of the class.
     */
    private static final Map<String, SimpleDateFormat> sdfMap = new ConcurrentHashMap<>();

    public static String format(String f, java.util.Date d) {
        SimpleDateFormat sdf = getSdf(f);
        synchronized (sdf) {
            return sdf.format(d);
        }
    }

    private static SimpleDateFormat getSdf(String f) {
        SimpleDateFormat sdf = sdfMap.get(f);
        if (sdf != null) {
            return sdf;
        }

        // A second lookup under the map lock stops two threads that both missed from installing
        // different formatters for the same pattern.
        synchronized (sdfMap) {
            sdf = sdfMap.get(f);
            if (sdf == null) {
                sdf = new SimpleDateFormat(f, Locale.CHINESE);
                sdfMap.put(f, sdf);
            }
            return sdf;
        }
    }

    public static String format(String f, Object o) {
        try {
            if (f == null || f.length() <= 0) {
                return "";
            }
            java.util.Date d = null;
            if (o instanceof java.util.Date) {
                d = (java.util.Date) o;
            } else if (o instanceof Long) {
                d = new java.util.Date((Long) o);
            } else if (o == null) {
                return "";
            } else {
                // Caught just below, so an unsupported type prints a stack trace and returns an
                // empty string instead of propagating.
                throw new RuntimeException("not support");
            }
            return format(f, d);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static int getDayOfWeek(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7.
        return cal.get(Calendar.DAY_OF_WEEK);
    }


    public static int getDayOfMonth(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.DAY_OF_MONTH);
    }


    public static Date parse(String pattern, String dateStr) {
        try {
            SimpleDateFormat sdf = getSdf(pattern);
            synchronized (sdf) {
                return sdf.parse(dateStr);
            }
        } catch (ParseException e) {
            // Wraps the checked exception so callers get an unchecked failure on unparseable text.
            throw new RuntimeException(e);
        }
    }

}
